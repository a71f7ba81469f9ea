/*
 * Holds the application context and screen metrics in an enum singleton. init must run first;
 * before it, the context is null and the size and density getters return zero. Width is always the
 * shorter screen side and height the longer one, so a landscape 1920x1080 display gives width 1080
 * and height 1920.
 */
package com.melmelio.core;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public enum  SingletonApplication {

    INSTANCE;

    /**
     * These are static although only the instance's init writes them, so calling init again
     * overwrites the values for every reader.
     */
    private static int width;
    private static int height;
    private static float density;

    private Context applicationContext;

    SingletonApplication() { }

    public void init(Context context) {
        // Only the application context is kept, so no activity passed in here is retained.
        applicationContext = context.getApplicationContext();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        density = metrics.density;
        width = w < h ? w : h;
        height = h > w ? h : w;
    }

    /**
     * Compares the device model with a single model name, ignoring case; any other model returns
     * false.
     */
    public boolean isKioskMode() {
        String model = Build.MODEL;
        String kioskModel = "DIOVDP_SC01_EEA";
        return model.compareToIgnoreCase(kioskModel) == 0;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public static float getDensity() {
        return density;
    }

    public static int getHeight() { return height; }

    public static int getWidth() { return width; }
}
