/*
 * Declares a light: power, brightness, colour as ARGB, white temperature, colour animations,
 * numbered presets and schedules, plus the bridge it is reached through, if any. The support
 * methods tell whether colour, temperature and animation apply.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A light: power, brightness, colour, white temperature, presets and schedules.
 */
public interface ILightDevice extends IGWHardwareDevice, ISwitchableDevice {

    SwitchBinaryState getPowerState();

    /**
     * @return the bridge the light is reached through, or null
     */
    IBridgeDevice getBridge();

    boolean supportColorRGB();

    boolean supportTemperature();

    boolean supportColorAnimation();

    int getBrightness();

    void setBrightness(int brightness, GWListener listener);

    /**
     * @return the colour as ARGB
     */
    int getColor();

    /**
     * The int packs alpha, red, green and blue bytes in that order, so 0xFFFF0000 is opaque red.
     */
    void setColor(int argb, GWListener listener);

    ColorMode getColorMode();

    void setColorAnimation(int[] colors, int nbLoop, int timeMs, GWListener listener);

    void setColorAnimationWifiLight(int sleepMs, int delayMs, int elapsedMs, GWListener listener);

    int getTemperature();

    void setTemperature(int level, GWListener listener);

    /**
     * PresetResource stores by sending {"store": index} and restores by sending {"restore":
     * index}, with slots starting at 0.
     */
    void storePreset(int presetIndex, GWListener listener);

    void restorePreset(int presetIndex, GWListener listener);

    boolean supportSchedules();

    JSONObject getSchedule(String id);

    JSONArray getSchedulesArray();

    void setSchedule(String id, boolean state, JSONObject scheduleData, GWListener listener);
}
