/*
 * Reads a window's status bar colour and sets it, turning on system bar background drawing first.
 */
package com.melmelio.smart.control;

import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour of a window.
 */
public class WindowCompat {

    public static int getStatusBarColor(Window window) {
        return window.getStatusBarColor();
    }

    public static void setStatusBarColor(Window window, int color) {
        // Without this flag the window does not draw the bar background, so the new colour would
        // not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
