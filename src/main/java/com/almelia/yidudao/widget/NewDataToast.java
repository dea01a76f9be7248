/*
 * makeText builds a short toast whose view is a padded white-on-green TextView, placed near the
 * top and centred. show beeps first when isSound is set. All instances share one ToneGenerator,
 * created on the first sounded show.
 */
package com.almelia.yidudao.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 新数据提示: a toast near the top telling how many new items a refresh brought, with a short
 * beep when the user has the app sound on.
 */
public class NewDataToast extends Toast {

    private static ToneGenerator toneGenerator;
    private boolean isSound;

    public NewDataToast(Context context, boolean isSound) {
        super(context);
        this.isSound = isSound;
    }

    public static NewDataToast makeText(Context context, CharSequence text, boolean isSound) {
        NewDataToast result = new NewDataToast(context, isSound);
        // 8dp is the base unit: horizontal padding is 16dp, vertical padding 8dp, and the top
        // offset 64dp.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(Color.parseColor("#cc60b93d"));
        tv.setPadding(padding * 2, padding, padding * 2, padding);
        result.setView(tv);
        result.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, padding * 8);
        result.setDuration(Toast.LENGTH_SHORT);
        return result;
    }

    @Override
    public void show() {
        if (isSound) {
            // Locking on the class means two shows at once still create only one generator.
            synchronized (NewDataToast.class) {
                if (toneGenerator == null) {
                    // Notification stream, volume 80 on ToneGenerator's 0–100 scale.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                }
            }
            // A beep of 150 ms that does not hold up showing the toast.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        super.show();
    }
}
