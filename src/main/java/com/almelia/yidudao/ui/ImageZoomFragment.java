/*
 * Shows one picture for a pager: newInstance stores both addresses as fragment arguments, and
 * onCreateView loads the full picture while the thumbnail request fills the image until it
 * arrives, with both addresses made absolute by URLs.absolute. A pinch scales the image around the
 * fingers' focus, kept between 1x and 4x, and the touch listener passes every touch to the scale
 * detector.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.URLs;
import com.almelia.yidudao.common.imageloader.GlideApp;

/**
 * ScalePictureFragmentView的一页：先显示缩略图(thumbnailUrl)，再换成原图(picUrl)，双指缩放。
 */
public class ImageZoomFragment extends Fragment {

    /**
     * Arguments set here are kept by the fragment when it is recreated, unlike constructor fields.
     */
    public static ImageZoomFragment newInstance(String thumbnailUrl, String picUrl) {
        Bundle data = new Bundle();
        data.putString("thumbnailUrl", thumbnailUrl);
        data.putString("picUrl", picUrl);
        ImageZoomFragment fragment = new ImageZoomFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_zoom_fragment, container, false);
        final ImageView image = (ImageView) view.findViewById(R.id.image_zoom_image);
        Bundle args = getArguments();
        GlideApp.with(getActivity()).load(URLs.absolute(args.getString("picUrl")))
                .thumbnail(GlideApp.with(getActivity()).load(URLs.absolute(args.getString("thumbnailUrl"))))
                .into(image);
        final ScaleGestureDetector detector = new ScaleGestureDetector(getActivity(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // The new scale is clamped to 1..4; for example 3.5 times a factor of 1.5
                        // gives 5.25, which becomes 4, and 1.2 times 0.5 gives 0.6, which becomes
                        // 1.
                        float scale = Math.max(1f, Math.min(4f, image.getScaleX() * d.getScaleFactor()));
                        // The pivot follows the current focus on every step, so the zoom stays
                        // centred under the fingers.
                        image.setPivotX(d.getFocusX());
                        image.setPivotY(d.getFocusY());
                        image.setScaleX(scale);
                        image.setScaleY(scale);
                        return true;
                    }
                });
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // 放大后不让ViewPager翻页；原大小时照常翻页
                v.getParent().requestDisallowInterceptTouchEvent(image.getScaleX() > 1f);
                // Consuming every touch keeps the gesture coming to this view.
                return true;
            }
        });
        return view;
    }
}
