/*
 * When the device is unlocked (the user-present broadcast), resumes push work if the app reports
 * that its push service is not running. Other actions are only logged.
 */
package com.almelia.yidudao.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.almelia.yidudao.AppContext;

import java.util.Calendar;

public class SystemBroadCastReceiver extends BroadcastReceiver {
	private static String TAG = "SystemBroadCastReceiver";

	@Override
	public void onReceive(Context context, Intent mintent) {
		Log.d(TAG, "SystemBroadCastReceiver");
		if (Intent.ACTION_USER_PRESENT.equals(mintent.getAction())) {
			AppContext appContext = (AppContext) context.getApplicationContext();
			
			if(!appContext.isPushServiceRunning()){
				// 启动push
				Log.d(TAG, "before start work at "
						+ Calendar.getInstance().getTimeInMillis());
				// The timestamp logs around this call show how long resuming push work takes.
				PushManager.resumeWork(context.getApplicationContext());
				Log.d(TAG, "end start work at "
						+ Calendar.getInstance().getTimeInMillis());
			}
		}
	}
}
