package com.melmelio.smart.control.lights;

/**
 * Receives a colour or a white temperature picked in a scene dialog.
 */
public interface OnColorTemperatureClickListener {

    /**
     * lightMode 1 gives an ARGB colour as value, lightMode 0 a white temperature.
     */
    void onColorTemperatureClick(int lightMode, int value);
}
