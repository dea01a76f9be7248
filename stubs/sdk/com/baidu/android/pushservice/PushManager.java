// Stand-in for Baidu push's PushManager. startWork() binds this install to the push channel: it
// keeps a user id and a channel id made once per install, marks the service running and answers the
// app's push receivers with a bind broadcast. stopWork() stops the service and answers with an
// unbind broadcast; resumeWork() marks it running again. isPushEnabled() tells whether it runs.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.UUID;

public class PushManager {

    private static final String PREFS = "com.baidu.android.pushservice";
    private static final String KEY_RUNNING = "running";
    private static final Random RANDOM = new Random();

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = prefs(context);
        String userId = prefs.getString(PushMessageReceiver.EXTRA_USER_ID, null);
        String channelId = prefs.getString(PushMessageReceiver.EXTRA_CHANNEL_ID, null);
        if (userId == null) {
            userId = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
            channelId = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
        }
        prefs.edit().putString(PushMessageReceiver.EXTRA_USER_ID, userId)
                .putString(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId)
                .putBoolean(KEY_RUNNING, true).apply();
        Intent intent = answer(context, PushMessageReceiver.METHOD_BIND)
                .putExtra(PushMessageReceiver.EXTRA_APP_ID, Integer.toString(String.valueOf(apiKey).hashCode() & Integer.MAX_VALUE))
                .putExtra(PushMessageReceiver.EXTRA_USER_ID, userId)
                .putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
        context.sendBroadcast(intent);
    }

    public static void resumeWork(Context context) {
        prefs(context).edit().putBoolean(KEY_RUNNING, true).apply();
    }

    public static void stopWork(Context context) {
        prefs(context).edit().putBoolean(KEY_RUNNING, false).apply();
        context.sendBroadcast(answer(context, PushMessageReceiver.METHOD_UNBIND));
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean(KEY_RUNNING, false);
    }

    private static Intent answer(Context context, String method) {
        return new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_METHOD, method)
                .putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0)
                .putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
