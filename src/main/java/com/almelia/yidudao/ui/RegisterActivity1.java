/*
 * First step of registration. The user enters a phone number, which is checked locally; a worker
 * thread then asks AppContext to send a captcha and posts the outcome to a main-thread Handler. On
 * success the handler opens step two with the number under the "mobile" bundle key; failures show
 * the Result's message or the exception's toast. Two text links open the user agreement and the
 * privacy policy in a web view.
 */
package com.almelia.yidudao.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LoadingDialog;

/**
 * 注册流程的第一步
 */
public class RegisterActivity1 extends BaseActivity {

	private ImageButton register1_btn_back;
	private Button register_next_btn;
	private EditText phone_number_input;
	private AppContext appContext;
	private InputMethodManager imm;
	/**
	 * Created anew for each send. The handler dismisses it, and because messages only follow a
	 * click, it is always set by then.
	 */
	private LoadingDialog loading;

	/**
	 * Captured at click time and read again by the handler to pass on to the next step.
	 */
	private String sendMobile;

	private TextView tv_user_agreement;
	
	private TextView tv_user_secret;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every reply closes the loading dialog first.
			loading.dismiss();
			if (msg.what == 1) {
				Bundle bl = new Bundle();
				bl.putString("mobile", sendMobile);
				UIHelper.showRegisterLink2(RegisterActivity1.this, bl);
			} else if (msg.what == 0 && msg.obj != null) {
				// A failed send with a non-null Result shows its error message; a null Result
				// arrives with no object and shows nothing.
				Result res = (Result) msg.obj;
				UIHelper.ToastMessage(RegisterActivity1.this,
						res.getErrorMessage());
			} else if (msg.what == -1 && msg.obj != null) {
				((AppException) msg.obj).makeToast(RegisterActivity1.this);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_link1);
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		register1_btn_back = (ImageButton) findViewById(R.id.register1_btn_back);
		register1_btn_back.setOnClickListener(UIHelper.finish(this));

		phone_number_input = (EditText) findViewById(R.id.phone_number_input);

		register_next_btn = (Button) findViewById(R.id.register_next_btn);
		register_next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden whether or not the number passes the checks below.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				sendMobile = phone_number_input.getText().toString();
				// Empty input and input failing isMobileNum each stop here with their own
				// string-resource toast, so no request is made.
				if (StringUtils.isEmpty(sendMobile)) {
					UIHelper.ToastMessage(appContext, R.string.register_phone_null);
					return;
				}
				if (!StringUtils.isMobileNum(sendMobile)) {
					UIHelper.ToastMessage(appContext,
							R.string.register_phone_illegal);
					return;
				}
				loading = new LoadingDialog(RegisterActivity1.this);
				loading.setLoadText("发送中···");
				loading.show();
				new Thread() {
					@Override
					public void run() {
						Message msg = mHandler.obtainMessage();
						try {
							Result rs = appContext.sendCaptcha(sendMobile,
									"01", "sms");
							// Any non-null Result whose error code is not "2012" counts as sent; a
							// null Result or code "2012" becomes the failure message.
							if (rs != null && !"2012".equals(rs.getErrorCode())) {
								msg.what = 1;
								msg.obj = rs;
							} else {
								msg.what = 0;
								msg.obj = rs;
							}
						} catch (AppException e) {
							e.printStackTrace();
							msg.what = -1;
							msg.obj = e;
						}
						mHandler.sendMessage(msg);
					}

				}.start();
			}

		});
		
		tv_user_agreement = (TextView) findViewById(R.id.tv_user_agreement);
		tv_user_secret = (TextView) findViewById(R.id.tv_user_secret);
		
		tv_user_agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both links open a web view with request code 1000; only the title and the page
				// differ.
				UIHelper.showCaseWebview(RegisterActivity1.this,"用户协议", 
						"http://pages.example/pub/treaty_ydd.html", 1000);
			}
		});
		
		tv_user_secret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIHelper.showCaseWebview(RegisterActivity1.this,"隐私政策", 
						"http://pages.example/pub/privacy_ydd.html", 1000);
			}
		});
		

	}
}
