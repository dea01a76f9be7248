package com.almelia.yidudao.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable text with no underline, in its own normal and pressed colours. LinkTouchMovementMethod
 * sets the pressed state while the finger is on it; a click hands value to the listener.
 */
public class NoLineClickSpan extends ClickableSpan {

    private Object value;
    private int normalTextColor;
    private int pressedTextColor;
    private int pressedBackgroundColor;
    private boolean isPressed;
    private SpanTextClickListener spanTextClickListener;

    public interface SpanTextClickListener {
        void onSpanTextClick(View widget, Object value);
    }

    public NoLineClickSpan(Object value, int normalTextColor, int pressedTextColor, int pressedBackgroundColor) {
        this.value = value;
        this.normalTextColor = normalTextColor;
        this.pressedTextColor = pressedTextColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    public void setOnSpanTextClickListener(SpanTextClickListener listener) {
        this.spanTextClickListener = listener;
    }

    void setPressed(boolean isPressed) {
        this.isPressed = isPressed;
    }

    @Override
    public void onClick(View widget) {
        if (spanTextClickListener != null) {
            spanTextClickListener.onSpanTextClick(widget, value);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(isPressed ? pressedTextColor : normalTextColor);
        ds.bgColor = isPressed ? pressedBackgroundColor : 0;
        ds.setUnderlineText(false);
    }
}
