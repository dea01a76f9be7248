/*
 * Shows a full-screen, swipeable gallery of pictures passed in the "images" intent extra, one zoom
 * fragment per image. It opens at the list's start position. A page listener keeps a
 * "current/total" title in step with the pager. If there are no images, a toast is shown and the
 * screen closes.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.adapter.PictureFragmentPagerAdapter;
import com.almelia.yidudao.bean.PictureUrlList;
import com.almelia.yidudao.common.UIHelper;

import java.util.ArrayList;

public class ScalePictureFragmentView extends FragmentActivity {

	// 视图页和标题栏标签
	private ViewPager mViewPager;
	private TextView mTitleTxt;

	// Fragment集合
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private PictureUrlList pUrlLst;
	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			mViewPager.setCurrentItem(position);
			// Converts the zero-based page to one-based, so position 0 of 5 images shows "1/5".
			mTitleTxt.setText(((position + 1) + "/" + pUrlLst.getListCount()));
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scale_picture_view);
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		mTitleTxt = (TextView) findViewById(R.id.picture_view_title);
		pUrlLst = (PictureUrlList) getIntent().getSerializableExtra("images");
		// Covers both a missing extra and an empty list, so initFragment always has at least one
		// image.
		if (pUrlLst == null || pUrlLst.getListCount() == 0) {
			UIHelper.ToastMessage(this, "没有可显示的图片");
			finish();
		} else {
			mTitleTxt.setText(((pUrlLst.getBeginPosition() + 1) + "/" + pUrlLst
					.getListCount()));
			initFragment();
		}
	}

	private void initFragment() {
		fragments.clear();
		// Each entry holds the thumbnail URL at index 0 and the full picture URL at index 1.
		for (String[] image : pUrlLst.getImages()) {
			Bundle data = new Bundle();
			data.putString("thumbnailUrl", image[0]);
			data.putString("picUrl", image[1]);
			ImageZoomFragment fragment = new ImageZoomFragment();
			fragment.setArguments(data);
			fragments.add(fragment);
		}

		PictureFragmentPagerAdapter mAdapetr = new PictureFragmentPagerAdapter(
				getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mAdapetr);
		// Jumps to the starting image before the listener is attached, so the title set in
		// onCreate already matches.
		mViewPager.setCurrentItem(pUrlLst.getBeginPosition());
		mViewPager.setOnPageChangeListener(pageListener);
	}

}
