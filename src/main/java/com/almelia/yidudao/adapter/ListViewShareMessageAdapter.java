/*
 * Fills list rows from a list of ShareMessage objects. It inflates the given layout only when no
 * row can be recycled, and caches the row's child views in a ListItemView stored as the row's tag
 * so reused rows skip the lookups. Each bind sets the avatar, the nickname, either the message
 * text or the praise image, a shortened send time and the shared content. It also leaves the
 * message itself as the tag of the avatar and content views.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.ShareMessage;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;

import java.util.List;

/**
 * ListView Adapter
 */
public class ListViewShareMessageAdapter extends BaseAdapter {

	private Context context;	
	private LayoutInflater listContainer;	
	private int itemViewResource;	
	/**
	 * Held by reference, not copied, so changes made to the caller's list appear once the list is
	 * redrawn.
	 */
	private List<ShareMessage> listItems;
	private BitmapManager bmpManager;
	private Bitmap defBmp;
	public ListViewShareMessageAdapter(Context context, List<ShareMessage> data, int resource) {
		this.context = context;	
		this.listContainer = LayoutInflater.from(this.context);	
		this.itemViewResource = resource;
		this.listItems = data;
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.my_default_icon ));
		this.defBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pic);
	}
	
	
	public int getCount() {
		return listItems.size();
	}
	
	
	public Object getItem(int position) {
		return null;
	}
	
	
	public long getItemId(int position) {
		return 0;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListItemView  listItemView = null;
		
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			listItemView.userPortrait = (ImageView)convertView.findViewById(R.id.user_portrait);
			listItemView.nicknameTxt = (TextView)convertView.findViewById(R.id.nickname_txt);
			listItemView.msgTxt = (TextView)convertView.findViewById(R.id.msg_txt);
			listItemView.praiseImage = (ImageView)convertView.findViewById(R.id.green_heart_img);
			listItemView.publishTimeTxt = (TextView)convertView.findViewById(R.id.publish_time);
			listItemView.shareContent = (TextView)convertView.findViewById(R.id.share_content);
			
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		final ShareMessage sm = listItems.get(position);
		//设置用户头像
		if (!StringUtils.isEmpty(sm.getAvatarUrl()) && !sm.getAvatarUrl().endsWith("null")) {
			bmpManager.loadCircleBitmap(sm.getAvatarUrl(),listItemView.userPortrait);
		} else {
			// When the URL is empty or ends in the text null, the default icon is set explicitly,
			// which also clears an avatar left over from a recycled row.
			listItemView.userPortrait.setImageResource(R.drawable.my_default_icon);
		}
		listItemView.userPortrait.setTag(sm);
		listItemView.nicknameTxt.setText(sm.getUserName());
		// Operation "3" shows the praise image and hides the message; any other value shows the
		// message text instead. getOperation must not return null here.
		if (sm.getOperation().equals("3")) {
			listItemView.praiseImage.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the message's space in the layout, so the row does
			// not shift between the two cases.
			listItemView.msgTxt.setVisibility(View.INVISIBLE);
		}else {
			listItemView.praiseImage.setVisibility(View.INVISIBLE);
			listItemView.msgTxt.setText(sm.getMessage());
			listItemView.msgTxt.setVisibility(View.VISIBLE);
		}
		// Keeps characters 5 to 15 of the send time, so the string must be at least 16 characters
		// long or substring throws.
		listItemView.publishTimeTxt.setText(sm.getSendTime().substring(5, 16));
		listItemView.shareContent.setText(sm.getCaseContent());
		listItemView.shareContent.setTag(sm);
		return convertView;
	}
	
	
	/**
	 * Child views of one row, looked up once per inflated row and reused through the row's tag.
	 */
	static class ListItemView{	
		public ImageView userPortrait;
		public TextView nicknameTxt;
		public TextView msgTxt;
		public ImageView praiseImage;
		public TextView publishTimeTxt;
		public TextView shareContent;
		
	
	}
	
}
