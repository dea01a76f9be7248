/*
 * Lets the user review and edit nickname, real name, sex and birth date, then submit them before
 * going on to the certificate screen. The User arrives as an intent extra; each row opens an
 * editor for a result, onActivityResult writes the returned value into that User, and onResume
 * redraws the rows from it. The next-step button checks that all four fields are filled, sends
 * them on a worker thread, and on success stores them as app properties before opening the next
 * screen.
 */
package com.almelia.yidudao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LoadingDialogNoBg;

public class MyBaseInfo extends BaseActivity {

	private AppContext appContext;
	private User user;
	private ImageButton btn_back;
	private TextView next_step_txt;
	private ProgressBar prgressBar1;
	private TextView nickname_txt;
	private RelativeLayout my_nickname_lay;
	private TextView name_txt;
	private RelativeLayout my_name_lay;
	private TextView sex_txt;
	private RelativeLayout my_sex_lay;
	private TextView birthday_txt;
	private RelativeLayout my_birthday_lay;

	/**
	 * Each row's id is mapped to a type code, a label and the current value; the same codes are
	 * matched in onActivityResult to store the edited value.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			String type = "";
			String typeName = "";
			String value = "";
			String limit = "";
			switch(v.getId()){
			case R.id.my_name_lay:
				type = "02";
				typeName = "姓名";
				value = user.getRealName();
				break;
			case R.id.my_sex_lay:
				type = "03";
				typeName = "性别";
				value = user.getSex();
				break;
			case R.id.my_birthday_lay:
				type = "04";
				typeName = "出生日期";
				value = user.getBirthDate();
				break;
			case R.id.my_nickname_lay:
				type = "06";
				typeName = "昵称";
				value = user.getNickName();
				break;
			}
			// limit is always empty here, and an unknown id sends empty type and value.
			UIHelper.showChangeUserInfoForResult(MyBaseInfo.this,type,typeName,value,limit);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_baseinfo);

		appContext = (AppContext) getApplication();
		user = (User) getIntent().getSerializableExtra("com.almelia.yidudao.user");

		btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(UIHelper.finish(this));
		
		next_step_txt = (TextView)findViewById(R.id.next_step_txt);
		next_step_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in screen order and only the first empty one is reported, so
				// the user fixes them one at a time.
				if(StringUtils.isEmpty(user.getNickName()))
					UIHelper.ToastMessage(v.getContext(), "请填写昵称");
				else if(StringUtils.isEmpty(user.getRealName()))
					UIHelper.ToastMessage(v.getContext(), "请填写姓名");
				else if(StringUtils.isEmpty(user.getSex()))
					UIHelper.ToastMessage(v.getContext(), "请选择性别");
				else if(StringUtils.isEmpty(user.getBirthDate()))
					UIHelper.ToastMessage(v.getContext(), "请选择出生日期");
				else
					nextStep();
			}
		});
		
		prgressBar1 = (ProgressBar)findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.INVISIBLE);
		
		nickname_txt = (TextView)findViewById(R.id.nickname_txt);
		my_nickname_lay = (RelativeLayout)findViewById(R.id.my_nickname_lay);
		my_nickname_lay.setOnClickListener(listener);
		
		name_txt = (TextView)findViewById(R.id.name_txt);
		my_name_lay = (RelativeLayout)findViewById(R.id.my_name_lay);
		my_name_lay.setOnClickListener(listener);

		sex_txt = (TextView)findViewById(R.id.sex_txt);
		my_sex_lay = (RelativeLayout)findViewById(R.id.my_sex_lay);
		my_sex_lay.setOnClickListener(listener);
		
		birthday_txt = (TextView)findViewById(R.id.birthday_txt);
		my_birthday_lay = (RelativeLayout)findViewById(R.id.my_birthday_lay);
		my_birthday_lay.setOnClickListener(listener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showUserInfo();
	}

	private LoadingDialogNoBg loading;
	/**
	 * The dialog shown here is dismissed by the handler whatever the outcome.
	 */
	private void nextStep(){
		loading = new LoadingDialogNoBg(this);
		loading.setLoadText("");
		loading.show();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loading.dismiss();
				// what 1 means accepted, 0 carries the server's refusal and -1 the exception.
				if (msg.what > 0) {
					// Values are stored locally only after the server accepts them, then the next
					// screen receives the same User.
					saveBaseInfo();
					UIHelper.showMyCertInfoView(MyBaseInfo.this,user);
				}else if(msg.what == 0){
					Result res = (Result)msg.obj;
					if(res.isShouldReLogin()){
						UIHelper.showShouldLoginDialog(MyBaseInfo.this,res.getErrorMessage());
					}
					else UIHelper.ToastMessage(MyBaseInfo.this,res.getErrorMessage());
				}else if(msg.what == -1){
					((AppException)msg.obj).makeToast(MyBaseInfo.this);
				}
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				// 0 stays the code for a refused commit; an exception replaces it with -1.
				msg.what = 0;
				try{
					Result res = ((AppContext)getApplication()).commitBaseInfo(user);
					if(res.OK()){
						msg.obj = res;
						msg.what = 1;
					}else{
						msg.what = 0;
						msg.obj = res;
					}
				}catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void saveBaseInfo(){
		appContext.setProperty("user.realName", user.getRealName()); 
		appContext.setProperty("user.sex", user.getSex()); 
		appContext.setProperty("user.birthday", user.getBirthDate()); 
		appContext.setProperty("user.nickName", user.getNickName()); 
	}
	
	/**
	 * Called from onResume, which Android runs after onActivityResult, so a value returned by the
	 * editor shows at once.
	 */
	private void showUserInfo(){
		nickname_txt.setText(user.getNickName());
		name_txt.setText(user.getRealName());
		sex_txt.setText(user.getSex());
		birthday_txt.setText(user.getBirthDate());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A cancelled editor leaves the User unchanged; a returned value goes to the field
		// matching its type code.
		if (resultCode == Activity.RESULT_OK) {
			String type = intent.getStringExtra("type");
			String result = intent.getStringExtra("result");
			if(type.equals("02")){
				user.setRealName(result);
			}else if(type.equals("03")){
				user.setSex(result);
			}else if(type.equals("04")){
				user.setBirthDate(result);
			}else if(type.equals("06")){
				user.setNickName(result);
			}
		}
	}
}
