/*
 * Handles Baidu push callbacks. A successful bind is sent to the server on a background thread, an
 * arriving message is turned into an app broadcast after optional storage, and a tapped
 * notification opens a screen. Both message paths parse custom content as JSON and treat an empty
 * string as an empty object.
 */
package com.almelia.yidudao.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.api.ApiClient;
import com.almelia.yidudao.bean.MessageEle;
import com.almelia.yidudao.common.DbHelper;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.ui.MessageDetail;
import com.almelia.yidudao.ui.MessageListView;
import com.almelia.yidudao.ui.ShareMessageListView;
import com.baidu.android.pushservice.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Baidu push receiver. A bind registers the push channel for the signed-in user on the
 * server; a message tells the open screens, and a case-share feed item ({"type":"feed","operation",
 * "caseId","avatarUrl","userName","message"}) is kept in the feed table first; a tapped
 * notification opens the screen its custom content names: {"type":"question","id":questId,
 * "title":askerName}, {"type":"message","id":msgId,"title":title}, {"type":"feed"} the feed
 * messages, anything else the message list.
 */
public class MyPushMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "MyPushMessageReceiver";

    @Override
    public void onBind(final Context context, int errorCode, final String appid, final String userId,
            final String channelId, String requestId) {
        Log.d(TAG, "onBind errorCode=" + errorCode + " userId=" + userId + " channelId=" + channelId);
        // A failed bind, with a non-zero errorCode, is only logged, and nothing is registered with
        // the server.
        if (errorCode != 0) return;
        // ApiClient.regBindInfo runs on its own thread so the network call does not hold up the
        // receiver callback; a failure is only printed.
        new Thread() {
            public void run() {
                try {
                    ApiClient.regBindInfo((AppContext) context.getApplicationContext(), appid, userId, channelId);
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        Log.d(TAG, "onUnbind errorCode=" + errorCode);
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        try {
            // Empty custom content becomes "{}", so its type is the empty string and it takes the
            // general path below.
            JSONObject feed = new JSONObject(StringUtils.isEmpty(customContentString) ? "{}" : customContentString);
            if ("feed".equals(feed.optString("type"))) {
                // The feed row is saved before the broadcast, and the return skips the
                // new_info_pushed broadcast, so a feed item raises only the feed action.
                DbHelper.getInstance(context).saveFeedNtf(feed.optString("operation"), feed.optString("caseId"),
                        feed.optString("avatarUrl"), feed.optString("userName"), feed.optString("message"));
                context.sendBroadcast(new Intent("com.almelia.yidudao.action.new_feed_message"));
                return;
            }
        } catch (JSONException e) {
            // Unparseable content is not fatal: after the stack trace, the general broadcast still
            // goes out.
            e.printStackTrace();
        }
        // Every message other than a feed item ends here, including messages with no custom
        // content.
        context.sendBroadcast(new Intent("com.almelia.yidudao.action.new_info_pushed"));
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        // A receiver's context has no task of its own, so every screen starts in a new one.
        Context ctx = new ContextWrapper(context) {
            @Override
            public void startActivity(Intent intent) {
                super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };
        try {
            JSONObject content = new JSONObject(StringUtils.isEmpty(customContentString) ? "{}" : customContentString);
            String type = content.optString("type");
            // optLong gives 0 when id is missing, and a missing title key falls back to the
            // notification's own title.
            long id = content.optLong("id");
            String name = content.optString("title", title);
            if ("question".equals(type)) {
                // The wrapper is not an Activity, so UIHelper.start also adds the new-task flag;
                // answerFlag is 0 and isPush is true.
                UIHelper.showQuestionChatList(ctx, id, name, 0, true);
            } else if ("message".equals(type)) {
                MessageEle msg = new MessageEle();
                msg.setMsgId(id);
                msg.setTitle(name);
                // UIHelper.showMessageDetail would send isPush false, so the Intent is built here
                // with true, and the MessageEle carries only the id and title.
                ctx.startActivity(new Intent(ctx, MessageDetail.class).putExtra("msgele", msg).putExtra("isPush", true));
            } else if ("feed".equals(type)) {
                ctx.startActivity(new Intent(ctx, ShareMessageListView.class));
            } else {
                ctx.startActivity(new Intent(ctx, MessageListView.class).putExtra("isPush", true));
            }
        } catch (JSONException e) {
            // Content that fails to parse opens no screen at all.
            e.printStackTrace();
        }
    }
}
