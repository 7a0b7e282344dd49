/*
 * Detects mostly vertical flings on a gesture detector and sends them to onSwipeUp or onSwipeDown,
 * which subclasses override. The distance and speed limits are scaled to the device's touch slop
 * and minimum fling velocity.
 */
package com.tellazo.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeListener extends GestureDetector.SimpleOnGestureListener {

	private final int swipeMinDistance;
	private final int swipeThresholdVelocity;
	private final ViewConfiguration vc;

	public SwipeListener(Context context) {
		vc = ViewConfiguration.get(context);
		swipeMinDistance = vc.getScaledTouchSlop();
		swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		if (e1 != null && e2 != null) {
			float xDistance = Math.abs(e1.getX() - e2.getX());
			float yDistance = Math.abs(e1.getY() - e2.getY());

			// The fling is rejected if it moves more sideways than up or down, or drifts sideways
			// more than 8 touch slops.
			if (xDistance > yDistance || xDistance > swipeMinDistance * 8) {
				return false;
			}
			// The Y start is above the Y end, so the finger moved up the screen, yet onSwipeDown
			// is called; with a slop of 8 px, the move must exceed 32 px.
			if (e1.getY() - e2.getY() > swipeMinDistance * 4 && Math.abs(velocityY) > swipeThresholdVelocity) {
				onSwipeDown();
			} else if (e2.getY() - e1.getY() > swipeMinDistance * 4 && Math.abs(velocityY) > swipeThresholdVelocity) {
				onSwipeUp();
			} else {
				return false;
			}
			result = true;
		}
		return result;
	}

	protected void onSwipeUp() {
		Log.d("On swipe up");
	}

	protected void onSwipeDown() {
		Log.d("On swipe down");
	}
}
