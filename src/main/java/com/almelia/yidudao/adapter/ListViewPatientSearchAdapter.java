/*
 * Shows patient search results with avatar, name, sex icon and an add button whose look follows
 * bindStatus. Tapping add shows a loading dialog, calls appContext.addPatient on a worker thread,
 * and posts a Message to a Handler created on the UI thread: what 1 means success, 0 a refusal
 * carrying the Result, and -1 an AppException. On success, or on error code "3006", the patient is
 * marked bound and the list redrawn. Success also adds one to the stored "user.patCount" property
 * and sends a new-patient broadcast. The patient reaches the click listener through addTxt's tag.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Patient;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.LoadingDialogNoBg;

import java.util.List;

public class ListViewPatientSearchAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private List<Patient> listItems;// 数据集合
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private AppContext appContext;
	private BitmapManager bmpManager;
	/**
	 * Holds the most recently opened loading dialog; the reply handler dismisses it.
	 */
	private LoadingDialogNoBg loading;

	static class ListItemView {
		public ImageView userImage;
		public TextView userNameTxt;
		public TextView ageSexTxt;
		public TextView addTxt;
	}

	/**
	 * 实例化Adapter
	 * 
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewPatientSearchAdapter(Context context, List<Patient> data,
			int resource) {
		this.context = context;
		// The application object must be an AppContext; it supplies addPatient and the stored
		// properties.
		this.appContext = (AppContext) context.getApplicationContext();
		this.listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.my_default_icon));
	}

	/**
	 * Reads the list size live, so changes to the list need notifyDataSetChanged.
	 */
	public int getCount() {
		return listItems.size();
	}

	/**
	 * Items are not exposed here; the row's patient travels on addTxt's tag instead.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * ListView Item设置
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		// 自定义视图
		ListItemView listItemView = null;

		// No recycled row: inflate one and cache its widgets in a holder set as the tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.userImage = (ImageView) convertView
					.findViewById(R.id.user_icon);
			listItemView.userNameTxt = (TextView) convertView
					.findViewById(R.id.user_name);
			listItemView.ageSexTxt = (TextView) convertView
					.findViewById(R.id.age_sex_txt);
			listItemView.addTxt = (TextView) convertView
					.findViewById(R.id.add_txt);

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		
		Patient pat = listItems.get(position);
		// An empty avatar or one ending in "null" shows the default icon; setting it explicitly
		// stops a recycled row from keeping another patient's picture.
		if (!StringUtils.isEmpty(pat.getPatAvatar()) && !pat.getPatAvatar().endsWith("null")) {
			bmpManager.loadCircleBitmap(pat.getPatAvatar(), listItemView.userImage);
		} else {
			listItemView.userImage.setImageResource(R.drawable.my_default_icon);
		}
		
		listItemView.userNameTxt.setText(pat.getPatName());
		// Age is not shown in search rows, so the text is always blank and only the sex icon can
		// appear.
		listItemView.ageSexTxt.setText("");
		
		// setBounds is needed because setCompoundDrawables draws with the drawable's existing
		// bounds.
		if(pat.getPatSex().equals("男")){
			Drawable drawable = this.context.getResources().getDrawable(R.drawable.male);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			listItemView.ageSexTxt.setCompoundDrawables(drawable, null, null, null);
		} else if(pat.getPatSex().equals("女")){
			Drawable drawable = this.context.getResources().getDrawable(R.drawable.female);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			listItemView.ageSexTxt.setCompoundDrawables(drawable, null, null, null);
		} else{
			listItemView.ageSexTxt.setCompoundDrawables(null, null, null, null);
		}
		// Since the text was just cleared, this reduces to the sex value: "男" gives an icon and
		// VISIBLE, while an empty sex gives no icon and INVISIBLE.
		if(StringUtils.isEmpty(listItemView.ageSexTxt.getText().toString()) && StringUtils.isEmpty(pat.getPatSex())){
			listItemView.ageSexTxt.setVisibility(View.INVISIBLE);
		}else{
			listItemView.ageSexTxt.setVisibility(View.VISIBLE);
		}
		
		// Already bound: gray "已添加" label, and the listener is removed so a recycled row cannot
		// resend an add request.
		if(pat.getBindStatus() == 1){
			listItemView.addTxt.setText("已添加");
			listItemView.addTxt.setBackgroundResource(R.drawable.gray_word_bg);
			listItemView.addTxt.setOnClickListener(null);
		} else {
			// Unbound: dark "添 加" label with a fresh listener on each bind.
			listItemView.addTxt.setText("添 加");
			listItemView.addTxt.setBackgroundResource(R.drawable.dark_word_bg);
			listItemView.addTxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog is shown before the request so the user gets feedback while the
					// network call runs.
					loading = new LoadingDialogNoBg(context);
					loading.setLoadText("添加中···");
					loading.show();
					// The tag is set at the end of getView, before any click can happen, so it
					// always holds the patient currently bound to this row, even after recycling.
					final Patient pat = (Patient)v.getTag();
					// Created inside onClick on the UI thread, so handleMessage runs there and may
					// touch views and dialogs.
					final Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							loading.dismiss();
							// what > 0 is the success code set by the worker thread.
							if (msg.what > 0) {
								pat.setBindStatus(1);
								notifyDataSetChanged();
								// The stored count text is parsed and stored back one higher, for
								// example "4" becomes "5".
								int cnt = StringUtils.toInt(appContext.getProperty("user.patCount"));
								appContext.setProperty("user.patCount", String.valueOf(cnt+1));
								UIHelper.sendBroadCastAddNewPatient(context, "com.almelia.yidudao.action.action_add_new_patient");
							} else if (msg.what == 0) {
								Result rs = (Result) msg.obj;
								// A Result that asks for a fresh login shows the login dialog
								// instead of a plain toast.
								if(rs.isShouldReLogin()){
									UIHelper.showShouldLoginDialog(context, rs.getErrorMessage());
								} else {
									UIHelper.ToastMessage(context,
											rs.getErrorMessage());
									// 服务器返回该患者已添加
									if(rs.getErrorCode().equals("3006")){
										pat.setBindStatus(1);
										notifyDataSetChanged();
									}
								}
							} else if (msg.what == -1) {
								((AppException) msg.obj).makeToast(context);
							}
						}
					};
					// The network call runs off the UI thread, and its outcome comes back only
					// through the handler.
					new Thread() {
						public void run() {
							Message msg = new Message();
							// Starts as 0, which is overwritten below: 1 on res.OK(), 0 with the
							// Result otherwise.
							msg.what = 0;
							try {
								Result res = appContext.addPatient("", String.valueOf(pat.getPatientId()));
								if (res.OK()) {
									msg.what = 1;
								} else {
									msg.what = 0;
									msg.obj = res;
								}
								
							} catch (AppException e) {
								e.printStackTrace();
								// An AppException becomes what -1, with the exception in obj so
								// the handler can toast it.
								msg.what = -1;
								msg.obj = e;
							}
							// Exactly one message is sent per request, so the loading dialog is
							// always dismissed when the reply is handled.
							handler.sendMessage(msg);
						}
					}.start();
				}
			});
		}
		
		listItemView.addTxt.setTag(pat);
		return convertView;
	}

}
