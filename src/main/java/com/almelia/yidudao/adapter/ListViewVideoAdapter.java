/*
 * Shows a list of video entries, each row displaying the name of one ActivityEle.VideoUrl and
 * carrying that entry as the title's tag. Rows are inflated from the given layout only when none
 * can be recycled, and their views are kept in a ListItemView stored as the row's tag.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.ActivityEle;

import java.util.List;

/**
 * 
 * 显示视频列表
 *
 */
public class ListViewVideoAdapter extends BaseAdapter {

	private Context context;	
	private LayoutInflater listContainer;
	private List<ActivityEle.VideoUrl> itemData;
	private int itemViewResource;
	
	public ListViewVideoAdapter(Context context, List<ActivityEle.VideoUrl> data, int resource) {
		this.context = context;	
		this.listContainer = LayoutInflater.from(context);
		this.itemData = data;
		this.itemViewResource = resource;
	}
	
	
	public int getCount() {
		return itemData.size();
	}
	
	
	public Object getItem(int position) {
		return null;
	}
	
	
	public long getItemId(int position) {
		return 0;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListItemView  listItemView = null;
		
		if (convertView != null) {
			listItemView = (ListItemView)convertView.getTag();
		}else {
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			listItemView.titleTxt = (TextView)convertView.findViewById(R.id.video_title);
			// The arrow view is looked up but not changed in getView, so it shows whatever the
			// layout defines.
			listItemView.arrowImage = (ImageView) convertView.findViewById(R.id.detail_arrow_img);
			convertView.setTag(listItemView);
		}
		ActivityEle.VideoUrl vrl = itemData.get(position);
		listItemView.titleTxt.setText(vrl.name);
		// The tag lets code holding the title view get back the VideoUrl of this row.
		listItemView.titleTxt.setTag(vrl);
		return convertView;
	}
	
	
	static class ListItemView{	
		public TextView titleTxt;
		public ImageView arrowImage;
		
	}
	
}
