package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.ColorMode;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>ColorModeResource</b> tells which channel a light shows ("gw.r.colour.mode"). The resource
 * has one attribute, "mode": "color" or "white". It is changed by the light itself, when a
 * colour or a white temperature is set.
 */
public class ColorModeResource extends GWResource {

    private static final String TAG = "AGWColorModeResource"; //$NON-NLS-1$
    static final String MODE = "mode"; //$NON-NLS-1$

    public ColorModeResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the colour mode of the light.
     *
     * @return the mode named by "mode" (case ignored), Unknown for a missing or other value
     */
    public ColorMode getColorMode() {
        String mode = mMessage.optString(MODE);
        for (ColorMode colorMode : ColorMode.values()) {
            if (colorMode.name().equalsIgnoreCase(mode)) {
                return colorMode;
            }
        }
        return ColorMode.Unknown;
    }
}
