/*
 * Draws solid anti-aliased circle bitmaps, and re-encodes an image file as a JPEG that fits a byte
 * limit by stepping the quality down until it does.
 */
package com.almelia.yidudao.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：纯色圆形图、压缩图片
 */
public class ImageUtils {

    /**
     * 直径为2倍半径、填充指定颜色的圆形图（半径至少为1）
     */
    public static Bitmap getCircleBitmap(int radius, int color) {
        // A radius of 0 or less becomes 1, so the bitmap is at least 2x2 pixels.
        int r = Math.max(radius, 1);
        Bitmap bitmap = Bitmap.createBitmap(2 * r, 2 * r, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(r, r, r, paint);
        return bitmap;
    }

    /**
     * 把srcPath的图片缩小并压缩为JPEG写到destPath，大小不超过maxBytes
     */
    public static void createCompressImage(Context context, String srcPath, String destPath,
            long maxBytes) throws IOException {
        Bitmap bitmap = BitmapManager.revitionImageSize(srcPath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality steps through 90, 80 and so on down to 10. If the image is still over maxBytes
        // at 10, the loop stops and that version is written anyway.
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File dest = new File(destPath);
        File dir = dest.getParentFile();
        // Missing parent directories are created first so FileOutputStream can open the file.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(dest);
        try {
            out.writeTo(fos);
        } finally {
            fos.close();
        }
    }
}
