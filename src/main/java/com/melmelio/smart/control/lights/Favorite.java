/*
 * Holds a saved light setting: either a white temperature with brightness (lightMode 0) or a color
 * with brightness (lightMode 1). The two factories build an entry with id -1 and zero in the other
 * mode's fields. compareTo puts color entries before white ones.
 */
package com.melmelio.smart.control.lights;

import com.melmelio.smart.control.util.ColorUtils;

public class Favorite implements Comparable<Favorite> {

    public long id;
    public String uuid;
    public String name;
    public int lightMode;
    public int whiteTemperature;
    public int whiteBrightness;
    public int color;
    public int colorBrightness;

    // light mode 0: white
    public static Favorite fromWhiteTemperature(final String uuid, final String name, final int whiteTemperature, final int whiteBrightness) {
        return new Favorite(-1, uuid, name, 0, whiteTemperature, whiteBrightness, 0, 0);
    }

    // light mode 1: color
    public static Favorite fromColor(final String uuid, final String name, final int color, final int colorBrightness) {
        return new Favorite(-1, uuid, name, 1, 0, 0, color, colorBrightness);
    }

    public Favorite(final long id, final String uuid, final String name, final int lightMode, final int whiteTemperature, final int whiteBrightness, final int color, final int colorBrightness) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.lightMode = lightMode;
        this.whiteTemperature = whiteTemperature;
        this.whiteBrightness = whiteBrightness;
        this.color = color;
        this.colorBrightness = colorBrightness;
    }

    @Override
    public int compareTo(final Favorite o) {
        // White entries sort by descending temperature: 6500 against 2700 gives 2700 - 6500 =
        // -3800, so 6500 comes first. Color pairs compare through ColorUtils.compare, and any
        // other mode pair returns 0.
        if (lightMode == 0) {
            if (o.lightMode == 0) {
                return o.whiteTemperature - whiteTemperature;
            }
            if (o.lightMode == 1) {
                return 1;
            }
        }
        if (lightMode == 1) {
            if(o.lightMode == 0) {
                return -1;
            }
            if (o.lightMode == 1) {
                return ColorUtils.compare(color, o.color);
            }
        }
        return 0;
    }

}
