/*
 * A service that returns START_STICKY from onStartCommand, so the system may recreate it after
 * killing its process. Through onBind it hands out a LocalBinder, from which a client in the same
 * process gets the service object directly. The notification manager is fetched on create, and the
 * NOTIFICATION id is cancelled on destroy.
 */
package com.almelia.yidudao.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.almelia.yidudao.R;

public class MyLocalService extends Service {

	private NotificationManager mNM;

	/**
	 * A layout resource id doubles as the notification id. Posting and cancelling must use the
	 * same value.
	 */
	private int NOTIFICATION = R.layout.main;

	public class LocalBinder extends Binder {
		/**
		 * This only works for clients in the same process, which cast the IBinder back to
		 * LocalBinder.
		 */
		MyLocalService getService() {
			return MyLocalService.this;
		}
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		showNotification();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("Service", "Received start id " + startId + ": " + intent);

		return START_STICKY;

	}

	@Override
	public void onDestroy() {
		mNM.cancel(NOTIFICATION);

		Toast.makeText(this,
						"",
						Toast.LENGTH_SHORT).show();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IBinder mBinder = new LocalBinder();

	private void showNotification() {

	}
}
