/*
 * Settings screen whose rows open password change, the about page and a logout confirmation.
 * Confirming calls logout, which runs appContext.logout on a worker thread and posts the outcome
 * to mHandler: what 1 for an OK Result, 0 for any other or a null Result, and -1 for an
 * AppException. On the main thread, success logs out of RongIM, clears the stored login info and
 * the app cache, and exits through AppManager. A failure shows the Result's error message or the
 * exception's toast.
 */
package com.almelia.yidudao.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.AppManager;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.UIHelper;

import io.rong.imkit.RongIM;

/**
 * 设置页面
 */
public class Setting extends BaseActivity {
	private ImageButton backBtn; // 后退
	private AppContext appContext;//全局Context
	private RelativeLayout change_password_lay; // 修改密码布局
	private ProgressBar prgressBar1;
	private RelativeLayout about_lay; // 关于我们布局
	private RelativeLayout exit_lay; // 退出登录布局
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		appContext = (AppContext)getApplication();
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		
		// 修改密码
		change_password_lay = (RelativeLayout) findViewById(R.id.change_password_lay);
		change_password_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showChangePasswd(Setting.this);
			}
		});
		
		// 关于我们
		about_lay = (RelativeLayout) findViewById(R.id.about_lay);
		about_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showAboutUs(Setting.this);
			}
		});
		
		// 退出登录
		exit_lay = (RelativeLayout) findViewById(R.id.exit_lay);
		exit_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit(Setting.this);
			}
		});
		
	}

	/**
	 * Asks for confirmation first: only the positive button starts logout, and both buttons
	 * dismiss the dialog.
	 */
	public void exit(Context cont) {
		AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(cont);
		builder.setTitle(R.string.app_menu_surelogout);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void logout() {
		new Thread() {
			public void run() {
				// obtainMessage returns a pooled Message already targeted at mHandler, which
				// sendMessage below relies on.
				Message msg = mHandler.obtainMessage();
				try {
					Result result = appContext.logout();
					// A null Result gives what 0 with obj null, which the handler ignores, so the
					// user sees no message.
					if (result != null && result.OK()){
						msg.what = 1;
						msg.obj = result;
					}else{
						msg.what = 0;
						msg.obj = result;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * Created by the field initializer on the thread that constructs the activity, so messages
	 * posted by the worker are handled on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// All local logout steps finish before AppExit is called with this activity.
				RongIM.getInstance().logout();
				AppContext ac = (AppContext) getApplicationContext();
				ac.cleanLoginInfo();
				ac.Logout();
				ac.clearAppCache();
				AppManager.getAppManager().AppExit(Setting.this);
			} else if (msg.what == 0 && msg.obj != null) {
				Result res = (Result) msg.obj;
				UIHelper.ToastMessage(Setting.this, res.getErrorMessage());
			} else if (msg.what == -1 && msg.obj != null) {
				((AppException) msg.obj).makeToast(Setting.this);
			}
		};
	};
}
