// Stand-in for Umeng feedback's FeedbackAgent: startFeedbackActivity() asks for the feedback
// screen with an intent of its own action inside the app's package.
package com.umeng.fb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FeedbackAgent {

    public static final String ACTION_FEEDBACK = "com.umeng.fb.action.FEEDBACK";

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void startFeedbackActivity() {
        Intent intent = new Intent(ACTION_FEEDBACK).setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("FeedbackAgent", "no feedback screen", e);
        }
    }
}
