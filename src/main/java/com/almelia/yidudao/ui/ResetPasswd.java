/*
 * Lets the user reset a password by phone account, new password and a verification code. Tapping
 * the send hint starts a background captcha request, registers an SMS receiver and, on success,
 * starts a 60-second countdown that disables the hint. The clickable voice link asks for a call
 * instead. mHandler, hintHandler and smsHandler carry results from worker threads, the one-second
 * ticker and incoming SMS back to the views. The shared fields sec, hintStop and registerFlag tie
 * these paths together. Submitting checks the fields, calls resetPassWord on a worker thread and
 * closes the screen on success.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LinkTouchMovementMethod;
import com.almelia.yidudao.widget.LoadingDialog;
import com.almelia.yidudao.widget.NoLineClickSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswd extends BaseActivity {

	private AppContext appContext;
	private EditText user_account;
	// 新密码
	private EditText new_passwd;
	private EditText renew_passwd;
	private EditText check_code;
	/**
	 * Code taken from a matching SMS by smsReceiver; smsHandler copies it into check_code.
	 */
	private String checkCode;
	private TextView sent_hint;
	private ImageButton reset_passwd_btn_back;
	private Button commit_btn;
	/**
	 * Single ticker instance, reused by each countdown and re-posted to itself through
	 * hintHandler.
	 */
	private UpdateHint updHint;
	/**
	 * Enabled-state colour list, reapplied whenever the hint becomes clickable again.
	 */
	private ColorStateList csl;
	private LoadingDialog loading;
	/**
	 * When true, UpdateHint stops re-posting itself, so the countdown halts after its current
	 * tick.
	 */
	private boolean hintStop = false;
	/**
	 * True while smsReceiver is registered, so it is unregistered at most once between the SMS
	 * path and onDestroy.
	 */
	private boolean registerFlag = false;
	/**
	 * Seconds left in the resend countdown; setting it to 0 makes the next tick restore the hint.
	 */
	private int sec = 0;
	// 发送类型 1 短信验证码 2 语音拨打
	private int sendType = 0;
	// 验证码正则
	private String patternCoder = "(?<!\\d)\\d{6}(?!\\d)";
	/**
	 * Confirms with a dialog before asking the server to call the phone. It sets sendType to 2, so
	 * mHandler shows the call notice and starts no countdown.
	 */
	public NoLineClickSpan.SpanTextClickListener spanListner = new NoLineClickSpan.SpanTextClickListener() {
		@Override
		public void onSpanTextClick(View widget, Object obj) {
			AlertDialog.Builder builder = MethodsCompat
					.getInfoAlertDialogBuilder(widget.getContext());
			builder.setTitle(R.string.hint);
			builder.setMessage(R.string.voice_call_sure);
			builder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							loading = new LoadingDialog(ResetPasswd.this);
							loading.setLoadText("请求中...");
							loading.show();
							sendType = 2;

							new Thread() {
								public void run() {
									Message msg = mHandler.obtainMessage();
									try {
										Result rs = appContext.sendCaptcha(user_account.getText().toString(), "02", "call");
										// Result codes shared with mHandler: 1 success, 0 server
										// refusal (obj may be null if no result came back), -1
										// exception.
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
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}

	};
	private TextView voice_check_hint;

	// 语音拨打与短信发送线程处理
	private Handler mHandler = new Handler() {
		// Runs on the UI thread for both SMS and voice requests. It first closes the loading
		// dialog, and the voice link is shown after the first request of either kind.
		public void handleMessage(Message msg) {

			// 取消提示对话框
			if (loading != null) {
				loading.dismiss();
			}

			if (voice_check_hint.getVisibility() != View.VISIBLE) {
				voice_check_hint.setVisibility(View.VISIBLE);
			}

			if (msg.what == 1) {
				// 取消对话框，初始化按钮
				if (sendType == 1) {
					UIHelper.ToastMessage(ResetPasswd.this, R.string.msg_send);
					// 短信发送成功，进入倒计时60秒
					initResendHint();
				} else if (sendType == 2) {
					// 语音发送
					UIHelper.ToastMessage(ResetPasswd.this, R.string.careof_phone);

				}

			} else if (msg.what == 0 && msg.obj != null) {

				// Only reached when obj is not null, since a null result also arrives with what 0.
				Result res = (Result) msg.obj;
				UIHelper.ToastMessage(ResetPasswd.this, res.getErrorMessage());

			} else if (msg.what == -1 && msg.obj != null) {
				((AppException) msg.obj).makeToast(ResetPasswd.this);
			}
		}

	};

	// 进入倒计时处理类
	class UpdateHint implements Runnable {

		/**
		 * The first run happens on the thread started by initResendHint. Each later run is posted
		 * to hintHandler and runs on its thread. Every run produces one tick message, spaced about
		 * one second apart.
		 */
		@Override
		public void run() {
			hintHandler.sendMessage(Message.obtain());

			if (!hintStop) {
				hintHandler.postDelayed(updHint, 1000);
			}

		}

	}

	// 等待处理类
	private Handler hintHandler = new Handler() {

		public void handleMessage(Message msg) {
			// One second per tick. From sec = 60, the first tick shows 59, and the sixty-first
			// tick finds 0 and restores the clickable hint.
			if (sec > 0) {
				sec--;
				sent_hint.setText(getString(R.string.resend_hint, sec));
			} else {

				hintStop = true;
				sent_hint.setEnabled(true);
				sent_hint.setText(R.string.resend_click_txt);
				sent_hint.setTextColor(csl);

			}

		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_passwd);
		appContext = (AppContext) getApplication();
		csl = appContext.getResources().getColorStateList(
				R.color.hint_color_selector);
		final RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.reset_passwd_content_layout);
		user_account = (EditText) findViewById(R.id.user_account);
		// Pre-fills the account from the stored login info so the user usually only enters the
		// password and code.
		user_account.setText(appContext.getLoginInfo().getAccount());
		reset_passwd_btn_back = (ImageButton) findViewById(R.id.reset_passwd_btn_back);
		reset_passwd_btn_back.setOnClickListener(UIHelper.finish(this));
		new_passwd = (EditText) findViewById(R.id.new_passwd);
		renew_passwd = (EditText) findViewById(R.id.renew_passwd);
		check_code = (EditText) findViewById(R.id.sms_check_code);
		sent_hint = (TextView) findViewById(R.id.send_hint);
		sent_hint.setText("获取验证码");
		sent_hint.setTextColor(csl);

		// 初始化点击按钮
		hintStop = true;
		sent_hint.setEnabled(true);
		updHint = new UpdateHint();
		sent_hint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty account is rejected before any dialog or thread is started.
				final String account = user_account.getText().toString();
				if (account.length() == 0) {
					UIHelper.ToastMessage(ResetPasswd.this, getString(R.string.account_not_empty));
					return;
				}

				loading = new LoadingDialog(ResetPasswd.this);
				loading.setLoadText("正在发送···");
				loading.show();
				sendType = 1;

				new Thread() {
					public void run() {
						Message msg = mHandler.obtainMessage();
						try {
							Result rs = appContext.sendCaptcha(account, "02", "sms");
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

				// Registers the SMS listener right away, without waiting for the send result, so
				// the code can be auto-filled as soon as it arrives.
				readSmSCheckCode();
			}

		});

		// 语言验证码
		voice_check_hint = (TextView) findViewById(R.id.voice_check_hint);

		SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder();
		spanStringBuilder.append("收不到短信? 使用语言验证码");
		NoLineClickSpan clickSpan = new NoLineClickSpan(null,
				Color.parseColor("#63ABF4"), Color.parseColor("#718CF9"),
				Color.parseColor("#eeeeee"));
		clickSpan.setOnSpanTextClickListener(spanListner);
		// Offset 9 skips the leading question and the word before the link. Of the 14 characters,
		// only the last five are clickable.
		spanStringBuilder.setSpan(clickSpan, 9, spanStringBuilder.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		voice_check_hint.setText(spanStringBuilder);
		voice_check_hint.setMovementMethod(new LinkTouchMovementMethod());

		// 提交按钮
		commit_btn = (Button) findViewById(R.id.commit_btn);
		commit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
				String mobile = user_account.getText().toString();
				String new_passwd_txt = new_passwd.getText().toString();
				String renew_passwd_txt = renew_passwd.getText().toString();
				String check_code_txt = check_code.getText().toString();
				// Checks run in order (both passwords present, passwords equal, code present), and
				// only the first failure is reported.
				if (new_passwd_txt.length() == 0 || renew_passwd_txt.length() == 0) {
					UIHelper.ToastMessage(ResetPasswd.this, getString(R.string.pass_word_not_empty));
					return;
				}

				if (!new_passwd_txt.equals(renew_passwd_txt)) {
					UIHelper.ToastMessage(ResetPasswd.this,  getString(R.string.pass_word_not_same));
					return;
				}

				if (check_code_txt.length() == 0) {
					UIHelper.ToastMessage(ResetPasswd.this, getString(R.string.sms_check_code_not_empty));
					return;
				}

				resetPassWord(mobile, new_passwd_txt, check_code_txt);
			}

		});
	}

	// 初始化重新发送 按钮提示的文字颜色,使之为disabled样式 并且计时60秒
	private void initResendHint() {
		// Greys out and disables the hint, then starts a 60-second countdown. hintStop must be
		// cleared before the ticker starts, or it would stop after one tick.
		sent_hint.setTextColor(Color.parseColor("#ff999999"));
		sent_hint.setEnabled(false);
		sec = 60;
		hintStop = false;
		new Thread(updHint).start();
	}

	// 修改密码线程处理
	private void resetPassWord(final String mobile, final String newPassWord,
			final String checkCode) {

		loading = new LoadingDialog(this);
		loading.setLoadText("密码重置···");
		loading.show();
		// Created inside this method on the UI thread, so it can touch the views and the loading
		// dialog shown just above.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				loading.dismiss();
				if (msg.what > 0) {
					UIHelper.ToastMessageLong(ResetPasswd.this, getString(R.string.change_pass_word_suc));
					user_account.setText("");
					new_passwd.setText("");
					renew_passwd.setText("");
					check_code.setText("");
					// Sets sec to 0 so that any running countdown ends on its next tick instead of
					// counting on after finish.
					sec = 0;
					// Passes the account to LoginDialog.globalAccount before finish().
					LoginDialog.globalAccount = mobile;
					finish();
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(ResetPasswd.this, ((Result) msg.obj).getErrorMessage());
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ResetPasswd.this);
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				// Defaults to failure. Success (1) carries no obj, while failures carry the Result
				// or the exception.
				msg.what = 0;
				try {
					Result res = appContext.resetPassWord(mobile, newPassWord,
							checkCode);
					if (res.OK()) {
						msg.what = 1;
					} else {
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	// 用于接收短信内容并对其进行解析处理
	private Handler smsHandler = new Handler() {
		// Fills in the code, unregisters the receiver once, and ends the countdown. With sec at 0,
		// the tick it sends runs the restore branch of hintHandler.
		public void handleMessage(Message msg) {

			check_code.setText(checkCode);
			if (registerFlag) {
				unregisterReceiver(smsReceiver);
				registerFlag = false;
			}

			// 结束倒计时，恢复重新发送按钮
			sec = 0;
			hintHandler.sendMessage(Message.obtain());
		};
	};

	// 短信接收广播
	private IntentFilter filter = new IntentFilter(
			"android.provider.Telephony.SMS_RECEIVED");
	/**
	 * Scans each PDU in the broadcast. Only a body that contains the fixed marker text and yields
	 * a six-digit code updates checkCode and notifies smsHandler.
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bl = intent.getExtras();
			if (bl != null) {
				// Standard SMS_RECEIVED extra: one raw PDU byte array per message part.
				Object[] objs = (Object[]) bl.get("pdus");
				for (Object obj : objs) {
					byte[] pdu = (byte[]) obj;
					SmsMessage sms = SmsMessage.createFromPdu(pdu);
					String message = sms.getMessageBody();
					String from = sms.getOriginatingAddress();
					Log.d("logo", "from     " + from);
					if (!TextUtils.isEmpty(message)
							&& message.indexOf("结核病学分会") >= 0) {
						String code = patternCode(message);

						if (!TextUtils.isEmpty(code)) {
							checkCode = code;
							smsHandler.sendEmptyMessage(1);
						}
					}
				}
			}

		}
	};

	private void readSmSCheckCode() {
		// Highest priority so this receiver is ordered ahead of lower-priority ones for the
		// broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, filter);
		registerFlag = true;
	}

	// 正则获取验证码 6位 的验证码 返回获取验证码 null为未获取到验证码
	// patternContent: 短信内容
	private String patternCode(String patternContent) {
		// Returns the first six-digit run with no digit on either side. For example, "code
		// 123456." gives "123456", while "1234567" gives null.
		String s = null;
		if (TextUtils.isEmpty(patternContent)) {
			return s;
		}
		Pattern p = Pattern.compile(patternCoder);
		Matcher matcher = p.matcher(patternContent);
		if (matcher.find()) {
			s = matcher.group();
		}
		return s;
	}

	@Override
	public void onDestroy() {
		// 取消短信监听广播
		if (registerFlag) {
			unregisterReceiver(smsReceiver);
			registerFlag = false;
		}
		super.onDestroy();
	}

}
