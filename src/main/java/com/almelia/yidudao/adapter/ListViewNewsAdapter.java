/*
 * Lists News under one header row: position 0 is a Banner slideshow of headItems with a title bar,
 * and positions 1 to n map to listItems at position minus one, so getCount is the list size plus
 * one. The header is a single view inflated in the constructor and returned for every request of
 * position 0, and each such bind reconfigures and restarts the banner. Banner images are loaded
 * through Glide by GlideImageLoader, while list thumbnails go through BitmapManager with the small
 * default bitmap. The page listener keeps the header title in sync with the visible slide, and a
 * banner click opens that item's detail through UIHelper.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.News;
import com.almelia.yidudao.bean.URLs;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.List;

public class ListViewNewsAdapter extends BaseAdapter {

	private Context context;// 运行上下文
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<News> headItems;// 数据集合
	private List<News> listItems;
	/**
	 * Assigned when the header is bound and read by ImagePageChangeListener; the listener is only
	 * registered after this is set.
	 */
	private TextView mSlideTitle;
	/**
	 * Inflated once and reused for position 0, ignoring any convertView passed in for it.
	 */
	private View newsHeadView;
	private BitmapManager bmpManager;
	private Bitmap smallBitmap;
	private Bitmap bigBitmap;
	private RelativeLayout slideLayout;

	static class ListItemView { // 自定义控件集合
		public TextView titleTxt;
		public ImageView newsImage;
		public TextView pubTime;
		public TextView readTimes;
		public TextView contentTxt;
	}

	public ListViewNewsAdapter(Context context, List<News> heads,
			List<News> data, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.headItems = heads;
		this.listItems = data;
		this.newsHeadView = listContainer.inflate(
				R.layout.news_listitem_header, null);
		this.bmpManager = new BitmapManager();

		smallBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.default_pic);
		bigBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.default_pic_big);
	}

	@Override
	public int getCount() {
		// The extra row is the header, so an empty list still yields a count of 1.
		return listItems.size() + 1;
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

		if (position == 0) {
			// 添加滚动图片
			convertView = newsHeadView;
			slideLayout = (RelativeLayout) newsHeadView
					.findViewById(R.id.slide_layout);
			RelativeLayout titleLayout = (RelativeLayout) newsHeadView
					.findViewById(R.id.slide_title_lay);
			mSlideTitle = (TextView) newsHeadView
					.findViewById(R.id.tvSlideTitle);
			// headItems is read on every header bind, so changes to that list appear when position
			// 0 is bound again.
			Banner banner = (Banner) newsHeadView.findViewById(R.id.slide_pages);
			int length = headItems.size();
			// With no head items, both the banner and its title bar are hidden and the header
			// shows only what remains of its layout.
			if (length == 0) {
				banner.setVisibility(View.GONE);
				titleLayout.setVisibility(View.GONE);
			} else {
				banner.setVisibility(View.VISIBLE);
				titleLayout.setVisibility(View.VISIBLE);
				banner.setImageLoader(new GlideImageLoader());
				banner.setIndicatorGravity(BannerConfig.RIGHT);// 设置指示器位置（当banner模式中有指示器时）
				banner.setOnPageChangeListener(new ImagePageChangeListener());
				banner.setOnBannerListener(new OnBannerListener() {
					@Override
					public void OnBannerClick(int position) {
						// The banner's click position indexes headItems directly.
						UIHelper.showNewsDetail(context,
								headItems.get(position));
					}
				});
				// The News objects themselves become the banner's image paths, which is why
				// GlideImageLoader expects a News.
				banner.setImages(headItems);
				banner.start();
				// headItems is non-empty in this branch, so this always shows the first item's
				// title.
				mSlideTitle.setText(headItems.size() > 0 ? headItems.get(0)
						.getTitle() : "");
			}
		} else {
			// 自定义视图
			ListItemView listItemView = null;
			// The header view is never tagged, so if it comes back as a convertView the instanceof
			// check fails and a fresh row is inflated instead.
			if (convertView != null
					&& convertView.getTag() instanceof ListItemView) {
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

			// Shifted by one because position 0 belongs to the header; position 1 shows
			// listItems.get(0).
			News news = listItems.get(position - 1);

			// 设置文字和图片
			listItemView.titleTxt.setText(news.getTitle());
			listItemView.titleTxt.setTag(news);
			listItemView.contentTxt.setText(news.getContent());
			listItemView.pubTime.setText(news.getPubTime());
			if (news.getReadCount() > 0) {
				listItemView.readTimes.setText(news.getReadCount() + "阅读");
			} else {
				listItemView.readTimes.setText("");
			}
			// The small bitmap is set as the default on every bind before the thumbnail is chosen
			// or loaded.
			bmpManager.setDefaultBmp(smallBitmap);
			if (StringUtils.isEmpty(news.getPicUrl())) {
				listItemView.newsImage.setImageBitmap(bmpManager
						.getDefaultBmp());
			} else {
				bmpManager.loadBitmap(news.getPicUrl(), listItemView.newsImage);
			}
		}
		return convertView;
	}

	private class ImagePageChangeListener implements
			ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int index) {
			// Keeps the header title on the slide the banner reports as selected.
			mSlideTitle.setText(headItems.get(index).getTitle());
		}
	}

	/**
	 * Builds an 8dp-square indicator dot, using the focused drawable only for index 0.
	 */
	public ImageView getCircleImageLayout(int index) {
		ImageView mImageView = new ImageView(context);
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtil.dip2px(context,
				8), DisplayUtil.dip2px(context, 8)));
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		if (index == 0)
			mImageView.setBackgroundResource(R.drawable.page_indicator_focused);
		else
			mImageView.setBackgroundResource(R.drawable.page_indicator);

		return mImageView;
	}

	/**
	 * Wraps the given view in a new LinearLayout with weight 1 at the given size and 2px of
	 * horizontal padding.
	 */
	public View getLinearLayout(View view, int width, int height) {
		// 1.定义LinearLayout布局对象,
		LinearLayout linerLayout = new LinearLayout(context);
		// 2.定义布局参数
		LinearLayout.LayoutParams linerLayoutParames = new LinearLayout.LayoutParams(
				width, height, 1.0f);
		linerLayout.setPadding(2, 0, 2, 0);
		// LinearLayout添加view,并设置布局参数
		linerLayout.addView(view, linerLayoutParames);
		return linerLayout;
	}

	class GlideImageLoader extends ImageLoader {
		@Override
		public void displayImage(Context context, Object path,
				ImageView imageView) {
			// Only News paths are loaded, resolving their picture URL through URLs.absolute; any
			// other path leaves the ImageView unchanged.
			if (path instanceof News) {
				News news = (News) path;
				Glide.with(context).load(URLs.absolute(news.getPicUrl())).into(imageView);
			}
		}

		@Override
		public ImageView createImageView(Context context) {
			return new ImageView(context);
		}
	}
}
