// Stand-in for the youth banner library's Banner view: one page per image, made and filled by the
// given ImageLoader, a row of dots marking the shown page, a move to the next page every few
// seconds once started (told to the page-change listener), and OnBannerClick(position) on a tap.
package com.youth.banner;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Banner extends FrameLayout {

    private static final int DELAY_MS = 3000;

    private final LinearLayout indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ImageView> pages = new ArrayList<ImageView>();
    private List<?> images = Collections.emptyList();
    private ImageLoader imageLoader;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnBannerListener bannerListener;
    private int current;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            showPage((current + 1) % pages.size());
            // onPageSelected fires only for timed moves: start() shows page 0 without telling the
            // listener. onPageScrolled and onPageScrollStateChanged never come, unlike a
            // ViewPager-backed banner.
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(current);
            }
            handler.postDelayed(this, DELAY_MS);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicator = new LinearLayout(context);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setIndicatorGravity(int gravity) {
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();
        params.gravity = gravity | Gravity.BOTTOM;
        indicator.setLayoutParams(params);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setOnBannerListener(OnBannerListener listener) {
        this.bannerListener = listener;
    }

    public void setImages(List<?> images) {
        this.images = images;
    }

    /** (Re)builds the pages from the images and shows the first one. */
    public void start() {
        handler.removeCallbacks(advance);
        for (View page : pages) {
            removeView(page);
        }
        pages.clear();
        indicator.removeAllViews();
        int dot = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < images.size(); i++) {
            ImageView page = imageLoader.createImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLoader.displayImage(getContext(), images.get(i), page);
            final int position = i;
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerListener != null) {
                        bannerListener.OnBannerClick(position);
                    }
                }
            });
            addView(page, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pages.add(page);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            View mark = new View(getContext());
            mark.setBackground(shape);
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dot, dot);
            markParams.setMargins(dot / 2, dot, dot / 2, dot);
            indicator.addView(mark, markParams);
        }
        showPage(0);
        scheduleAdvance();
    }

    /**
     * Pages are switched by visibility, with no ViewPager underneath. So, unlike the youth banner
     * library, the user cannot swipe between them, and only the timer changes the page.
     */
    private void showPage(int index) {
        current = index;
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == index ? VISIBLE : GONE);
            ((GradientDrawable) indicator.getChildAt(i).getBackground())
                    .setColor(i == index ? 0xFFFFFFFF : 0x80FFFFFF);
        }
    }

    private void scheduleAdvance() {
        handler.removeCallbacks(advance);
        if (pages.size() > 1) {
            handler.postDelayed(advance, DELAY_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAdvance();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }
}
