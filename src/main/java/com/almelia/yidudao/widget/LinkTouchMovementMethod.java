/*
 * Tracks one pressed span through a touch gesture. ACTION_DOWN finds the NoLineClickSpan under the
 * finger, marks it pressed and selects its text. Moving off it clears the press for the rest of
 * the gesture. Up or cancel clears the press, and only a span still pressed is handed to
 * LinkMovementMethod, which clicks it. Every event is consumed.
 */
package com.almelia.yidudao.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that shows a NoLineClickSpan pressed while the finger is on it; releasing on
 * it clicks it.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

    private NoLineClickSpan pressedSpan;

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = getPressedSpan(textView, spannable, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan),
                        spannable.getSpanEnd(pressedSpan));
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            NoLineClickSpan touchedSpan = getPressedSpan(textView, spannable, event);
            // Moving onto a different span does not press it; the press comes back only with a new
            // ACTION_DOWN.
            if (pressedSpan != null && touchedSpan != pressedSpan) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
                Selection.removeSelection(spannable);
            }
        } else {
            if (pressedSpan != null) {
                pressedSpan.setPressed(false);
                // LinkMovementMethod clicks the span under the finger on ACTION_UP.
                super.onTouchEvent(textView, spannable, event);
            }
            pressedSpan = null;
            Selection.removeSelection(spannable);
        }
        return true;
    }

    private NoLineClickSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return null;
        }
        // Turns view coordinates into layout coordinates. For example, a touch at x 50 with left
        // padding 10 and no scroll gives 40.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        NoLineClickSpan[] spans = spannable.getSpans(off, off, NoLineClickSpan.class);
        // If spans overlap at that offset, the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
