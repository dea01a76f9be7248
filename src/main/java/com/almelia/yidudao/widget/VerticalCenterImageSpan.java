/*
 * Draws an image span centred on the text's vertical middle rather than on the baseline. getSize
 * stretches the line's font metrics evenly around the text's centre so the picture fits, and draw
 * shifts the canvas so the drawable sits halfway between the line's top and bottom.
 */
package com.almelia.yidudao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan drawn vertically centred on its text line instead of on the baseline.
 */
public class VerticalCenterImageSpan extends ImageSpan {

    public VerticalCenterImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            // Grow the line to the picture's height, spread evenly around the text's centre.
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int fontHeight = pfm.descent - pfm.ascent;
            // The centre is measured from the baseline, where ascent is negative. For example,
            // ascent -30 and descent 10 give a height of 40 and a centre of -30 + 20 = -10.
            int center = pfm.ascent + fontHeight / 2;
            fm.ascent = center - rect.height() / 2;
            fm.top = fm.ascent;
            fm.descent = center + rect.height() / 2;
            fm.bottom = fm.descent;
        }
        // The advance is the drawable's right bound, which equals its width when its bounds start
        // at 0.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        // Example: a line from top 0 to bottom 60 with a 40-pixel-high picture gives transY = 0 +
        // (60 - 40) / 2 = 10.
        int transY = top + (bottom - top - d.getBounds().height()) / 2;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
