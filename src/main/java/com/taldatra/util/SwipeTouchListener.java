package com.taldatra.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 *  
 * Base class for determining user swipes on the screen.  Set it as a view's
 * onTouchListener to receive swipe events.
 *
 */
public class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;
	private float density;

	@SuppressWarnings("deprecation")
	public SwipeTouchListener(Activity context) {
		gestureDetector = new GestureDetector(context, new FlingListener());
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {}
	public void onSwipeLeft() {}
	public void onSwipeUp() {}
	public void onSwipeDown() {}

	private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
		private float minFlingVelocity = 300;

		/**
		 * e1 is event on touch down, and e2 is the event from finger swipe.
		 * 
		 * This function gets the swipe direction and delta of x,y position 
		 * finally it raises one of the virtual method based on swipe direction.
		 * 
		 * Horizontal swipes need a velocity above minFlingVelocity * density,
		 * vertical swipes a velocity above minFlingVelocity.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				float scaledMinVelocity = minFlingVelocity * density;
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > 75 && Math.abs(velocityX) > scaledMinVelocity) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > 75 && Math.abs(velocityY) > minFlingVelocity) {
						if (diffY > 0) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			return result;
		}
	}
}
