package com.melmelio.smart.control.camera.utils;

import android.content.Context;

/**
 * Unit conversions for the camera screens.
 */
public class DisplayUtil {

    /**
     * Rounds to the nearest pixel: 56 dp on a density of 2.625 gives 147 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
