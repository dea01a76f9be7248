/*
 * Shows a four-page swipeable guide of full-screen images with one dot per page, and shows a start
 * button only while the last page is selected. onCreate builds the page views, the adapter and the
 * dots. From then on the page-change listener keeps the focused dot and the button's visibility in
 * step with the pager's index. The page list, dot array and button are fields read by both inner
 * classes, so they must be filled before the pager is given its adapter and listener.
 */
package com.almelia.yidudao.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almelia.yidudao.R;
import com.almelia.yidudao.common.UIHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class WelcomePageView extends Activity {
	private ViewPager viewPager;
	private ArrayList<View> pageViewLists;
	private ViewGroup dotGroup;
	private ImageView[] imageViews;
	private Button begin_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View startView = View.inflate(this, R.layout.start, null);
		setContentView(startView);

		pageViewLists = new ArrayList<View>();

		pageViewLists.add(getPageView(R.drawable.guide1));
		pageViewLists.add(getPageView(R.drawable.guide2));
		pageViewLists.add(getPageView(R.drawable.guide3));
		pageViewLists.add(getPageView(R.drawable.guide4));

		begin_btn = (Button) findViewById(R.id.begin_start_btn);
		begin_btn.setOnClickListener(UIHelper.finish(this));
		// Starts hidden because the pager opens on page 0; onPageSelected shows it for index 3 of
		// 4.
		begin_btn.setVisibility(View.INVISIBLE);

		viewPager = (ViewPager) findViewById(R.id.guidePages);
		WelcomePageAdapter adapter = new WelcomePageAdapter();
		viewPager.setAdapter(adapter);
		dotGroup = (ViewGroup) startView.findViewById(R.id.viewGroup);
		// One dot per page, so dot indexes match pager positions.
		imageViews = new ImageView[pageViewLists.size()];
		for (int i = 0; i < pageViewLists.size(); i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(20, 0, 20, 0);
			imageView.setLayoutParams(param);
			imageViews[i] = imageView;

			// Page 0 is shown first, so its dot starts focused.
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.page_start_indicator_focused);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.page_start_indicator);
			}
			dotGroup.addView(imageViews[i]);
		}

		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		viewPager.setVisibility(View.VISIBLE);
	}

	/**
	 * Wraps the image in a LinearLayout sized fill-parent with weight 1, so each page fills the
	 * pager. The adapter adds and removes the wrapper, not the ImageView.
	 */
	public View getPageView(int resId) {
		LinearLayout imageLinerLayout = new LinearLayout(this);
		LinearLayout.LayoutParams imageLinerLayoutParames = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);

		ImageView iv = new ImageView(this);
		iv.setImageResource(resId);
		imageLinerLayout.addView(iv, imageLinerLayoutParames);

		return imageLinerLayout;
	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[index].setBackgroundResource(R.drawable.page_start_indicator_focused);
				if (index != i) {
					imageViews[i].setBackgroundResource(R.drawable.page_start_indicator);
				}
			}

			// With four pages, the button shows only at index 3 and hides again when the user
			// swipes back.
			if (index == imageViews.length - 1) {
				begin_btn.setVisibility(View.VISIBLE);
			} else {
				begin_btn.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Serves the prebuilt views in pageViewLists. instantiateItem adds the view at a position and
	 * returns that same view as its key, so isViewFromObject can compare by identity.
	 */
	class WelcomePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViewLists.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Only detaches the view from the pager; it stays in the list and is added again when its
		 * page comes back.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViewLists.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViewLists.get(arg1));
			return pageViewLists.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

	/**
	 * Reports the resume to MobclickAgent and asks it to refresh its online configuration; onPause
	 * reports the matching pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.updateOnlineConfig(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
