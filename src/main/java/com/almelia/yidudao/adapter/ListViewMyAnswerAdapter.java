/*
 * Binds MyAnswer records to rows showing the question, the answer, the asker's avatar and name,
 * the answer time, and an optional patient evaluation. The logged-in User is read once in the
 * constructor, and every bind compares its uid with the answer's appointed doctor id to append "
 * 向我提问" to the time, so getLoginInfo must return a user with a non-null uid before this adapter is
 * built. A question with its image flag set gets an inline picture marker before its text. The
 * evaluation block shows 0 to 5 stars from the score, or is hidden when no evaluation exists.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.MyAnswer;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.widget.VerticalCenterImageSpan;

import java.util.List;

/**
 * 我的回答适配器
 */
public class ListViewMyAnswerAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<MyAnswer> listItems;// 数据集合
	private BitmapManager bmpManager;
    /**
     * Captured at construction, so a later change of login is not seen by this adapter.
     */
    private User user;
    
	static class ListItemView { // 自定义控件集合
		public TextView askContentTxt, ansContentTxt;
		public ImageView askerImage;
		public TextView askerNameTxt;
		public TextView answerTimeTxt;
		public TextView lookupQuesTxt;
		public RelativeLayout evaluateResultLay;
		/**
		 * stars[i] holds the view for star i+1; the score loop below relies on exactly five
		 * entries.
		 */
		public ImageView[] stars = new ImageView[5];
		public TextView starExplain;
		public TextView evaluateContent;
	}

	public ListViewMyAnswerAdapter(Context context, List<MyAnswer> data, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(this.context);
		this.itemViewResource = resource;
		this.listItems = data;
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.my_default_icon));
		user = ((AppContext)context.getApplicationContext()).getLoginInfo();
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; the MyAnswer for a row is reached through the tag on its lookup view.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * ListView Item设置
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView listItemView = null;
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			listItemView.askContentTxt = (TextView) convertView.findViewById(R.id.question_text);
			listItemView.ansContentTxt = (TextView) convertView.findViewById(R.id.my_answer);
			listItemView.askerImage = (ImageView) convertView.findViewById(R.id.user_icon);
			listItemView.askerNameTxt = (TextView) convertView.findViewById(R.id.user_name);
			listItemView.answerTimeTxt = (TextView) convertView.findViewById(R.id.answer_time);
			listItemView.lookupQuesTxt = (TextView) convertView.findViewById(R.id.lookup_ques_txt);
			listItemView.evaluateResultLay = (RelativeLayout) convertView.findViewById(R.id.evaluate_result_lay);
			listItemView.stars[0] = (ImageView) convertView.findViewById(R.id.star1);
			listItemView.stars[1] = (ImageView) convertView.findViewById(R.id.star2);
			listItemView.stars[2] = (ImageView) convertView.findViewById(R.id.star3);
			listItemView.stars[3] = (ImageView) convertView.findViewById(R.id.star4);
			listItemView.stars[4] = (ImageView) convertView.findViewById(R.id.star5);
			listItemView.starExplain = (TextView) convertView.findViewById(R.id.star_explain);
			listItemView.evaluateContent = (TextView) convertView.findViewById(R.id.evaluate_content);
			
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		MyAnswer ans = listItems.get(position);
		//设置文字
		if(ans.getImgFlag() == 1){
			// The placeholder text is covered by an image span over all of its characters, so the
			// picture appears in its place before the question.
			SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder();
			spanStringBuilder.append("[开头图片]");
			spanStringBuilder.setSpan(new VerticalCenterImageSpan(context, R.drawable.question_image_flag),
					0, spanStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The span was set with EXCLUSIVE_EXCLUSIVE before these appends, so the space and
			// content stay outside it and render as text.
			spanStringBuilder.append(" ");
			spanStringBuilder.append(ans.getContent());
			listItemView.askContentTxt.setText(spanStringBuilder);
		}
		else
			listItemView.askContentTxt.setText(ans.getContent());
		
		listItemView.ansContentTxt.setText(ans.getAnswerContent());
		// An empty avatar string, or one ending with the text "null", gets the default icon, which
		// also replaces a recycled row's image.
		if(StringUtils.isEmpty(ans.getAskerAvatar()) || ans.getAskerAvatar().endsWith("null")){
			listItemView.askerImage.setImageResource(R.drawable.my_default_icon);
		}
		else
			bmpManager.loadCircleBitmap(ans.getAskerAvatar(), listItemView.askerImage);

		listItemView.askerNameTxt.setText(ans.getAskerName());
		String friendlyTime = StringUtils.friendly_time(ans.getAnswerTime());
		// equals is called on the user's uid, so a null uid throws here; a null appointed id just
		// fails the match.
		if(user.getUid().equals(ans.getAppointDocId()))
			friendlyTime += " 向我提问";
		listItemView.answerTimeTxt.setText(friendlyTime);
		
		// Stores the MyAnswer on the lookup view so it can be read back with getTag.
		listItemView.lookupQuesTxt.setTag(ans);
		if(ans.getPatEvalua()!=null)
		{
			MyAnswer.PatientEvalua patEva = ans.getPatEvalua();
			
			// 复用的视图可能已被隐藏
			listItemView.evaluateResultLay.setVisibility(View.VISIBLE);
			// The first score stars turn orange and the rest dark; a score of 3 lights stars[0..2]
			// and darkens stars[3..4]. The score must stay within 0 to 5, since anything outside
			// indexes past the array.
			for(int i=0;i<patEva.getScore();i++)
				listItemView.stars[i].setImageResource(R.drawable.star_orange_small);
			for(int i=patEva.getScore();i<5;i++)
				listItemView.stars[i].setImageResource(R.drawable.star_dark_small);
			listItemView.starExplain.setText(patEva.getScore_explain());
			listItemView.evaluateContent.setText(patEva.getContent());
		}
		else {
			// Hidden so a recycled row does not keep the previous answer's evaluation.
			listItemView.evaluateResultLay.setVisibility(View.GONE);
		}
		return convertView;
	}
}
