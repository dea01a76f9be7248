/*
 * Starts MyLocalService when created and stops it when destroyed. mIsBound records whether the
 * start call went through, so the stop is sent at most once per start. The ServiceConnection
 * stores the service instance from its LocalBinder when connected and clears it on disconnect.
 */
package com.almelia.yidudao.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.almelia.yidudao.R;

class LocalActivity extends Activity {

	private boolean mIsBound;
	private MyLocalService mBoundService;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((MyLocalService.LocalBinder) service).getService();

			Toast.makeText(LocalActivity.this,
					"",
					Toast.LENGTH_SHORT).show();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
			Toast.makeText(LocalActivity.this, "",
					Toast.LENGTH_SHORT).show();
		}
	};

	void doBindService() {
		try {

		
		 Intent intent = new Intent(this, MyLocalService.class);

		  
		 startService(intent);
		 // The flag is set only after startService returns. If startService throws, the exception
		 // is swallowed and onDestroy will not try to stop the service.
		 mIsBound = true;
		} catch (Exception e) { }
	}

	void doUnbindService() {
		// The guard keeps a second call, or a call after a failed start, from sending stopService.
		if (mIsBound) {
			stopService(new Intent(this, MyLocalService.class));
			mIsBound = false;
		}
	}

	@Override
	protected void onDestroy() {

		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		doBindService();

	}
}
