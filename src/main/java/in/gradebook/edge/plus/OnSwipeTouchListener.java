/*
 * Turns a horizontal fling into onSwipeLeft or onSwipeRight, which subclasses override.
 */
package in.gradebook.edge.plus;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
	/**
	 * A fling must travel more than 100 px along x; exactly 100 is rejected because the check
	 * below uses <=, and the same applies to SWIPE_VELOCITY in px/s.
	 */
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;
	private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true for the down event makes onTouch report the gesture as consumed, so
			// the view keeps sending the move and up events that GestureDetector needs to detect a
			// fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float dx = e2.getX() - e1.getX();
			// A fling counts only if it is more horizontal than vertical and beats both limits;
			// for example dx = -300 with dy = 0 and a high speed calls onSwipeLeft.
			if (Math.abs(dx) <= Math.abs(e2.getY() - e1.getY()) || Math.abs(dx) <= SWIPE_DISTANCE
					|| Math.abs(velocityX) <= SWIPE_VELOCITY)
				return false;
			if (dx > 0)
				onSwipeRight();
			else
				onSwipeLeft();
			return true;
		}
	}
}
