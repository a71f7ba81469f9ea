/*
 * Tints a seek bar's thumb or progress drawable across Android versions. API 21 and later use the
 * platform tint-list setters. API 16 to 20 fall back to a SRC_IN colour filter, and older releases
 * are left unchanged.
 */
package com.melmelio.smart.control;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.widget.AbsSeekBar;

public class AbsSeekBarCompat {

    public static void setThumbTintList(AbsSeekBar seekBar, ColorStateList tint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setThumbTintList(tint);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The fallback uses only the list's default colour, so state-specific colours such as
            // pressed or disabled have no effect below Lollipop.
            Drawable drawable = seekBar.getThumb();
            drawable.setColorFilter(tint.getDefaultColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void setProgressTintList(AbsSeekBar seekBar, ColorStateList tint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setProgressTintList(tint);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable drawable = seekBar.getProgressDrawable();
            if (drawable instanceof LayerDrawable) {
                // Limiting the filter to the progress layer leaves the background track
                // uncoloured. If no such layer exists, the whole drawable is filtered instead.
                Drawable progress = ((LayerDrawable) drawable).findDrawableByLayerId(android.R.id.progress);
                if (progress != null) {
                    drawable = progress;
                }
            }
            drawable.setColorFilter(tint.getDefaultColor(), PorterDuff.Mode.SRC_IN);
        }
    }
}
