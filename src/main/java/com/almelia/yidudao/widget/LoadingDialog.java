/*
 * Builds a loading dialog in code: a vertical, centered LinearLayout with 16dp padding and a
 * translucent black background, holding a spinner above white message text. The window is centered
 * and cannot be cancelled.
 */
package com.almelia.yidudao.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.R;

/**
 * Centered loading dialog: a spinner and a message over the dimmed screen. Back and outside
 * touches cannot close it, so the caller must dismiss it.
 */
public class LoadingDialog extends Dialog {
    private TextView _loadtext;

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
        // 16dp in pixels for this screen; at density 2 that is 32 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.parseColor("#cc000000"));
        layout.addView(new ProgressBar(context));
        _loadtext = new TextView(context);
        _loadtext.setTextColor(Color.WHITE);
        // Leaves half the padding as a gap between the spinner and the text.
        _loadtext.setPadding(0, padding / 2, 0, 0);
        layout.addView(_loadtext);
        setContentView(layout);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        // Back and outside touches do not dismiss it, so the caller must call dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * The message can be changed while the dialog is showing.
     */
    public void setLoadText(String content) {
        _loadtext.setText(content);
    }
}
