/*
 * Shows a user's card: avatar, name, title and QR image taken from the User passed in the intent,
 * with a link that opens the add-patient screen.
 */
package com.almelia.yidudao.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;

/**
 * 查看名片类
 */
public class MyDimencodeView extends BaseActivity {

	private ImageButton dimencode_btn_back;
	private ImageView user_icon;
	private TextView doctor_name;
	private TextView doctor_title;
	private ImageView app_dimen_view;
	private TextView mobile_add_txt;
	BitmapManager bmpManager;
	AppContext appContext;
	// 接受intent传过来user对象
	private User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_dimencode);
		appContext = (AppContext) getApplication();
		// The User must be in the extra, since initView reads its fields without checking.
		user = (User) getIntent().getSerializableExtra(
				"com.almelia.yidudao.user");
		// The default avatar bitmap is decoded once and handed to the BitmapManager used for both
		// image loads.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.my_default_icon));
		initView();
	}

	private void initView() {
		dimencode_btn_back = (ImageButton) findViewById(R.id.dimencode_btn_back);
		dimencode_btn_back.setOnClickListener(UIHelper.finish(this));
		// 用户头像信息
		user_icon = (ImageView) findViewById(R.id.user_icon);
		// An avatar is loaded only when its value is non-empty and does not end in "null", which
		// also catches addresses built from a null value; otherwise the default icon is shown.
		if (!StringUtils.isEmpty(user.getAvatar())
				&& !user.getAvatar().endsWith("null")) {
			bmpManager.loadCircleBitmap(user.getAvatar(), user_icon);
		}else{
			user_icon.setImageResource(R.drawable.my_default_icon);
		}
		doctor_name = (TextView) findViewById(R.id.doctor_name);
		doctor_name.setText(user.getNickName());
		doctor_title = (TextView) findViewById(R.id.doctor_title);
		doctor_title.setText(user.getPostTitle());
		// 二维码展示
		app_dimen_view = (ImageView) findViewById(R.id.app_dimen_view);
		// The QR image passes the same test; without one the view stays empty and a toast asks the
		// user to retry later.
		if (!StringUtils.isEmpty(user.getQrImage())
				&& !user.getQrImage().endsWith("null")) {
			bmpManager.loadBitmap(user.getQrImage(), app_dimen_view,
					null);
		} else {
			UIHelper.ToastMessage(this, "获取二维码失败,请稍后重试");
		}
		//添加患者
		mobile_add_txt = (TextView) findViewById(R.id.mobile_add_txt);
		mobile_add_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 UIHelper.showAddPatientView(v.getContext());
				
			}
		});

	}

}
