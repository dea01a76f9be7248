package com.almelia.yidudao.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CallBackRelativeLayout extends RelativeLayout {
	private Handler childViewHandler;

	public CallBackRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CallBackRelativeLayout(Context context) {
		super(context);
	}

	/**
	 * Every ACTION_DOWN is posted to the handler as what=1 with a copy of the event in obj, since
	 * the framework recycles the event after dispatch. Interception is then left to RelativeLayout,
	 * so children still receive the touch.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && childViewHandler != null) {
			Message msg = childViewHandler.obtainMessage();
			msg.what = 1;
			msg.obj = MotionEvent.obtain(event);
			childViewHandler.sendMessage(msg);
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Passing null stops the reporting.
	 */
	public void setChildViewHandler(Handler childHandler) {
		childViewHandler = childHandler;
	}
}
