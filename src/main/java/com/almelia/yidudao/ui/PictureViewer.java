/*
 * Pages through the bitmaps in BitmapContainer.bmpLst, starting at the "position" extra, with a
 * title such as "2/5". Delete removes the current index from both bmpLst and selectPicPathLst, so
 * those two lists must stay aligned by index. It also adjusts currBitmapCnt, and it closes the
 * screen once no bitmap is left.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.common.BitmapContainer;
import com.almelia.yidudao.common.UIHelper;

/**
 * 已选图片的大图浏览，从extra "position"那张开始；“删除”把当前那张从BitmapContainer的
 * 路径和图片两个列表中同一位置移除，调用者在onRestart里按列表重新显示。
 */
public class PictureViewer extends BaseActivity {

    private ViewPager pager;
    private TextView titleTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_viewer);
        findViewById(R.id.picture_viewer_back).setOnClickListener(UIHelper.finish(this));
        titleTxt = (TextView) findViewById(R.id.picture_viewer_title);
        pager = (ViewPager) findViewById(R.id.picture_viewer_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count is read live from the shared list, so a removal shrinks the pager
                // after notifyDataSetChanged.
                return BitmapContainer.bmpLst.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new ImageView is made for each page and is dropped again in destroyItem.
                ImageView image = new ImageView(PictureViewer.this);
                image.setImageBitmap(BitmapContainer.bmpLst.get(position));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // 删除后让所有页重建
                return POSITION_NONE;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
        showTitle();
        findViewById(R.id.picture_viewer_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index i is removed from both lists together to keep them aligned.
                int i = pager.getCurrentItem();
                BitmapContainer.bmpLst.remove(i);
                BitmapContainer.selectPicPathLst.remove(i);
                // Example: with 3 bitmaps and currBitmapCnt 3, deleting index 1 leaves
                // currBitmapCnt at 2. With currBitmapCnt 1, deleting index 2 leaves it unchanged.
                if (BitmapContainer.currBitmapCnt > i) {
                    BitmapContainer.currBitmapCnt--;
                }
                // Closes the screen when the list is empty, so the pager is never shown with no
                // pages.
                if (BitmapContainer.bmpLst.isEmpty()) {
                    finish();
                    return;
                }
                // Every page is rebuilt, so the page at the old index now shows the image that
                // followed the deleted one.
                pager.getAdapter().notifyDataSetChanged();
                showTitle();
            }
        });
    }

    private void showTitle() {
        // The position shown is 1-based and the total is the live list size.
        titleTxt.setText((pager.getCurrentItem() + 1) + "/" + BitmapContainer.bmpLst.size());
    }
}
