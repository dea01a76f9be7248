/*
 * Detects an upward swipe made with three fingers and reports it to the listener. onTouchEvent
 * counts fingers in mode and records all three start points when the third finger lands. It keeps
 * the latest velocity from move events. When a finger lifts while three are down, it compares the
 * current positions with the start points. The caller must pass in every touch event in order,
 * starting with ACTION_DOWN, because the finger count and the velocity tracker build up across
 * calls.
 */
package com.almelia.yidudao.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class MultiGestureMonitor {
	private final int SUPPORT_FINGER_COUNTS = 3;
	private final int HORIZONTAL_SLIDE_OFFSET_DISTANCEY = 300;
	private final int HORIZONTAL_SLIDE_OFFSET_DISTANCEX = 160;
	private final int VERTICAL_SLIDE_OFFSET_DISTANCEY = 400;
	private final int VERTICAL_SLIDE_OFFSET_DISTANCEX = 80;
	private final float BASEVELOCOTY = 45;
	private Context mContext;
	private OnScrollCompletedListener listener;
	/**
	 * Number of fingers down: raised on each pointer down, lowered on each pointer up, and reset
	 * to 0 on up or cancel.
	 */
	private int mode;
	private float mOldx0, mOldy0;
	private float mOldx1, mOldy1;
	private float mOldx2, mOldy2;
	private VelocityTracker mVelocityTracker;
	private float mVelocityX0, mVelocityY0;

	public MultiGestureMonitor(Context context, OnScrollCompletedListener listener) {
		this.mContext = context;
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		int action = event.getAction();
		float newx0, newy0;
		float newx1, newy1;
		float newx2, newy2;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			} else {
				mVelocityTracker.clear();
			}
			mVelocityTracker.addMovement(event);
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Start points are taken only as the third finger lands; a fourth finger makes mode 4
			// and records nothing new.
			mode += 1;
			if (mode == SUPPORT_FINGER_COUNTS) {
				try {
					mOldx0 = event.getX(0);
					mOldy0 = event.getY(0);

					mOldx1 = event.getX(1);
					mOldy1 = event.getY(1);

					mOldx2 = event.getX(2);
					mOldy2 = event.getY(2);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mode == SUPPORT_FINGER_COUNTS) {
				try {
					newx0 = event.getX(0);
					newy0 = event.getY(0);

					newx1 = event.getX(1);
					newy1 = event.getY(1);

					newx2 = event.getX(2);
					newy2 = event.getY(2);
					// Y grows downward, so each finger must have risen more than 400 pixels: a
					// finger that starts at y=900 and lifts at y=450 rose 450 and passes. The last
					// vertical speed from move events must also exceed 45 pixels per second in
					// either direction.
					if (mOldy0 - newy0 > VERTICAL_SLIDE_OFFSET_DISTANCEY &&
							mOldy1 - newy1 > VERTICAL_SLIDE_OFFSET_DISTANCEY &&
							mOldy2 - newy2 > VERTICAL_SLIDE_OFFSET_DISTANCEY &&
							Math.abs(mVelocityY0) > BASEVELOCOTY) {
						if (listener != null) {
							listener.onScrollCompleted();
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			mode -= 1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
				// Units of 1000 give velocities in pixels per second.
				mVelocityTracker.computeCurrentVelocity(1000);
				mVelocityX0 = mVelocityTracker.getXVelocity();
				mVelocityY0 = mVelocityTracker.getYVelocity();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = 0;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			resetToInitValue();
			break;
		}
		// Always false, so the caller goes on handling the event itself.
		return consumed;
	}

	private void resetToInitValue() {
		mOldx0 = 0;
		mOldy0 = 0;
		mOldx1 = 0;
		mOldy1 = 0;
		mOldx2 = 0;
		mOldy2 = 0;
	}

	public interface OnScrollCompletedListener {
		void onScrollCompleted();
	}

}
