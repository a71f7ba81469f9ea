package com.melmelio.smart.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ListRefreshLayout extends SwipeRefreshLayout
{

	public ListRefreshLayout(Context context)
	{
		super(context);
	}

	public ListRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
     * Overridden to properly signal when a swipe-to-refresh is possible.
     *
     * @return true if the view with id {@code android.R.id.list} exists and can scroll up.
     */
    @Override
    public boolean canChildScrollUp() {
        // Only the descendant with id android.R.id.list is checked; -1 asks whether it can still
        // scroll toward its top. Without that view the default check is used.
        final View firstChild = findViewById(android.R.id.list);
        if (firstChild != null) {
        	return firstChild.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
