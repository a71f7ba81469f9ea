/*
 * Touch listener that sends a view's events through a GestureDetectorCompat backed by an inner
 * gesture listener. A fling's start and end points become an angle in degrees, the angle becomes
 * one of four Directions, and the abstract onSwipe receives it with the touched view; onDown is
 * forwarded to the abstract onDown. On each ACTION_DOWN the parent is told not to intercept, so
 * the gesture stays with this view.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.GestureDetectorCompat;

public abstract class OnSwipeListener implements View.OnTouchListener
{
	private GestureDetectorCompat gestureDetector;
	/**
	 * The anonymous listener forwards both callbacks to the outer abstract methods, replacing the
	 * inner default onDown that returns true.
	 */
	private OnSwipeGestureListener mSwipeGestureListener = new OnSwipeGestureListener() {
		
		@Override
		public boolean onSwipe(View view, Direction direction)
		{
			return OnSwipeListener.this.onSwipe(view, direction);
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return OnSwipeListener.this.onDown(e);
		}
	};
	
	public OnSwipeListener(Context ctx) {
		gestureDetector = new GestureDetectorCompat(ctx, mSwipeGestureListener);
	}
	
	public boolean onTouch(final View view, final MotionEvent event) {
		final ViewParent parent = view.getParent();
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		// The owner is reset on every event, so one listener attached to several views reports the
		// view actually touched.
		mSwipeGestureListener.setOwner(view);
		return gestureDetector.onTouchEvent(event);
	}
	
	public abstract boolean onSwipe(View view, OnSwipeGestureListener.Direction direction);
	
	public abstract boolean onDown(MotionEvent e);
	
	public abstract static class OnSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		private View mViewOwner;
		public void setOwner(View view)
		{
			mViewOwner = view;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Direction direction = getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY());
			return onSwipe(mViewOwner, direction);
		}
		
		public abstract boolean onSwipe(View view, Direction direction);
		
		public Direction getDirection(float x1, float y1, float x2, float y2) {
			double angle = getAngle(x1, y1, x2, y2);
			return Direction.fromAngle(angle);
		}

		public double getAngle(float x1, float y1, float x2, float y2) {

			// Y is inverted because screen y grows downward; adding π and then 180 degrees moves
			// the result into 0–360. An upward fling (y1−y2 > 0, equal x) gives atan2 = 90°, 90 +
			// 360 = 450, mod 360 = 90, which is up.
			double rad = Math.atan2(y1-y2,x2-x1) + Math.PI;
			return (rad*180/Math.PI + 180)%360;
		}
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Consume the down event so the rest of the gesture is tracked
			return true;
		}


		public enum Direction {
			up,
			down,
			left,
			right;
			
			/**
			* Returns a direction given an angle.
			* Directions are defined as follows:
			* 
			* Up: [45, 135)
			* Right: [0, 45) and [315, 360)
			* Down: [225, 315)
			* Left: any other angle
			* 
			* @param angle an angle in degrees, from 0 to 360
			* @return the direction of an angle
			*/
			public static Direction fromAngle(double angle) {
				// Boundaries are half-open: 45 is up, 135 falls to left, 315 is right.
				if(inRange(angle, 45, 135)) {
					return Direction.up;
				}
				else if(inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
					return Direction.right;
				}
				else if(inRange(angle, 225, 315)) {
					return Direction.down;
				}
				else {
					// Covers 135 up to 225, and any value outside 0–360.
					return Direction.left;
				}
			}

			/**
			 * Includes the start and excludes the end, so adjacent ranges never overlap.
			 */
			private static boolean inRange(double angle, float init, float end) {
				return (angle >= init) && (angle < end);
			}
	    }
	}
}
