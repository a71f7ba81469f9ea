/*
 * Wraps DrawerLayout so its touch handling can be switched off with enableSwipe, which affects
 * both interception and direct touch events.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class MyDrawerLayout extends DrawerLayout
{
	boolean mIsSwipeEnabled = true;

	public MyDrawerLayout(Context context)
	{
		super(context);
	}

	public MyDrawerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyDrawerLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void enableSwipe(boolean enabled)
	{
		mIsSwipeEnabled = enabled;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning false without calling super lets child views keep the gesture, and the drawer
		// cannot be dragged by swipe.
		if(!mIsSwipeEnabled) return false;
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(!mIsSwipeEnabled) return false;
		return super.onTouchEvent(ev);
	}
}
