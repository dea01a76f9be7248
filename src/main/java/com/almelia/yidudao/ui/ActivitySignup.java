/*
 * Lets the logged-in user sign up for an activity whose id, type and title come from the launching
 * Intent. The form is prefilled from the stored login info and checked field by field on submit.
 * It is then sent as a string map on a worker thread, and a handler on the main thread shows the
 * outcome. Success closes the screen.
 */
package com.almelia.yidudao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 活动报名
 */
public class ActivitySignup extends BaseActivity {
	private ImageButton backBtn;
	private ActivityEle actEle;
	AppContext appContext;
	private EditText user_name;
	private EditText mobile;
	private EditText branch;
	private EditText title;
	private EditText email;
	private Button cmtBtn;
	private LoadingDialog loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		appContext = (AppContext) getApplication(); // 保持住application

		// initData writes into the text fields, so initView must bind them first.
		this.initView();
		this.initData();

	}

	/**
	 * 绑定控件
	 */
	private void initView() {
		backBtn = (ImageButton) findViewById(R.id.signup_btn_back);
		backBtn.setOnClickListener(UIHelper.finish(this));
		user_name = (EditText) findViewById(R.id.user_name);
		mobile = (EditText) findViewById(R.id.mobile);
		branch = (EditText) findViewById(R.id.branch);
		title = (EditText) findViewById(R.id.title);
		email = (EditText) findViewById(R.id.email);
		cmtBtn = (Button) findViewById(R.id.signup_cmt_btn);
		cmtBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in form order on trimmed text. The first empty one gets a
				// toast and focus, and nothing is sent until all pass, including the email format
				// check.
				if (user_name.getText().toString().trim().length() == 0) {
					UIHelper.ToastMessage(ActivitySignup.this,
							getString(R.string.name_not_null));
					user_name.requestFocus();
				} else if (mobile.getText().toString().trim().length() == 0) {
					UIHelper.ToastMessage(ActivitySignup.this,
							getString(R.string.mobile_not_null));
					mobile.requestFocus();
				} else if (branch.getText().toString().trim().length() == 0) {
					UIHelper.ToastMessage(ActivitySignup.this,
							getString(R.string.branch_not_null));
					branch.requestFocus();
				} else if (title.getText().toString().trim().length() == 0) {
					UIHelper.ToastMessage(ActivitySignup.this,
							getString(R.string.prof_title_not_null));
					title.requestFocus();
				} else if (email.getText().toString().trim().length() == 0) {
					UIHelper.ToastMessage(ActivitySignup.this,
							getString(R.string.email_not_null));
					email.requestFocus();
				} else if (!StringUtils.isEmail(email.getText().toString()
						.trim())) {
					UIHelper.ToastMessage(ActivitySignup.this,
							getString(R.string.email_bad_format));
					email.requestFocus();
				} else {
					// The branch field is sent under "hospital" and the title field under
					// "profTitle".
					Map<String, String> signupInfo = new HashMap<String, String>();
					signupInfo.put("actId", String.valueOf(actEle
							.getActivityId()));
					signupInfo.put("name", user_name.getText().toString()
							.trim());
					signupInfo
							.put("mobile", mobile.getText().toString().trim());
					signupInfo.put("hospital", branch.getText().toString()
							.trim());
					signupInfo.put("profTitle", title.getText().toString()
							.trim());
					signupInfo.put("email", email.getText().toString().trim());
					setActivitySignupInfo(signupInfo);
				}
			}
		});
	}

	private void initData() {
		// 初始化ActEle
		Intent intent = this.getIntent();
		actEle = new ActivityEle();
		// A missing "actId" extra leaves the id at 0.
		actEle.setActivityId(intent.getLongExtra("actId", 0));
		actEle.setActType(intent.getStringExtra("actType"));
		actEle.setActTitle(intent.getStringExtra("actTitle"));

		User us = appContext.getLoginInfo();
		user_name.setText(us.getRealName());
		// The mobile field is prefilled with the account name.
		mobile.setText(us.getAccount());
		branch.setText(us.getHospitalName());
		title.setText(us.getPostTitle());
		email.setText(us.getEmail());
	}

	private void setActivitySignupInfo(final Map<String, String> signupInfo) {
		// A new dialog is created on each submit and dismissed by the handler whatever the
		// outcome.
		loading = new LoadingDialog(this);
		loading.setLoadText("正在提交···");
		loading.show();
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				loading.dismiss();
				// what codes: 1 is success, 0 is a server rejection carrying a Result, and -1 is
				// an AppException.
				if (msg.what == 1) {
					UIHelper.ToastMessageLong(ActivitySignup.this,
							getString(R.string.signup_success));
					finish();
				} else if (msg.what == 0) {// 失败

					Result rs = (Result) msg.obj;
					// For a missing activity, a refresh broadcast carrying its id and "D" is sent
					// before the error toast.
					if (rs.getErrorCode().equals(Result.CONTENT_NOT_EXISTS)) {
						UIHelper.sendBroadCastActivityRefresh(
								ActivitySignup.this,
								"com.almelia.yidudao.action.activity_fresh",
								actEle.getActivityId(), "D");
						UIHelper.ToastMessage(ActivitySignup.this,
								rs.getErrorMessage());
					} else if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(ActivitySignup.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(ActivitySignup.this,
								rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ActivitySignup.this);
				}
			}
		};
		new Thread() {
			public void run() {
				// obtainMessage ties the Message to this handler. The catch block sends and
				// returns, so exactly one message is posted.
				Message msg = handler.obtainMessage();
				try {
					Result rs = appContext.setActivitySignupInfo(signupInfo);
					if (rs.OK()) {
						msg.what = 1;
					} else {
						msg.what = 0;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
					handler.sendMessage(msg);
					return;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

}
