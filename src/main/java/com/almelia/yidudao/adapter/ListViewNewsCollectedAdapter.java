/*
 * Binds a list of News to rows showing a title, content, publish time, read count and thumbnail,
 * with no header row, so each position maps straight to the same index in the list. Each row's
 * views are cached in a ListItemView kept as the row's tag. A thumbnail is loaded through
 * BitmapManager when the item has a picture URL; otherwise the default picture given at
 * construction is shown.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.News;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.StringUtils;

import java.util.List;

public class ListViewNewsCollectedAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<News> listItems;// 数据集合
	private BitmapManager bmpManager;

	static class ListItemView { // 自定义控件集合
		public TextView titleTxt;
		public ImageView newsImage;
		public TextView pubTime;
		public TextView readTimes;
		public TextView contentTxt;
	}

	public ListViewNewsCollectedAdapter(Context context, List<News> data, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
		// default_pic becomes BitmapManager's default, shown for items without a picture URL.
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.default_pic));
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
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
		// A convertView is reused only if its tag is a ListItemView; any other view is replaced by
		// a freshly inflated row.
		if (convertView != null && convertView.getTag() instanceof ListItemView) {
			listItemView = (ListItemView) convertView.getTag();
		} else {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.titleTxt = (TextView) convertView
					.findViewById(R.id.news_title);
			listItemView.contentTxt = (TextView) convertView
					.findViewById(R.id.news_content);
			listItemView.pubTime = (TextView) convertView
					.findViewById(R.id.pub_time);
			listItemView.readTimes = (TextView) convertView
					.findViewById(R.id.read_times);
			listItemView.newsImage = (ImageView) convertView
					.findViewById(R.id.news_pic);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		}

		News news = listItems.get(position);
		
		// 设置文字和图片
		listItemView.titleTxt.setText(news.getTitle());
		// Stores the News on the title view so it can be read back with getTag.
		listItemView.titleTxt.setTag(news);
		listItemView.contentTxt.setText(news.getContent());
		listItemView.pubTime.setText(news.getPubTime());
		// A count of zero or less clears the text, so a recycled row does not keep another item's
		// read count.
		if (news.getReadCount() > 0) {
			listItemView.readTimes.setText(news.getReadCount() + "阅读");
		} else {
			listItemView.readTimes.setText("");
		}
		
		// An empty picture URL shows the default bitmap, which also replaces a recycled row's
		// previous image.
		if(StringUtils.isEmpty(news.getPicUrl())){
			listItemView.newsImage.setImageBitmap(bmpManager.getDefaultBmp());
		}
		else
			bmpManager.loadBitmap(news.getPicUrl(), listItemView.newsImage);
		
		return convertView;
	}

}
