/*
 * Provides a Glide transformation that circle-crops bitmaps to the requested size through
 * TransformationUtils.circleCrop. Its identity methods make every instance count as the same
 * transformation.
 */
package com.almelia.yidudao.common.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 圆形图片: crops the picture to a circle that fills the target size.
 */
public class CircleTransform extends BitmapTransformation {

    private static final String ID = "com.almelia.yidudao.common.imageloader.CircleTransform";
    /**
     * The class name's UTF-8 bytes feed the disk cache key, so results cached under this
     * transformation are found again later.
     */
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    public CircleTransform(Context context) {
        super();
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    public boolean equals(Object o) {
        // All instances are equal and share one hash code, which Glide's memory cache relies on to
        // reuse circle-cropped results.
        return o instanceof CircleTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
