/*
 * Holds one stored lighting scene. Its fields cover both a white mode and a color mode, and the
 * two factories fill in only the fields for one mode.
 */
package com.melmelio.core.model;

public class Scene {
    public int index;
    public int powerState;
    public int lightMode;
    public int whiteTemperature;
    public int whiteBrightness;
    public int color;
    public int colorBrightness;

    /**
     * Sets lightMode to 0 and sets color and colorBrightness to 0, so only the white fields carry
     * values.
     */
    public static Scene fromWhiteTemperature(int index, int powerState, int whiteTemperature, int whiteBrightness) {
        return new Scene(index, powerState, 0, whiteTemperature, whiteBrightness, 0, 0);
    }

    /**
     * Sets lightMode to 1 and zeroes the white fields. For example, fromColor(2, 1, 0xFF0000FF,
     * 80) produces Scene(2, 1, 1, 0, 0, 0xFF0000FF, 80).
     */
    public static Scene fromColor(int index, int powerState, int color, int colorBrightness) {
        return new Scene(index, powerState, 1, 0, 0, color, colorBrightness);
    }

    public Scene(int index, int powerState, int lightMode, int whiteTemperature, int whiteBrightness, int color, int colorBrightness) {
        this.index = index;
        this.powerState = powerState;
        this.lightMode = lightMode;
        this.whiteTemperature = whiteTemperature;
        this.whiteBrightness = whiteBrightness;
        this.color = color;
        this.colorBrightness = colorBrightness;
    }
}
