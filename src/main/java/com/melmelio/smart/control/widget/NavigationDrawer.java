/*
 * Records the system window insets it is given, passes them to an optional Callback, and after
 * normal drawing paints its own foreground drawable over the four inset strips. The drawable is
 * kept only in this class, so the foreground appears only in the inset areas.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NavigationDrawer extends FrameLayout
{
	public interface Callback
	{
		public void fitSystemWindows(Rect insets);
	}

	private Callback mCallback;
	private Rect mInsets;
	private Drawable mForeground;

	public NavigationDrawer(Context context)
	{
		super(context);
		init();
	}

	public NavigationDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public NavigationDrawer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	protected void init()
	{
		// Clears the will-not-draw flag so the overridden draw method runs even without a
		// background.
		setWillNotDraw(false);
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// A copy is kept so later changes to the caller's Rect do not change what draw paints.
		mInsets = new Rect(insets);
		if(mCallback != null) mCallback.fitSystemWindows(insets);
		// Returning true marks the insets as consumed.
		return true;
	}
	
	@Override
	public void setForeground(Drawable foreground)
	{
		// Not passed to super, so FrameLayout never paints it across the whole view.
		mForeground = foreground;
	}
	
	@Override
	public Drawable getForeground()
	{
		return mForeground;
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		if(mForeground != null && mInsets != null) {
			int width = getWidth();
			int height = getHeight();
			
			// For width 1080, height 1920, top 63 and bottom 126, the strips are rows 0–63 and
			// 1794–1920, and the side strips span rows 63–1794, so corners are painted once.
			mForeground.setBounds(0, 0, width, mInsets.top);
			mForeground.draw(canvas);
			
			mForeground.setBounds(0, height - mInsets.bottom, width, height);
			mForeground.draw(canvas);
			
			mForeground.setBounds(0, mInsets.top, mInsets.left, height - mInsets.bottom);
			mForeground.draw(canvas);
			
			mForeground.setBounds(width - mInsets.right, mInsets.top, width, height - mInsets.bottom);
			mForeground.draw(canvas);
		}
	}
	
	public void setCallback(Callback callback)
	{
		mCallback = callback;
	}
}
