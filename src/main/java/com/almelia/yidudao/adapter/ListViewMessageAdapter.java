/*
 * Binds MessageEle items to rows showing a title and a time, reusing each row's ListItemView
 * through the row's tag. A small orange circle is drawn to the left of the title only when the
 * message status is 0, and it is cleared for other statuses so a recycled row never carries over
 * the previous row's circle.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.MessageEle;

import java.util.List;

public class ListViewMessageAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<MessageEle> listItems;// 数据集合


	/**
	 * Caches the two TextViews found once per inflated row.
	 */
	static class ListItemView { // 自定义控件集合
		public TextView message_title_text;
		public TextView message_time_txt;
	}

	public ListViewMessageAdapter(Context context, List<MessageEle> data, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(this.context);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; a row's MessageEle is reached through the tag on its title view instead.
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
			listItemView.message_title_text = (TextView) convertView.findViewById(R.id.message_title_text);
			listItemView.message_time_txt = (TextView) convertView.findViewById(R.id.message_time_txt);

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		MessageEle msg = listItems.get(position);
		//设置文字
		listItemView.message_title_text.setText(msg.getTitle()); 
		// Status 0 gets the circle; the drawable is loaded and sized on every such bind rather
		// than shared.
		if(msg.getStatus() == 0){
			Drawable drawable =  context.getResources().getDrawable(R.drawable.orange_circle_small);
			// setCompoundDrawables uses the drawable's bounds, so they are set to its own size
			// first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			listItemView.message_title_text.setCompoundDrawables(drawable, null, null, null);
		}
		else
			listItemView.message_title_text.setCompoundDrawables(null, null, null, null);
		
		// Keeps the MessageEle on the title view so it can be read back with getTag.
		listItemView.message_title_text.setTag(msg);
		listItemView.message_time_txt.setText(msg.getTime());
		
		return convertView;
	}
}
