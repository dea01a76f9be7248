/*
 * Loads network images into ImageViews through the GlideApp entry point, always as a Bitmap with
 * the caller's placeholder and error drawables. display handles an empty or null URL itself and
 * otherwise hands off to loadImage, which center-crops the image. displayCircle builds the same
 * request and then applies a CircleTransform through a separate RequestOptions.
 */
package com.almelia.yidudao.common.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

/**
 * 基于Glide加载图片类
 */
public class GlideImageLoader {

    public static void display(Context context, ImageView imageView, String url, int placeholder, int error) {
        if (TextUtils.isEmpty(url)) {
            // Clearing first cancels any earlier Glide request bound to this view, so a late
            // result cannot overwrite the placeholder set on the next line.
            GlideApp.with(context).clear(imageView);
            imageView.setImageResource(placeholder);
        } else {
            loadImage(context, url, imageView, placeholder, error);
        }
    }

    private static void loadImage(Context context, String url, ImageView imageView, int placeholder, int error) {
        // The placeholder shows while loading, fallback covers a null model, and error covers a
        // failed load.
        RequestBuilder<Bitmap> bitmapRequestBuilder = GlideApp.with(context)
                .asBitmap()
                .load(url)
                .centerCrop()
                .error(error)
                .placeholder(placeholder)
                .fallback(placeholder);
        bitmapRequestBuilder.into(imageView);
    }

    public static void displayCircle(Context context, String url, ImageView imageView, int placeholder, int error) {
        RequestBuilder<Bitmap> bitmapRequestBuilder = GlideApp.with(context)
                .asBitmap()
                .load(url)
                .error(error)
                .centerCrop()
                .placeholder(placeholder)
                .fallback(placeholder);
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.transform(new CircleTransform(context));
        bitmapRequestBuilder.apply(requestOptions).into(imageView);
    }

}
