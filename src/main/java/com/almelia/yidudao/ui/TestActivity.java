/*
 * Test screen that passes every touch to a MultiGestureMonitor before normal dispatch. When the
 * monitor reports a completed scroll, it opens the environment switcher.
 */
package com.almelia.yidudao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.almelia.yidudao.R;
import com.almelia.yidudao.widget.MultiGestureMonitor;

public class TestActivity extends Activity implements MultiGestureMonitor.OnScrollCompletedListener{


    private MultiGestureMonitor multiGestureMonitor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_layout);

        multiGestureMonitor = new MultiGestureMonitor(this,this);
    }


    @Override
    public void onScrollCompleted() {
        Intent intent = new Intent(this,SwitchEnvironmentActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        multiGestureMonitor.onTouchEvent(event);
        // The monitor only watches events; touch handling still follows the default dispatch
        // result.
        return super.dispatchTouchEvent(event);
    }
}
