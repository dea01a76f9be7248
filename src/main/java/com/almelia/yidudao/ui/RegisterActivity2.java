/*
 * Completes phone-number registration: the user enters the verification code sent to the mobile
 * number passed in the intent, plus a password, and the code submits both through
 * AppContext.completeRegister on a worker thread. Code requests (SMS via the resend hint, voice
 * call via the clickable span) also run on worker threads and report to mHandler, while submission
 * reports to cmtHandler; both use what 1 for success, 0 for a refused Result and -1 for an
 * AppException. A broadcast receiver watches incoming SMS, extracts a six-digit code and fills it
 * in through smsHandler. A 60-second countdown driven by UpdateHint and hintHandler keeps the
 * resend hint disabled until it runs out.
 */
package com.almelia.yidudao.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LinkTouchMovementMethod;
import com.almelia.yidudao.widget.LoadingDialog;
import com.almelia.yidudao.widget.NoLineClickSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户完成注册
 */
public class RegisterActivity2 extends BaseActivity {

	private AppContext appContext;
	private ImageButton register2_btn_back;
	private TextView voice_check_hint,resend_hint;
	private EditText phone_check_msg;
	private InputMethodManager imm;
	private LoadingDialog loading;
	private ColorStateList csl;
	private TextView password_input;
	private Button register_next_btn;
	/**
	 * hintStop ends the self-reposting countdown loop in UpdateHint; registerFlag records whether
	 * smsReceiver is currently registered, so onDestroy and smsHandler only unregister a
	 * registered receiver.
	 */
	private boolean hintStop = false, registerFlag = false;
	/**
	 * sec is the number of seconds left that resend_hint shows; sendType is read by mHandler to
	 * choose the toast for a successful request.
	 */
	private int sec = 0, sendType = 0; // 1：短信 2：语音
	/**
	 * The pattern matches exactly six digits with no digit on either side, so "code 123456."
	 * yields 123456 while "1234567" yields no match; checkCode holds either the code taken from an
	 * SMS or the text read at submit.
	 */
	private String patternCoder = "(?<!\\d)\\d{6}(?!\\d)", sendMobile,
			checkCode;
	private String sendPassword;
	private UpdateHint updHint;// hint显示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_link2);
		appContext = (AppContext) this.getApplication();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The SMS receiver is registered as soon as the screen is created, and registerFlag is set
		// so it can be unregistered later.
		readSmSCheckCode();
		// The intent must carry extras with a "mobile" entry; this number is used for every code
		// request and for the final registration.
		sendMobile = getIntent().getExtras().getString("mobile");
		csl = appContext.getResources().getColorStateList(
				R.color.hint_color_selector);
		register2_btn_back = (ImageButton) findViewById(R.id.register2_btn_back);
		register2_btn_back.setOnClickListener(UIHelper.finish(this));

		voice_check_hint = (TextView) findViewById(R.id.voice_check_hint);
		SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder();
		spanStringBuilder.append("收不到短信? 使用语言验证码");
		NoLineClickSpan clickSpan = new NoLineClickSpan(null,
				Color.parseColor("#63ABF4"), Color.parseColor("#718CF9"),
				Color.parseColor("#eeeeee"));
		clickSpan.setOnSpanTextClickListener(spanListner);
		// The span covers the text from offset 9 to its end, so only that tail is clickable and
		// opens the confirmation in spanListner.
		spanStringBuilder.setSpan(clickSpan, 9, spanStringBuilder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		voice_check_hint.setText(spanStringBuilder);
		// LinkTouchMovementMethod routes touches to the span; without a movement method the click
		// span would not receive them.
		voice_check_hint.setMovementMethod(new LinkTouchMovementMethod());

		phone_check_msg = (EditText) findViewById(R.id.phone_check_msg);
		// Both fields share txWatcher, so the next button reflects the contents of both at once.
		phone_check_msg.addTextChangedListener(txWatcher);
		password_input = (EditText) findViewById(R.id.password_input);
		password_input.addTextChangedListener(txWatcher);
		updHint = new UpdateHint();
		resend_hint = (TextView) findViewById(R.id.resend_hint);
		resend_hint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loading = new LoadingDialog(RegisterActivity2.this);
				loading.setLoadText("请求中...");
				loading.show();
				// sendType is set before the thread starts, so mHandler sees 1 when the reply
				// arrives and restarts the countdown.
				sendType = 1;
				new Thread() {
					public void run() {
						Message msg = mHandler.obtainMessage();
						try {
							Result rs = appContext.sendCaptcha(sendMobile, "01",
									"sms");
							// A null Result is sent as what 0 with a null obj, for which mHandler
							// only dismisses the loading dialog.
							if (rs != null && rs.OK()) {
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
				// Registers the SMS receiver again, so an SMS with the new code is still read
				// after smsHandler has unregistered the receiver.
				readSmSCheckCode();
			}
		});
		register_next_btn = (Button) findViewById(R.id.register_next_btn);
		// The button starts disabled and greyed out until txWatcher sees text in both fields.
		register_next_btn
				.setBackgroundResource(R.drawable.register_next_disable_bt);
		register_next_btn.setTextColor(Color.parseColor("#ff999999"));
		register_next_btn.setEnabled(false);
		register_next_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The typed text overwrites checkCode, so the submission uses what the field
				// shows, including a code filled in from an SMS.
				checkCode = phone_check_msg.getText().toString();
				if (StringUtils.isEmpty(phone_check_msg.getText().toString())) {
					UIHelper.ToastMessage(appContext, R.string.phone_check_hint);
				} else {
					sendPassword = password_input.getText().toString();
					if (StringUtils.isEmpty(sendPassword)) {
						UIHelper.ToastMessage(appContext,
								R.string.password_length_err);
					} else {
						// Each failed check shows a toast and returns without sending anything;
						// only a non-empty code and a password that passes isPasswordChar reach
						// the request.
						if (!StringUtils.isPasswordChar(sendPassword)) {
							UIHelper.ToastMessage(appContext,
									R.string.password_illegal);
						} else {
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							loading = new LoadingDialog(RegisterActivity2.this);
							loading.setLoadText("正在提交···");
							loading.show();
							new Thread() {
								public void run() {
									Message msg = cmtHandler.obtainMessage();
									try {
										Result rs = appContext
												.completeRegister(sendMobile,
														checkCode,
														sendPassword);
										if (rs.OK()) {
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
									cmtHandler.sendMessage(msg);
								}
							}.start();
						}
					}
				}
			}
		});

		// The countdown starts at once, so resending is disabled for the first 60 seconds on this
		// screen.
		initResendHint();
	}

	@Override
	public void onDestroy() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, hence
		// the flag check.
		if (registerFlag) {
			RegisterActivity2.this.unregisterReceiver(smsReceiver);
			registerFlag = false;
		}
		super.onDestroy();
	}

	/**
	 * Asks for confirmation before requesting a voice-call code; on confirm it follows the SMS
	 * resend path with "call" and sendType 2, but mHandler does not restart the countdown for this
	 * type.
	 */
	public NoLineClickSpan.SpanTextClickListener spanListner = new NoLineClickSpan.SpanTextClickListener() {
		public void onSpanTextClick(View widget, Object obj) {
			AlertDialog.Builder builder = MethodsCompat
					.getInfoAlertDialogBuilder(widget.getContext());
			builder.setTitle(R.string.hint);
			builder.setMessage(R.string.voice_call_sure);
			builder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							loading = new LoadingDialog(RegisterActivity2.this);
							loading.setLoadText("请稍候...");
							loading.show();
							sendType = 2;
							new Thread() {
								public void run() {
									Message msg = mHandler.obtainMessage();
									try {
										Result rs = appContext.sendCaptcha(
												sendMobile, "01", "call");
										if (rs != null && rs.OK()) {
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
			builder.setNegativeButton(R.string.cancle,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	};

	/*
	 * 获取手机验证码
	 */
	private Handler mHandler = new Handler() {
		// Runs on the main thread; success with sendType 1 restarts the countdown, and success
		// with sendType 2 only tells the user to expect a call.
		public void handleMessage(Message msg) {
			if (loading != null)
				loading.dismiss();
			if (msg.what == 1) {
				if (sendType == 1) { // 发送短信
					UIHelper.ToastMessage(RegisterActivity2.this,
							R.string.msg_send);
					initResendHint();
				} else if (sendType == 2) { // 语音验证
					UIHelper.ToastMessage(RegisterActivity2.this,
							R.string.careof_phone);
				}
			} else if (msg.what == 0) {
				if (msg.obj != null) {
					Result res = (Result) msg.obj;
					UIHelper.ToastMessage(RegisterActivity2.this,
							res.getErrorMessage());
				}
			} else if (msg.what == -1) {
				if (msg.obj != null) {
					((AppException) msg.obj).makeToast(RegisterActivity2.this);
				}
			}
		}
	};

	/**
	 * Each message is one tick: while sec is above zero it decrements and shows the value,
	 * otherwise it sets hintStop and re-enables the hint. From sec 60 the first tick shows 59, the
	 * sixtieth shows 0, and the next one re-enables resending.
	 */
	private Handler hintHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (sec > 0) {
				sec--;
				resend_hint.setText(getString(R.string.resend_hint, sec));
			} else {
				hintStop = true;
				resend_hint.setEnabled(true);
				resend_hint.setText(R.string.resend_click_txt);
				resend_hint.setTextColor(csl);
			}
		}
	};

	/**
	 * Sends one tick, then reposts itself on hintHandler one second later until hintStop is set;
	 * the first run happens on the thread started in initResendHint, and later runs on the
	 * handler's thread.
	 */
	class UpdateHint implements Runnable {
		public void run() {
			hintHandler.sendMessage(Message.obtain());
			if (!hintStop)
				hintHandler.postDelayed(updHint, 1000);
		}
	}

	private TextWatcher txWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s,
				int start, int count, int after) {

		}

		// The button is enabled only when both the code field and the password field are
		// non-empty; clearing either one disables it again.
		public void onTextChanged(CharSequence s,
				int start, int before, int count) {
			if (phone_check_msg.getText().toString().length() > 0
					&& password_input.getText().toString().length() > 0) {
				register_next_btn
						.setBackgroundResource(R.drawable.register_next_btn_selector);
				register_next_btn.setTextColor(Color.parseColor("#ffffffff"));
				register_next_btn.setEnabled(true);
			} else {
				register_next_btn
						.setBackgroundResource(R.drawable.register_next_disable_bt);
				register_next_btn.setTextColor(Color.parseColor("#ff999999"));
				register_next_btn.setEnabled(false);
			}
		}
	};

	/**
	 * On success the mobile number is stored in LoginDialog.globalAccount before the login dialog
	 * opens; refusals and exceptions only show a toast.
	 */
	private Handler cmtHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (loading != null)
				loading.dismiss();
			if (msg.what == 1) {
				UIHelper.ToastMessage(RegisterActivity2.this, "注册成功!");
				LoginDialog.globalAccount = sendMobile;
				UIHelper.showLoginDialog(RegisterActivity2.this);
			} else if (msg.what == 0) {
				if (msg.obj != null) {
					Result res = (Result) msg.obj;
					UIHelper.ToastMessage(RegisterActivity2.this,
							res.getErrorMessage());
				}
			} else if (msg.what == -1) {
				if (msg.obj != null) {
					((AppException) msg.obj).makeToast(RegisterActivity2.this);
				}
			}
		}
	};

	/**
	 * Fills in the code read from the SMS and unregisters the receiver; setting sec to 0 and
	 * sending a tick makes hintHandler end the countdown at once, so resending is allowed
	 * immediately.
	 */
	private Handler smsHandler = new Handler() {
		public void handleMessage(Message msg) {
			phone_check_msg.setText(checkCode);
			if (registerFlag) {
				RegisterActivity2.this.unregisterReceiver(smsReceiver);
				registerFlag = false;
			}
			sec = 0;
			hintHandler.sendMessage(Message.obtain());
		}
	};

	/*
	 * 读取短信 获取短信验证码
	 */
	private IntentFilter filter = new IntentFilter(
			"android.provider.Telephony.SMS_RECEIVED");
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Each PDU in the broadcast is decoded into a separate SmsMessage.
				Object[] pdus = (Object[]) bundle.get("pdus");
				for (Object pdu : pdus) {
					byte[] byteMsg = (byte[]) pdu;
					SmsMessage sms = SmsMessage.createFromPdu(byteMsg);
					String message = sms.getMessageBody(); // 收到的短信内容
					Log.d("logo", "message received");
					String from = sms.getOriginatingAddress(); // 发送方号码
					Log.d("logo", "from     " + from);
					// Only non-empty bodies that contain the fixed marker text are searched for a
					// code.
					if (!TextUtils.isEmpty(message)
							&& message.indexOf("结核病学分会") >= 0) {
						String code = patternCode(message);
						if (!TextUtils.isEmpty(code)) {
							// checkCode is set before the empty message is posted, so smsHandler
							// reads it on the main thread; a later part with a code would
							// overwrite it.
							checkCode = code;
							smsHandler.sendEmptyMessage(1);
						}
					}
				}
			}
		}
	};

	private void readSmSCheckCode() {
		// 设置监听优先级
		filter.setPriority(Integer.MAX_VALUE);
		RegisterActivity2.this.registerReceiver(smsReceiver, filter);
		registerFlag = true;
	}

	private void initResendHint() {
		resend_hint.setTextColor(Color.parseColor("#ff999999"));
		resend_hint.setEnabled(false);
		// Resets sec and hintStop before starting; resetting hintStop is needed because a finished
		// countdown leaves it true, which would stop the new loop after one tick.
		sec = 60;
		hintStop = false;
		new Thread(updHint).start();
	}

	/**
	 * Compiles patternCoder on each call and returns the first six-digit match, or null for empty
	 * input or when nothing matches.
	 */
	private String patternCode(String patternContent) {
		String code = null;
		if (!TextUtils.isEmpty(patternContent)) {
			Pattern pattern = Pattern.compile(patternCoder);
			Matcher matcher = pattern.matcher(patternContent);
			if (matcher.find()) {
				code = matcher.group();
			}
		}
		return code;
	}
}
