/*
 * Binds Question objects to list rows: content, optionally led by an inline image marker, re-ask
 * text, asker avatar and name, relative ask time, and an answer label. Each bind fetches the
 * logged-in User from AppContext and compares its uid with the question's appointed and answering
 * doctor ids. That comparison adds " 向我提问" to the time and picks "我的回答" or "已回答" for answered
 * questions. Row widgets are cached in a holder stored as the view's tag, and each question is
 * attached to its answer label's tag.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Question;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.widget.VerticalCenterImageSpan;

import java.util.List;

public class ListViewQuestionAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private List<Question> listItems;// 数据集合
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private BitmapManager bmpManager;
	/**
	 * Refreshed from AppContext on every getView call, so it always reflects the current login.
	 */
	private User user;

	static class ListItemView {
		public TextView questionText;
		public TextView askTypeTxt;
		public TextView reaskTxt;
		public ImageView userImage;
		public TextView userNameTxt;
		public TextView questionTimeTxt;
		public TextView answerTxt;
	}

	/**
	 * 实例化Adapter
	 * 
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewQuestionAdapter(Context context, List<Question> data,
			int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.my_default_icon));
	}

	/**
	 * Reads the list size live, so list changes need notifyDataSetChanged.
	 */
	public int getCount() {
		return listItems.size();
	}

	/**
	 * Items are not exposed here; the question travels on answerTxt's tag instead.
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

		// No recycled row: inflate one and cache all seven widgets in a holder tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.questionText = (TextView) convertView
					.findViewById(R.id.question_text);
			listItemView.askTypeTxt = (TextView) convertView
					.findViewById(R.id.ask_type_txt);
			listItemView.reaskTxt = (TextView) convertView
					.findViewById(R.id.reask_txt);
			listItemView.userImage = (ImageView) convertView
					.findViewById(R.id.user_icon);
			listItemView.userNameTxt = (TextView) convertView
					.findViewById(R.id.user_name);
			listItemView.questionTimeTxt = (TextView) convertView
					.findViewById(R.id.question_time);
			listItemView.answerTxt = (TextView) convertView
					.findViewById(R.id.answer_txt);

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		Question ques = listItems.get(position);
		// getUid() is dereferenced below, so a logged-in user with a uid must exist whenever rows
		// are bound.
		user = ((AppContext) context.getApplicationContext()).getLoginInfo();
		// imgFlag 1 prefixes the content with an image: the span covers the whole 6-character
		// placeholder (0 to 6), so the image replaces that text.
		if(ques.getImgFlag() == 1){
			SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder();
			spanStringBuilder.append("[开头图片]");
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps the space and content appended next from being drawn
			// inside the image span.
			spanStringBuilder.setSpan(new VerticalCenterImageSpan(context, R.drawable.question_image_flag), 0, spanStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanStringBuilder.append(" ");
			spanStringBuilder.append(ques.getContent());
			listItemView.questionText.setText(spanStringBuilder);
		} else {
			listItemView.questionText.setText(ques.getContent());
		}
		// A positive reAskId shows both the re-ask label and its content; otherwise both are
		// removed with GONE so recycled rows do not keep them.
		if(ques.getReAskId() > 0){
			listItemView.reaskTxt.setText(ques.getReAskContent());
			listItemView.askTypeTxt.setVisibility(View.VISIBLE);
			listItemView.reaskTxt.setVisibility(View.VISIBLE);
		}else{
			listItemView.askTypeTxt.setVisibility(View.GONE);
			listItemView.reaskTxt.setVisibility(View.GONE);
		}
		
		// Unlike the patient adapters, only an empty avatar falls back to the default icon here.
		if (StringUtils.isEmpty(ques.getAskerAvatar())) {
			listItemView.userImage.setImageResource(R.drawable.my_default_icon);
		} else {
			bmpManager.loadCircleBitmap(ques.getAskerAvatar(), listItemView.userImage);
		}
		listItemView.userNameTxt.setText(ques.getAskerName());
		String friendlyTime = StringUtils.friendly_time(ques
				.getAskTime());
		// A case-sensitive match with the appointed doctor appends " 向我提问", for example a base
		// time text followed by " 向我提问".
		if(user.getUid().equals(ques.getAppointDocId())){
			friendlyTime += " 向我提问";
		}
		listItemView.questionTimeTxt.setText(friendlyTime);
		// answerFlag 0 is unanswered: green "立即回答" with the ask icon, which is bounded first
		// because setCompoundDrawables needs bounds set.
		if (ques.getAnswerFlag() == 0) {
			listItemView.answerTxt.setText("立即回答");
			listItemView.answerTxt.setTextColor(Color.parseColor("#62b651"));
			Drawable drawable = this.context.getResources().getDrawable(R.drawable.ask_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			listItemView.answerTxt.setCompoundDrawables(drawable, null, null, null);
		} else {
			// Any nonzero flag counts as answered; the answering doctor id is compared without
			// regard to case.
			if(user.getUid().equalsIgnoreCase(ques.getAnswerDocId())){
				listItemView.answerTxt.setText("我的回答");
			} else{
				listItemView.answerTxt.setText("已回答");
			}
			listItemView.answerTxt.setTextColor(Color.parseColor("#333333"));
			// The icon is cleared so a recycled row that was unanswered does not keep it.
			listItemView.answerTxt.setCompoundDrawables(null, null, null, null);
		}

		// Attaches the question so code holding the answer label can find which question the row
		// shows.
		listItemView.answerTxt.setTag(ques);

		return convertView;
	}

}
