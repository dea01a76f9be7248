/*
 * Builds plain AlertDialog builders, optionally with cancellation set, and turns on padding
 * cropping for an ImageView.
 */
package com.almelia.yidudao.common;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;

/**
 * 不同系统版本的方法兼容
 */
public class MethodsCompat {

    public static AlertDialog.Builder getInfoAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * @param cancelable 能否用返回键取消
     */
    public static AlertDialog.Builder getInfoAlertDialogBuilder(Context context, boolean cancelable) {
        // Passing false keeps the dialog open until one of its buttons dismisses it.
        return getInfoAlertDialogBuilder(context).setCancelable(cancelable);
    }

    public static void setCompatCropToPadding(ImageView imageView) {
        imageView.setCropToPadding(true);
    }
}
