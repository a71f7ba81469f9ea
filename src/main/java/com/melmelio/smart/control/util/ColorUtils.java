/*
 * Orders two colors by hue, then saturation, then brightness, and returns a comparator-style
 * difference.
 */
package com.melmelio.smart.control.util;

import android.graphics.Color;

public class ColorUtils {
    public static int compare(int color1, int color2) {
        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];
        Color.colorToHSV(color1, hsv1);
        Color.colorToHSV(color2, hsv2);
        int v1 = Math.round(hsv1[2] * 100);
        // Black forces saturation to 0, and any grey gets hue 361, above the 0–360 range, so greys
        // sort after every hue. For example, black sorts before white because its brightness
        // difference is 0 minus 100.
        int s1 = Math.round(v1 == 0 ? 0 : hsv1[1] * 100);
        int h1 = Math.round(s1 == 0 ? 361 :  hsv1[0]);
        int v2 = Math.round(hsv2[2] * 100);
        int s2 = Math.round(v2 == 0 ? 0 : hsv2[1] * 100);
        int h2 = Math.round(s2 == 0 ? 361 : hsv2[0]);
        int result;
        if (h1 == h2) {
            if (s1 == s2) {
                result = v1 - v2;
            } else {
                result = s1 - s2;
            }
        } else {
            result = h1 - h2;
        }
        return result;
    }
}
