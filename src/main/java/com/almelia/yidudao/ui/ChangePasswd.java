/*
 * Screen for changing the signed-in user's password. A tap on the save text hides the keyboard and
 * checks that all three password fields are filled and that the two new entries match. It then
 * shows a loading dialog and calls the application context on a background thread. That thread
 * posts a single result code to a Handler, which dismisses the dialog and then finishes the
 * screen, shows the error or prompts the user to log in again.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LoadingDialog;

public class ChangePasswd extends BaseActivity
{

	private ImageButton chg_passwd_btn_back;
	private TextView user_account; //用户账号：
	private TextView ori_passwd; //原密码：
	private TextView new_passwd; //新密码：
	private TextView renew_passwd; //重新输入新密码：
	private TextView save_change_txt; //保存修改信息;
	/**
	 * A new dialog is created on each submission and dismissed by the Handler whatever the
	 * outcome.
	 */
	private LoadingDialog loading;
	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_passwd);
		appContext = (AppContext) getApplication();
		
		// Declared final so the click listener can use its window token to hide the soft keyboard.
		final RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.chg_passwd_content_layout);

		chg_passwd_btn_back = (ImageButton) findViewById(R.id.chg_passwd_btn_back);
		chg_passwd_btn_back.setOnClickListener(UIHelper.finish(this));

		ori_passwd = (TextView) findViewById(R.id.ori_passwd);
		new_passwd = (TextView) findViewById(R.id.new_passwd);
		renew_passwd = (TextView) findViewById(R.id.renew_passwd);
		save_change_txt = (TextView) findViewById(R.id.save_change_txt);
		
		save_change_txt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
				
				String ori_passwd_txt = ori_passwd.getText().toString();
				String new_passwd_txt = new_passwd.getText().toString();
				String renew_passwd_txt = renew_passwd.getText().toString();

				// The emptiness check runs before the match check, so three empty fields give the
				// not-empty message, not the mismatch one.
				if (ori_passwd_txt.length() == 0 || new_passwd_txt.length() == 0 || renew_passwd_txt.length() == 0)
				{
					UIHelper.ToastMessage(ChangePasswd.this, getString(R.string.pass_word_not_empty));
				}
				else
				{
					//两次输入的新密码比较
					if (!new_passwd_txt.equals(renew_passwd_txt))
					{
						UIHelper.ToastMessage(ChangePasswd.this, getString(R.string.pass_word_not_same));
					}
					else
					{
						//提交服务器执行密码修改
						changePassWord(ori_passwd_txt, new_passwd_txt);
					}
				}
			}
		});
	}

	private void changePassWord(final String oriPassWord, final String newPassWord)
	{
		loading = new LoadingDialog(this);
		loading.setLoadText("提交修改···");
		loading.show();

		// This Handler is created on the UI thread, so handleMessage runs there and may touch
		// views after the worker thread ends.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				loading.dismiss();
				// Codes: 1 means success, 0 means the server refused (obj holds the Result), and
				// -1 means the call threw (obj holds the AppException).
				if (msg.what > 0)
				{
					
					UIHelper.ToastMessage(ChangePasswd.this, getString(R.string.change_pass_word_suc));					
					
					//关闭Activity
					finish();
					
				}
				else if (msg.what == 0)
				{
					Result rs = (Result) msg.obj;
					// A refusal that needs a new login opens a dialog; any other refusal only
					// shows a toast.
					if (rs.isShouldReLogin())
					{
						UIHelper.showShouldLoginDialog(ChangePasswd.this, rs.getErrorMessage());
					}
					else
					{
						UIHelper.ToastMessage(ChangePasswd.this, rs.getErrorMessage());
					}
				}
				else if (msg.what == -1)
				{
					((AppException) msg.obj).makeToast(ChangePasswd.this);
				}
			}
		};
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				// Starts at 0, and each branch below resets what and, on failure, obj.
				msg.what = 0;
				try
				{
					Result res = ((AppContext) getApplication()).changePassWord(oriPassWord, newPassWord);

					if (res.OK())
					{
						msg.what = 1;
					}
					else
					{
						msg.what = 0;
						msg.obj = res;
					}
				}
				catch (AppException e)
				{
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				
				// Exactly one message is sent per attempt, so the dialog is always dismissed.
				handler.sendMessage(msg);
			}
		}.start();
	}

}
