/*
 * Connects the app to the RongCloud IM server and pushes the logged-in user's id, name and avatar
 * into the IM kit's user cache. The connection is only made in the process named after the
 * package. If the server rejects the token, a fresh one is fetched from AppContext on a background
 * thread and connect runs again with it. On success, the cached profile of the current login user
 * is refreshed. Both refreshUserInfoCache overloads build a UserInfo and hand it to RongIM.
 */
package com.almelia.yidudao.rongim;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.bean.RongCloudToken;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.StringUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class RongIMHelper {

    /**
     * This tag is used by the cache refresh methods, while the connect callbacks log under their
     * own tags.
     */
    private static String TAG = "RongCloudEvent";

    public static void connect(final Context ctx, final String token) {

        // Other processes of the same app carry a different process name, so only the process
        // named after the package connects.
        if (ctx.getApplicationInfo().packageName.equals(AppContext.getCurProcessName(ctx.getApplicationContext()))) {

            /**
             * 建立与服务器的连接
             *
             */
            RongIM.connect(token, new RongIMClient.ConnectCallback() {

                /**
                 * Token 错误
                 */
                @Override
                public void onTokenIncorrect() {

                    Log.d("RongIMHelper", "--onTokenIncorrect");

                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {

                            // newToken stays empty if fetching throws AppException, and
                            // onPostExecute treats an empty result as no reconnect.
                            String newToken = "";
                            try {
                                RongCloudToken rct = ((AppContext) ctx.getApplicationContext()).getRongCloudToken();
                                newToken = rct.getRongCloudToken();
                            } catch (AppException e) {
                                e.printStackTrace();
                            }
                            return newToken;
                        }

                        // onPostExecute runs on the main thread after doInBackground returns, so
                        // connect is called again from there.
                        @Override
                        protected void onPostExecute(String p) {
                            // The token just rejected is not tried again, else the two calls loop.
                            if (!StringUtils.isEmpty(p) && !p.equals(token))
                                RongIMHelper.connect(ctx, p);
                        }

                    }.execute();
                }

                /**
                 * 连接融云成功
                 * @param userid 当前 token 对应的用户 id
                 */
                @Override
                public void onSuccess(String userid) {

                    Log.d("LoginActivity", "--onSuccess" + userid);
                    // The cache is not refreshed when no one is logged in or the user has no uid,
                    // since UserInfo is keyed by that id.
                    User user = ((AppContext) ctx.getApplicationContext()).getLoginInfo();
                    if (user != null && !StringUtils.isEmpty(user.getUid()))
                        refreshUserInfoCache(user);

                }

                /**
                 * 连接融云失败
                 * @param errorCode 错误码，可到官网 查看错误码对应的注释
                 */
                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                    Log.d("LoginActivity", "--onError" + errorCode);

                }
            });
        }
    }

    /**
     * 刷新用户缓存数据。
     */
    public static void refreshUserInfoCache(User user) {
        Log.e(TAG, "refreshUserInfoCache user");
        // An empty avatar string becomes a null portrait Uri instead of an empty Uri.
        RongIM.getInstance().refreshUserInfoCache(new UserInfo(user.getUid(), user.getRealName(), StringUtils.isEmpty(user.getAvatar()) ? null : Uri.parse(user.getAvatar())));
    }

    /**
     * 刷新用户缓存数据。
     *
     * @param uid       用户 id。
     * @param name      用户名称。
     * @param portraitUrl    用户头像的 URI。
     */

    public static void refreshUserInfoCache(String uid, String name, String portraitUrl) {
        Log.e(TAG, "refreshUserInfoCache uid+name+url");
        // Unlike the User overload, an empty portraitUrl is parsed as is. uri stays null only when
        // Uri.parse throws, as it does for a null string.
        Uri uri = null;
        try {
            uri = Uri.parse(portraitUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RongIM.getInstance().refreshUserInfoCache(new UserInfo(uid, name, uri));
    }
}
