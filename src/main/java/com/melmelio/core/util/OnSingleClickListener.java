/*
 * Filters rapid repeated clicks: onClick forwards to the subclass's onSingleClick only when more
 * than 600 ms of uptime have passed since the last accepted click.
 */
package com.melmelio.core.util;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener
{
    // Minimum time (in ms) between two allowed clicks
    private static final long MIN_CLICK_INTERVAL = 600L;

    private long mLastClickTime;

    public abstract void onSingleClick(View v);

    public boolean singleClickAllowed()
    {
        long currentTime = SystemClock.uptimeMillis();
        long elapsedTime = (currentTime - mLastClickTime);
        // Rejected clicks leave mLastClickTime unchanged, so the window counts from the last
        // accepted click; exactly 600 ms elapsed is still rejected.
        if (elapsedTime <= MIN_CLICK_INTERVAL)
        {
            // Single click not allowed
            return false;
        }
        else
        {
            // Single click allowed
            mLastClickTime = currentTime;
            return true;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (singleClickAllowed()) {
            onSingleClick(v);
        }
    }
}
