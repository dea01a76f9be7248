// Stand-in for RongCloud IMKit's RongIM. connect() takes the token the app's server issued,
// "<userId>:<secret>", and answers with the user id it names; the user info cache keeps the names
// and avatars the chat and call screens show; startPrivateChat() asks for the conversation screen
// with an intent of its own action inside the app's package; logout() disconnects.
package io.rong.imkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    public static final String ACTION_PRIVATE_CHAT = "io.rong.imkit.action.PRIVATE_CHAT";
    public static final String EXTRA_TARGET_ID = "targetId";
    public static final String EXTRA_TITLE = "title";
    /** The connected user, the one who talks or calls. */
    public static final String EXTRA_USER_ID = "userId";

    private static final RongIM INSTANCE = new RongIM();

    private final Map<String, UserInfo> userInfos = new ConcurrentHashMap<String, UserInfo>();
    private volatile String currentUserId;

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        int colon = token == null ? -1 : token.indexOf(':');
        String userId = colon < 0 ? token : token.substring(0, colon);
        if (TextUtils.isEmpty(userId)) {
            callback.onTokenIncorrect();
            return;
        }
        INSTANCE.currentUserId = userId;
        callback.onSuccess(userId);
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        userInfos.put(userInfo.getUserId(), userInfo);
    }

    /** The cached info of a user, or null when none was given. */
    public UserInfo getUserInfo(String userId) {
        return userInfos.get(userId);
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void startPrivateChat(Context context, String targetId, String title) {
        Intent intent = new Intent(ACTION_PRIVATE_CHAT)
                .putExtra(EXTRA_TARGET_ID, targetId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_USER_ID, currentUserId);
        startScreen(context, intent);
    }

    public void logout() {
        currentUserId = null;
    }

    /** Starts one of the IM screens, which live in the app's own package. */
    public static void startScreen(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("RongIM", "no screen for " + intent.getAction(), e);
        }
    }
}
