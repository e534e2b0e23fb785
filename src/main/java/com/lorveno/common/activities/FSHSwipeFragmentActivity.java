package com.lorveno.common.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A horizontal fling anywhere on the screen calls next() (right to left) or previous() (left to
 * right). It is detected in dispatchTouchEvent, so it works over any layout; the touch still
 * reaches the views.
 */
public class FSHSwipeFragmentActivity extends FragmentActivity {

	private static final int SWIPE_MIN_DISTANCE_DP = 80;
	private static final int SWIPE_MIN_VELOCITY_DP = 200;

	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final float density = getResources().getDisplayMetrics().density;
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// Mostly horizontal, far and fast enough.
				if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_MIN_DISTANCE_DP * density
						&& Math.abs(velocityX) > SWIPE_MIN_VELOCITY_DP * density) {
					if (dx < 0) {
						next();
					} else {
						previous();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Shows the previous item; subclasses override.
	 */
	protected void previous() {
	}

	/**
	 * Shows the next item; subclasses override.
	 */
	protected void next() {
	}
}
