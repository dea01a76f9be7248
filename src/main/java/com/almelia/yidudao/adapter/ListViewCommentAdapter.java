/*
 * Binds a list of Comment objects to rows inflated from a caller-supplied layout, keeping each
 * row's child views in a ViewHolder stored as the row's tag so recycled rows skip the findViewById
 * lookups. Each bind fills the avatar, nickname, relative time, praise count and content, choosing
 * the praise icon from the comment's praised flag. Clicks on the praise count and on the reply
 * label are not handled here: each is forwarded as a Message to the Handler given to the
 * constructor, where what=1 carries the clicked praise view and what=2 carries the Comment itself.
 * getCount and getView read the constructor's list directly, so changes made to that list are seen
 * the next time rows are bound.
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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.Comment;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.StringUtils;

import java.util.List;

public class ListViewCommentAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private long targetId;
	private AppContext appContext;
	private WindowManager wm;
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<Comment> listItems;// 数据集合
	/**
	 * Receives the praise and reply click messages built in getView; it must be non-null before
	 * any row is clicked.
	 */
	private Handler mhandler;
	private BitmapManager bmpManager;
	/**
	 * Both praise icons are loaded once and shared by every row instead of being decoded per bind.
	 */
	private Drawable drawableGrayFavor;
	private Drawable drawableOrangeFavor;

	/**
	 * Holds the child views found once when a row is inflated; getView reads it back from the
	 * row's tag on reuse.
	 */
	public class ViewHolder {
		public ImageView portrait;
		public TextView nickName;
		public TextView commentTime;
		public TextView commentContent;
		public TextView praiseNum;
		public TextView reply;
	}

	public ListViewCommentAdapter(Context context,  long newsId,ListView lstView,
			List<Comment> data, int resource,Handler mhandler) {
		this.context = context;
		this.targetId = newsId;
		this.appContext = (AppContext) context.getApplicationContext();
		this.wm = (android.view.WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		this.mhandler = mhandler;

		// The decoded default avatar is handed to BitmapManager as its default bitmap for circle
		// avatar loads.
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.my_default_icon));
		this.drawableGrayFavor = context.getResources().getDrawable(R.drawable.favor_gray);
		// setCompoundDrawables draws using the drawable's current bounds, so the bounds are set
		// here to the icon's own size; without them the icon would not appear.
		drawableGrayFavor.setBounds(0, 0, drawableGrayFavor.getMinimumWidth(), drawableGrayFavor.getMinimumHeight());
		this.drawableOrangeFavor = context.getResources().getDrawable(R.drawable.favor_orange);
		drawableOrangeFavor.setBounds(0, 0, drawableOrangeFavor.getMinimumWidth(), drawableOrangeFavor.getMinimumHeight());
		
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; a row's Comment is reached through the tags set on its praise and reply
		// views instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ViewHolder listItemView = null;
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ViewHolder();
			// 获取控件对象
			listItemView.portrait = (ImageView) convertView
					.findViewById(R.id.comment_user_portrait);
			listItemView.nickName = (TextView) convertView
					.findViewById(R.id.user_nickname);
			listItemView.commentTime = (TextView) convertView
					.findViewById(R.id.comment_time);
			listItemView.commentContent = (TextView) convertView
					.findViewById(R.id.comment_content);
			listItemView.praiseNum = (TextView) convertView
					.findViewById(R.id.praise_num);
			listItemView.reply = (TextView) convertView.findViewById(R.id.reply);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			// Reuse path: the tag was set to a ViewHolder when this row was first inflated.
			listItemView = (ViewHolder) convertView.getTag();
		}
		
		Comment comm = listItems.get(position);
		//设置文字和图片
		if(StringUtils.isEmpty(comm.getUserAvatar()) || comm.getUserAvatar().endsWith("null")){
			// The default is set explicitly because a recycled ImageView would otherwise keep the
			// previous row's avatar.
			listItemView.portrait.setImageResource(R.drawable.my_default_icon);
		}
		else
			bmpManager.loadCircleBitmap(comm.getUserAvatar(), listItemView.portrait);

		listItemView.nickName.setText(comm.getUserNickname());
		listItemView.commentTime.setText(StringUtils.friendly_time(comm.getReTime()));
		listItemView.praiseNum.setText(String.valueOf(comm.getRePraiseCount()));
		// Only a value of exactly 1 counts as praised; any other value gets the gray icon.
		if(comm.getHasPraised() == 1)
		{
			listItemView.praiseNum.setCompoundDrawables(drawableOrangeFavor, null, null, null);
			listItemView.praiseNum.setBackgroundResource(R.drawable.comment_opt_selector);
			// Padding is applied after the background because setting a background can replace the
			// view's padding with the drawable's own; 8dp and 2dp are converted to pixels for the
			// screen density.
			listItemView.praiseNum.setPadding(DisplayUtil.dip2px(context, 8),
					DisplayUtil.dip2px(context, 2),
					DisplayUtil.dip2px(context, 8),
					DisplayUtil.dip2px(context, 2));
		}
		else
		{
			listItemView.praiseNum.setCompoundDrawables(drawableGrayFavor, null, null, null);
			listItemView.praiseNum.setBackgroundResource(R.drawable.comment_opt_selector);
			listItemView.praiseNum.setPadding(DisplayUtil.dip2px(context, 8),
					DisplayUtil.dip2px(context, 2),
					DisplayUtil.dip2px(context, 8),
					DisplayUtil.dip2px(context, 2));
		}
		// The Comment is stored on the praise view so the handler, which gets the view itself in
		// what=1, can read it back through getTag.
		listItemView.praiseNum.setTag(comm);
		listItemView.praiseNum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Message msg=mhandler.obtainMessage();
				msg.what = 1;
				msg.obj=v;
				mhandler.sendMessage(msg);
			}
		});
		// A positive target id marks a reply to another comment, shown as "回复" + target nickname +
		// ":" + content; for example target "Li" and content "ok" give "回复Li:ok".
		if(comm.getReTargetReId() > 0)
		{
			listItemView.commentContent.setText("回复"+comm.getReTargetNickname()+":"+comm.getReContent());
		}
		else
		{
			listItemView.commentContent.setText(comm.getReContent());
		}
		listItemView.reply.setTag(comm);
		listItemView.reply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg=mhandler.obtainMessage();
				msg.what = 2;
				// Unlike what=1, the payload here is the Comment from the tag rather than the
				// view.
				msg.obj = v.getTag();
				mhandler.sendMessage(msg);
			}
		});
		return convertView;
	}
}
