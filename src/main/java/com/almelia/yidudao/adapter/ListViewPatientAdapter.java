/*
 * Binds a list of Patient objects to ListView rows showing avatar, name, abnormal tip, app marker,
 * age with a sex icon, diagnosis and an optional chat link. getView inflates the row layout only
 * when no recycled view is offered, caches the widget lookups in a ListItemView holder stored as
 * the view's tag, and then refills the widgets from the patient at that position. Because rows are
 * recycled, each conditional setting has an explicit else branch, so nothing left over from a
 * previous patient stays on screen. Avatars are loaded through a BitmapManager built from the
 * default icon, and the chat link opens a RongIM private chat.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Patient;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.LocalDateUtil;
import com.almelia.yidudao.common.StringUtils;

import io.rong.imkit.RongIM;

import java.util.List;

public class ListViewPatientAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private List<Patient> listItems;// 数据集合
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	/**
	 * Created once per adapter from the decoded default icon and shared by every row's avatar
	 * load.
	 */
	private BitmapManager bmpManager;
	

	/**
	 * Row holder so findViewById runs only once per inflated row, not on every rebind.
	 */
	static class ListItemView {
		public ImageView userImage;
		public TextView userNameTxt;
		public TextView abnormalTip;
		public ImageView mobileImage;
		public TextView ageSexTxt;
		public TextView diagnosisResultTxt;
		public TextView showChatTxt;
	}

	/**
	 * 实例化Adapter
	 * 
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewPatientAdapter(Context context, List<Patient> data,
			int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		// The default icon is decoded here once, not per row, and handed to BitmapManager.
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.my_default_icon));
	}
	

	/**
	 * Reads the list size live, so a caller that changes the list must call notifyDataSetChanged
	 * for the ListView to follow.
	 */
	public int getCount() {
		return listItems.size();
	}

	/**
	 * Items are not exposed here; row data reaches click handlers through view tags instead.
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

		// A null convertView means the ListView has no recycled row to offer, so a new one is
		// inflated and its holder built.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.userImage = (ImageView) convertView
					.findViewById(R.id.user_icon);
			listItemView.userNameTxt = (TextView) convertView
					.findViewById(R.id.user_name);
			listItemView.abnormalTip = (TextView) convertView
					.findViewById(R.id.abnormalTip);
			listItemView.mobileImage = (ImageView) convertView.findViewById(R.id.mobile_icon);
			listItemView.ageSexTxt = (TextView) convertView
					.findViewById(R.id.age_sex_txt);
			listItemView.diagnosisResultTxt = (TextView) convertView
					.findViewById(R.id.diagnosis_result);
			listItemView.showChatTxt = (TextView) convertView
					.findViewById(R.id.talk_txt);

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			// A recycled row already carries its holder from the first inflation, so only the
			// contents are reset below.
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		
		Patient pat = listItems.get(position);
		// An empty avatar or one ending in the text "null" falls back to the default icon; the
		// else branch must set it explicitly, or a recycled row would keep the previous patient's
		// picture.
		if (!StringUtils.isEmpty(pat.getPatAvatar()) && !pat.getPatAvatar().endsWith("null")) {
			bmpManager.loadCircleBitmap(pat.getPatAvatar(), listItemView.userImage);
		} else {
			listItemView.userImage.setImageResource(R.drawable.my_default_icon);
		}
		
		// Attaches the patient so code holding this image view can recover which patient the row
		// shows.
		listItemView.userImage.setTag(pat);
		listItemView.userNameTxt.setText(pat.getPatName());
		// The tip is cleared to "" when absent, because a recycled row would otherwise still show
		// another patient's tip.
		if (!StringUtils.isEmpty(pat.getAbnormalTip())) {
			listItemView.abnormalTip.setText(pat.getAbnormalTip());
		}else{
			listItemView.abnormalTip.setText("");
		}
		
		// Only isApp == 1 shows the mobile marker; any other value hides it and frees its space
		// with GONE.
		if(pat.getIsApp() == 1){
			listItemView.mobileImage.setVisibility(View.VISIBLE);
		} else {
			listItemView.mobileImage.setVisibility(View.GONE);
		}
		// The birth date string is parsed into a date, turned into an age, and concatenated with
		// "" to become the label text.
		listItemView.ageSexTxt.setText(""+LocalDateUtil.getAgeByBirthday(StringUtils.toDate(pat.getBirthDate())));
		
		// "男" gets the male icon and "女" the female icon; setBounds is needed because
		// setCompoundDrawables draws with the drawable's existing bounds, and unbounded drawables
		// do not show.
		if(pat.getPatSex().equals("男")){
			Drawable drawable = this.context.getResources().getDrawable(R.drawable.male);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			listItemView.ageSexTxt.setCompoundDrawables(drawable, null, null, null);
		} else if(pat.getPatSex().equals("女")){
			Drawable drawable = this.context.getResources().getDrawable(R.drawable.female);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			listItemView.ageSexTxt.setCompoundDrawables(drawable, null, null, null);
		} else{
			// Any other sex value clears the icon so a recycled row does not keep the previous
			// one.
			listItemView.ageSexTxt.setCompoundDrawables(null, null, null, null);
		}
		// Hidden only when both the age text and the sex are empty; INVISIBLE keeps the row layout
		// from shifting.
		if(StringUtils.isEmpty(listItemView.ageSexTxt.getText().toString()) && StringUtils.isEmpty(pat.getPatSex())){
			listItemView.ageSexTxt.setVisibility(View.INVISIBLE);
		}else{
			listItemView.ageSexTxt.setVisibility(View.VISIBLE);
		}
		
		listItemView.diagnosisResultTxt.setText(pat.getDiagnostics());
		// Only showChat == 1 shows the chat link; otherwise it is removed with GONE.
		if (pat.getShowChat() == 1) {
			listItemView.showChatTxt.setVisibility(View.VISIBLE);
			// The listener reads the patient back from the clicked view's tag, which is reset on
			// every bind.
			listItemView.showChatTxt.setTag(pat);
			listItemView.showChatTxt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Patient pat = (Patient) v.getTag();
					// The chat is skipped when RongIM.getInstance() returns null; the patient id
					// as a string is the chat target and the patient name its title.
					if (RongIM.getInstance() != null)
						RongIM.getInstance().startPrivateChat(context, String.valueOf(pat.getPatientId()), pat.getPatName());

				}
			});
		} else {
			listItemView.showChatTxt.setVisibility(View.GONE);
		}

		return convertView;
	}

}
