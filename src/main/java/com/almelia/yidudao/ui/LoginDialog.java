/*
 * Runs the login screen: the user signs in with account and password or with account and an SMS
 * code, then lands on the screen chosen by the LOGINTYPE intent extra. Server work (login, sending
 * a text or voice code) runs on plain threads that report to Handlers, where what 1 means success,
 * 0 a refused Result and -1 an AppException. After a text code is sent, a one-second countdown
 * through UpdateGetCodeHint and MyHandler keeps the get-code button disabled. A broadcast receiver
 * reads matching SMS into the code field and ends the countdown early.
 */
package com.almelia.yidudao.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.DbHelper;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.HomePreferencesUtil;
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LinkTouchMovementMethod;
import com.almelia.yidudao.widget.LoadingDialog;
import com.almelia.yidudao.widget.MultiGestureMonitor;
import com.almelia.yidudao.widget.NoLineClickSpan;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginDialog extends Activity implements
		MultiGestureMonitor.OnScrollCompletedListener {

	/**
	 * Values held in curLoginWay; the switch link toggles between them, and the login button and
	 * login thread both branch on it.
	 */
	private static final int CODE_LOGIN = 2;
	private static final int PASSWORD_LOGIN = 1;
	private UpdateGetCodeHint updHint;
	/**
	 * Length of the get-code countdown: initResendHint resets sec to this and changeHint counts it
	 * down by one per tick.
	 */
	private static final int ALL_TIME = 60;
	private int curLoginWay = PASSWORD_LOGIN;
	private RelativeLayout logLayout;
	private RelativeLayout.LayoutParams iconWordlayoutParam;
	private RelativeLayout.LayoutParams accountlayoutParam;
	private MultiGestureMonitor multiGestureMonitor;
	private ImageView loginIconWord;
	private Button btn_login;
	private TextView cutline;
	private RelativeLayout rel_login_by_code;
	private TextView tv_login_get_code, tv_get_voice_code;
	private EditText mPwd, et_login_by_code;
	private AutoCompleteTextView mAccount;
	/**
	 * Values read from the LOGINTYPE extra into curLoginType; after a successful login,
	 * LOGIN_SETTING opens Setting and any other value opens Main.
	 */
	public static final int LOGIN_OTHER = 0;
	public static final int LOGIN_MAIN = 1;
	public static final int LOGIN_SETTING = 2;
	/**
	 * Static, so it outlives this activity; onResume copies it into an empty account field.
	 */
	public static String globalAccount;
	private InputMethodManager imm;
	private TextView register_link,forget_passwd_link;
	private LoadingDialog loading;
	private AnimationDrawable loadingAnimation;
	/**
	 * Receives results of both code requests (text and voice), told apart by sendType. It always
	 * closes the loading dialog and reveals the voice-code link first. A refused result (what 0)
	 * with a null Result shows no message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (loading != null) {
				loading.dismiss();
			}
			if (tv_get_voice_code.getVisibility() != View.VISIBLE) {
				tv_get_voice_code.setVisibility(View.VISIBLE);
			}
			if (msg.what == 1) {
				if (sendType == 2) {
					UIHelper.ToastMessage(LoginDialog.this, R.string.careof_phone);
				} else {
					UIHelper.ToastMessage(LoginDialog.this, R.string.msg_send);
					initResendHint();
				}
			} else if (msg.what == 0 && msg.obj != null) {
				Result res = (Result) msg.obj;
				UIHelper.ToastMessage(LoginDialog.this, res.getErrorMessage());
			} else if (msg.what == -1 && msg.obj != null) {
				((AppException) msg.obj).makeToast(LoginDialog.this);
			}
		}
	};

	/**
	 * Cleared when a countdown starts; set by changeHint once the count is over and the account
	 * has 11 characters, which stops UpdateGetCodeHint from posting itself again.
	 */
	private boolean hintStop = false;
	private int sec = ALL_TIME;

	/**
	 * Starts the first tick on a new thread; each later tick is posted through hintHandler, so
	 * changeHint always runs on the main thread.
	 */
	public void initResendHint() {
		tv_login_get_code.setTextColor(this.getResources().getColor(R.color.white));
		tv_login_get_code.setEnabled(false);
		sec = ALL_TIME;
		hintStop = false;
		new Thread(updHint).start();
	}

	private TextView tv_change_login_way;

	private MyHandler hintHandler = new MyHandler(this, MyHandler.FLAG_HINT);

	/**
	 * Holds the activity only through a WeakReference, so queued countdown ticks do not keep a
	 * finished activity alive; a tick arriving after collection is dropped.
	 */
	private static class MyHandler extends Handler {
		private static final int FLAG_RESET_PASSWORD = 0x01;
		private static final int FLAG_HINT = 0x02;
		WeakReference<LoginDialog> activityWeakReference;
		private int flag;

		public MyHandler(LoginDialog activity, int flag) {
			activityWeakReference = new WeakReference<LoginDialog>(activity);
			this.flag = flag;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			LoginDialog m = activityWeakReference.get();
			if (m != null) {
				// Only FLAG_HINT drives changeHint; a handler built with any other flag ignores
				// its messages.
				switch (flag) {
				case FLAG_HINT:
					m.changeHint();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 1 for a text code, 2 for a voice call; set before each request so mHandler knows which
	 * request answered.
	 */
	private int sendType = 0;
	private TextView tv_user_secret;
	private TextView tv_user_agreement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);
		multiGestureMonitor = new MultiGestureMonitor(this, this);
		imm = (InputMethodManager) this.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// Defaults to LOGIN_OTHER when the caller gives no LOGINTYPE extra, which on success still
		// leads to Main.
		curLoginType = getIntent().getIntExtra("LOGINTYPE", LOGIN_OTHER);

		loginIconWord = (ImageView) this.findViewById(R.id.login_icon_word_view);
		iconWordlayoutParam = (RelativeLayout.LayoutParams)loginIconWord.getLayoutParams();
		
		mAccount = (AutoCompleteTextView) this.findViewById(R.id.login_account);
		accountlayoutParam = (RelativeLayout.LayoutParams)mAccount.getLayoutParams();
		
		mPwd = (EditText) this.findViewById(R.id.login_password);
		cutline = (TextView) this.findViewById(R.id.cutline);
		
		register_link = (TextView) this.findViewById(R.id.login_reg_link);
		register_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showRegisterLink1(LoginDialog.this);
			}
		});
		btn_login = (Button) this.findViewById(R.id.login_btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = mAccount.getText().toString();
				String pwd = mPwd.getText().toString();
				String code = et_login_by_code.getText().toString();
				boolean isRememberMe = true;

				// An empty account stops the login before anything else; only then is the field
				// required by the current mode checked, so password mode ignores the code field
				// and code mode ignores the password.
				if (StringUtils.isEmpty(account)) {
					UIHelper.ToastMessage(v.getContext(),
							getString(R.string.msg_login_user_null));
					return;
				}
				if (curLoginWay == PASSWORD_LOGIN) {
					if (StringUtils.isEmpty(pwd)) {
						UIHelper.ToastMessage(v.getContext(),
								getString(R.string.msg_login_pwd_null));
						return;
					}
				} else if (curLoginWay == CODE_LOGIN) {
					if (StringUtils.isEmpty(code)) {
						UIHelper.ToastMessage(v.getContext(),
								getString(R.string.sms_check_code_not_empty));
						return;
					}
				}
				// Hides the keyboard and shows the loading dialog before the background login; the
				// login handler dismisses this dialog on every outcome.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				loading = new LoadingDialog(LoginDialog.this);
				loading.setLoadText("正在登录···");
				loading.show();
				login(account, pwd, isRememberMe);
			}
		});
		forget_passwd_link = (TextView) this.findViewById(R.id.forget_passwd_link);
		forget_passwd_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showResetPasswdView(LoginDialog.this);
			}
		});
		rel_login_by_code = (RelativeLayout) this.findViewById(R.id.rel_login_by_code);
		tv_login_get_code = (TextView) this.findViewById(R.id.tv_login_get_code);
		et_login_by_code = (EditText) this.findViewById(R.id.et_login_by_code);
		updHint = new UpdateGetCodeHint();
		tv_login_get_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final String strPhone = mAccount.getText().toString();
				if (TextUtils.isEmpty(strPhone)) {
					UIHelper.ToastMessage(
							LoginDialog.this,
							getString(R.string.msg_login_user_null));
					return;
				}
				// The number must pass StringUtils.isMobileNum before any request is made, so a
				// malformed number never reaches sendCaptcha.
				if (!StringUtils.isMobileNum(strPhone)) {
					UIHelper.ToastMessage(LoginDialog.this, "您输入的手机号有误");
					return;
				}
				loading = new LoadingDialog(LoginDialog.this);
				loading.setLoadText("请求中...");
				loading.show();
				sendType = 1;
				// sendCaptcha is a server call, so it runs off the main thread; its outcome goes
				// to mHandler, which starts the countdown on success.
				new Thread() {
					@Override
					public void run() {
						Message msg = mHandler.obtainMessage();
						try {
							AppContext appContext = (AppContext) getApplication();
							Result rs = appContext.sendCaptcha(strPhone, "03", "sms");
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
				// The SMS receiver is registered right away, in parallel with the request, so a
				// reply arriving early is still caught.
				readSmSCheckCode();
			}
		});
		tv_change_login_way = (TextView) this.findViewById(R.id.tv_change_login_way);
		tv_change_login_way.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (curLoginWay == PASSWORD_LOGIN) {
					curLoginWay = CODE_LOGIN;
					tv_change_login_way.setText(Html.fromHtml("<u>密码登录</u>"));
					mPwd.setVisibility(View.GONE);
					rel_login_by_code.setVisibility(View.VISIBLE);
				} else {
					curLoginWay = PASSWORD_LOGIN;
					tv_change_login_way.setText(Html.fromHtml("<u>验证码登录</u>"));
					mPwd.setVisibility(View.VISIBLE);
					rel_login_by_code.setVisibility(View.GONE);
					// Leaving code mode also hides the voice-code link; mHandler shows it again
					// after the next code request.
					tv_get_voice_code.setVisibility(View.GONE);
				}
			}
		});
		tv_get_voice_code = (TextView) this.findViewById(R.id.tv_get_voice_code);
		SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder();
		spanStringBuilder.append("收不到短信? 使用语言验证码");
		NoLineClickSpan clickSapn = new NoLineClickSpan(null,
				Color.parseColor("#0000ff"), Color.parseColor("#0000ff"), this
						.getResources().getColor(R.color.transparent));
		clickSapn.setOnSpanTextClickListener(spanListner);
		// The first nine characters stay white text; from index 9 to the end the span is clickable
		// and opens the voice-code dialog via spanListner.
		spanStringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 9,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStringBuilder.setSpan(clickSapn, 9, spanStringBuilder.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		tv_get_voice_code.setText(spanStringBuilder);
		tv_get_voice_code.setMovementMethod(new LinkTouchMovementMethod());

		AppContext ac = (AppContext) getApplication();
		User user = ac.getLoginInfo();
		// Prefills the account from the saved login info; the saved password is not put into the
		// password field.
		if (!StringUtils.isEmpty(user.getAccount()))
			mAccount.setText(user.getAccount());
		if (!StringUtils.isEmpty(user.getPassWd()))
			;

		 setSoftResizeListener();
		mAccount.requestFocus();
		tv_user_agreement = (TextView) this.findViewById(R.id.tv_user_agreement);
		tv_user_secret = (TextView) this.findViewById(R.id.tv_user_secret);
		tv_user_agreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				UIHelper.showCaseWebview(LoginDialog.this, "用户协议",
						"http://docs.example/pub/treaty_ydd.html", 1000);
			}
		});

		tv_user_secret.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				UIHelper.showCaseWebview(LoginDialog.this, "隐私政策",
						"http://docs.example/pub/privacy_ydd.html", 1000);
			}
		});
	}

	private String checkCode;

	/**
	 * Maximum priority puts this receiver early in the ordered SMS broadcast, and the
	 * BROADCAST_SMS permission limits which senders can deliver to it. registerFlag records the
	 * registration so smsHandler and onDestroy unregister only when needed.
	 */
	private void readSmSCheckCode() {
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, filter,
				android.Manifest.permission.BROADCAST_SMS, null);
		registerFlag = true;
	}

	class UpdateGetCodeHint implements Runnable {

		@Override
		public void run() {
			// Each run posts one tick and, unless the countdown has stopped, reposts itself one
			// second later on hintHandler. hintStop is set by changeHint while handling a tick, so
			// one more run may post a final tick before the loop ends.
			hintHandler.sendMessage(Message.obtain());
			if (!hintStop) {
				hintHandler.postDelayed(updHint, 1000);
			}
		}

	}

	private int curLoginType;
	/**
	 * Matches exactly six digits that have no digit directly before or after: in "code 123456,
	 * valid" it finds 123456, while a run like 1234567 gives no match.
	 */
	private String patternCoder = "(?<!\\d)\\d{6}(?!\\d)";

	private boolean registerFlag = false;
	/**
	 * Runs on the main thread after the receiver finds a code. It fills the code field and
	 * unregisters the receiver so only the first code is taken. Setting sec to 0 and sending a
	 * tick makes changeHint end the countdown at once.
	 */
	private Handler smsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			et_login_by_code.setText(checkCode);
			if (registerFlag) {
				unregisterReceiver(smsReceiver);
				registerFlag = false;
			}
			sec = 0;
			hintHandler.sendMessage(Message.obtain());
		}
	};

	/**
	 * Returns the first six-digit code in the text, or null for empty text or no match.
	 */
	private String patternCode(String patternContent) {
		String code = null;
		if (!TextUtils.isEmpty(patternContent)) {
			Pattern p = Pattern.compile(patternCoder);
			Matcher matcher = p.matcher(patternContent);
			if (matcher.find()) {
				code = matcher.group();
			}
		}
		return code;
	}

	private IntentFilter filter = new IntentFilter(
			"android.provider.Telephony.SMS_RECEIVED");
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// An SMS may arrive as several PDUs; each is decoded on its own and checked
				// separately.
				Object[] objs = (Object[]) bundle.get("pdus");
				for (Object obj : objs) {
					byte[] pdu = (byte[]) obj;
					SmsMessage sms = SmsMessage.createFromPdu(pdu);
					String message = sms.getMessageBody();
					String from = sms.getOriginatingAddress();
					Log.d("logo", "from     " + from);
					// Only bodies that contain a fixed phrase are searched for a code, so a
					// six-digit number in an unrelated message is not taken.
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

	/**
	 * Called by MultiGestureMonitor, which sees every touch through dispatchTouchEvent, once its
	 * gesture completes; it opens SwitchEnvironmentActivity.
	 */
	@Override
	public void onScrollCompleted() {
			Intent intent = new Intent(this, SwitchEnvironmentActivity.class);
			startActivity(intent);
	}

	/**
	 * 改变提示信息
	 */
	public void changeHint() {
		// While sec is above 0, each tick lowers it and shows the remaining seconds: the tick
		// after initResendHint shows 59 and the sixtieth shows 0.
		if (sec > 0) {
			sec--;
			tv_login_get_code.setEnabled(false);
			tv_login_get_code.setText(getString(R.string.str_reget_code, sec));
			tv_login_get_code.setTextColor(this.getResources().getColor(R.color.white));
		} else {
			// With the count over, the button re-enables only if the account has exactly 11
			// characters; otherwise it stays disabled and ticks keep coming each second until the
			// length fits.
			if (mAccount.getText().toString().length() != 11) {
				tv_login_get_code.setEnabled(false);
				tv_login_get_code.setText(R.string.str_get_code);
				tv_login_get_code.setTextColor(this.getResources().getColor(R.color.white));
			} else {
				hintStop = true;
				tv_login_get_code.setEnabled(true);
				tv_login_get_code.setText(R.string.str_get_code);
				tv_login_get_code.setTextColor(this.getResources().getColor(R.color.white));
			}

		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the SMS receiver if a code request left it registered, and removes pending
		// ticks so changeHint is not called after destruction.
		if (registerFlag) {
			unregisterReceiver(smsReceiver);
			registerFlag = false;
		}
		hintHandler.removeCallbacks(updHint);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAccount.getText().toString().length() == 0) {
			mAccount.setText(globalAccount);
		}
	}

	/**
	 * Must be called on the main thread: the result Handler is created here and binds to this
	 * thread's looper. The thread sends a password login or a code login, by curLoginWay. On
	 * success it stores the account and password-field text, saves the user to the database,
	 * refreshes the login info and passes the User on as what 1.
	 */
	private void login(final String account, final String pwd,
			final boolean isRememberMe) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				AppContext ac = (AppContext) getApplication();
				if (msg.what == 1) {
					User user = (User) msg.obj;
					if (user != null) {
						HomePreferencesUtil.getInstance().putBaseUrl(
								user.getBaseUrl());
						UIHelper.ToastMessage(LoginDialog.this,
								R.string.msg_login_success);
						// LOGIN_MAIN opens Main with a slide animation, LOGIN_SETTING opens
						// Setting, and any other type opens Main without one; each passes
						// LOGIN=true.
						if (curLoginType == LOGIN_MAIN) {
							Intent intent = new Intent(LoginDialog.this,
									Main.class);
							intent.putExtra("LOGIN", true);
							startActivity(intent);
							LoginDialog.this.overridePendingTransition(
									android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						} else if (curLoginType == LOGIN_SETTING) {
							Intent intent = new Intent(LoginDialog.this,
									Setting.class);
							intent.putExtra("LOGIN", true);
							startActivity(intent);
						} else {
							Intent intent = new Intent(LoginDialog.this,
									Main.class);
							intent.putExtra("LOGIN", true);
							startActivity(intent);
						}
						loading.dismiss();
						LoginDialog.this.finish();
					}
				} else if (msg.what == 0) {
					// On a refused login or an exception the stored login info is cleared, so a
					// failed attempt does not leave older credentials in place.
					ac.cleanLoginInfo();
					loading.dismiss();
					UIHelper.ToastMessage(LoginDialog.this,
							getString(R.string.msg_login_fail) + msg.obj);
				} else if (msg.what == -1) {
					ac.cleanLoginInfo();
					loading.dismiss();
					((AppException) msg.obj).makeToast(LoginDialog.this);
				}
			}
		};

		Thread thread = new Thread() {
			public void run() {
				AppContext ac = (AppContext) getApplication();
				Message msg = new Message();
				try {

					User user = null;
					if (curLoginWay == PASSWORD_LOGIN) {
						user = ac.loginVerify(account, pwd, "10", "");
					} else {
						user = ac.loginVerify(account, "", "10",
								et_login_by_code.getText().toString().trim());
					}
					// The User carries its own validation Result; only an OK result counts as a
					// login, and otherwise its error message is shown after the failure text.
					Result res = user.getValidate();
					if (res.OK()) {
						user.setAccount(account);
						user.setPassWd(pwd);
						ac.saveLoginInfo(user);
						DbHelper.getInstance(ac).SaveUserInfo(user.getUid(),
								user.getRealName(), user.getAvatar());
						ac.initLoginInfo();
						msg.what = 1;
						msg.obj = user;
					} else {
						msg.what = 0;
						msg.obj = res.getErrorMessage();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * 软键盘博弈监听
	 */
	private Boolean keyboardShown;

	/**
	 * Treats a difference above 100 pixels between the root view height and this layout's height
	 * as an open keyboard. For example, root 1920 and layout 1100 differ by 820, so the logo
	 * margin shrinks to 30dp and the account top margin to 30dp; closing the keyboard restores
	 * 120dp and 60dp.
	 */
	private void setSoftResizeListener() {
		logLayout = (RelativeLayout) findViewById(R.id.logindialog_space);
		logLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int heightDiff = logLayout.getRootView().getHeight()
								- logLayout.getHeight();
						// Setting layout params lays out again, so act only when the keyboard state flips.
						if (Boolean.valueOf(heightDiff > 100).equals(keyboardShown)) return;
						// keyboardShown starts null, so the first layout pass always applies one
						// set of margins.
						keyboardShown = heightDiff > 100;
						if (heightDiff > 100) {// 说明键盘弹出

							iconWordlayoutParam.setMargins(0,DisplayUtil.dip2px(LoginDialog.this, 30), 0, 0);
							loginIconWord.setLayoutParams(iconWordlayoutParam);
							accountlayoutParam.setMargins(DisplayUtil.dip2px(LoginDialog.this, 30), DisplayUtil.dip2px(LoginDialog.this, 30), DisplayUtil.dip2px(LoginDialog.this, 30), 0);
						} else {// 键盘收回了
							
							iconWordlayoutParam.setMargins(0,DisplayUtil.dip2px(LoginDialog.this, 120), 0, 0);
							loginIconWord.setLayoutParams(iconWordlayoutParam);
							accountlayoutParam.setMargins(DisplayUtil.dip2px(LoginDialog.this, 30), DisplayUtil.dip2px(LoginDialog.this, 60), DisplayUtil.dip2px(LoginDialog.this, 30), 0);

						}
					}
				});
	}

	/**
	 * keyEvent事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch reaches the gesture monitor first, then goes through normal dispatch, so
		// child views still receive it.
		multiGestureMonitor.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Asks for confirmation before requesting a voice-call code for the current account. With
	 * sendType 2, mHandler only shows a notice on success and does not start the countdown.
	 */
	public NoLineClickSpan.SpanTextClickListener spanListner = new NoLineClickSpan.SpanTextClickListener() {

		@Override
		public void onSpanTextClick(View view, final Object value) {
			AlertDialog.Builder builder = MethodsCompat
					.getInfoAlertDialogBuilder(view.getContext());
			builder.setTitle(R.string.hint);
			builder.setMessage(R.string.voice_call_sure);
			builder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							loading = new LoadingDialog(LoginDialog.this);
							loading.setLoadText("请求中...");
							loading.show();
							sendType = 2;
							new Thread() {
								@Override
								public void run() {
									Message msg = mHandler.obtainMessage();
									try {
										AppContext appContext = (AppContext) getApplication();
										Result rs = appContext.sendCaptcha(
												mAccount.getText().toString(), "02", "call");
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

}
