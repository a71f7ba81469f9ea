package com.melmelio.smart.control.lights;

import android.view.View;

import com.melmelio.smart.control.R;

/**
 * Pacing helpers that keep the last write time of a view in its R.id.tag_time tag, as a Long in
 * milliseconds. Any other tag type there makes the casts fail.
 */
class ViewUtils {


    /**
     * Minimum interval between two writes.
     */
    private final static long WRITE_DELAY = 200; // 200 ms

    /**
     * Read delay.
     */
    static final long READ_DELAY = 400; // 400 ms

    /**
     * Gateway read delay.
     */
    static final long READ_GATEWARE_DELAY = 1500; // 1500 ms

    /**
     * Write properties only at a certain pace.
     * Property can be written only if {@link #WRITE_DELAY} has expired
     *
     * @param view contains the last time property has been written
     * @return true if property can be set
     * @see #setTime(View, long)
     * @see #getTime(View)
     */
    static boolean canWriteProperty(View view) {
        // Check if property can be written
        Object tagObject = view.getTag(R.id.tag_time);
        // A missing tag counts as 0, so the first call always passes.
        long time = tagObject == null ? 0 : (long) tagObject;
        long now = System.currentTimeMillis();
        // The gap must be strictly more than 200 ms. With a last write at 1000, a call at 1200 is
        // refused and one at 1201 is allowed. Refused calls leave the stored time unchanged.
        if (now - time > WRITE_DELAY) {
            // Save current time for next time
            view.setTag(R.id.tag_time, now);
            return true;
        }
        return false;
    }

    /**
     * Save the last time property has been written.
     *
     * @param view {@link View} to save property <i>lastTime</i>
     * @param time {@link Long} latest time property has been written
     * @see #canWriteProperty(View)
     * @see #getTime(View)
     */
    static void setTime(View view, long time) {
        // Storing 0 makes the next canWriteProperty call pass.
        view.setTag(R.id.tag_time, time); // save last time property has been modified
    }

    /**
     * Retrieve the last time property has been written.
     *
     * @param view {@link View} used to retrieve property <i>lastTime</i>
     * @return {@link Long} last time property has been written
     * @see #canWriteProperty(View)
     * @see #setTime(View, long)
     */
    static long getTime(View view) {
        // Returns 0 when no write has been recorded.
        Object tagObject = view.getTag(R.id.tag_time);
        return tagObject == null ? 0 : (long) tagObject;
    }
}
