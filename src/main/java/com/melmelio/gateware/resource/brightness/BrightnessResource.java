package com.melmelio.gateware.resource.brightness;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>BrightnessResource</b> represents the brightness of a light ("oic.r.light.brightness"). The
 * resource has one attribute, "brightness", in percent (0 to 100).
 */
public class BrightnessResource extends GWResource {

    private static final String TAG = "AGWBrightnessResource"; //$NON-NLS-1$
    static final String BRIGHTNESS = "brightness"; //$NON-NLS-1$

    public BrightnessResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the brightness of the resource.
     *
     * @return the brightness in percent at the last update, 0 when the resource gave none
     */
    public int getBrightness() {
        return mMessage.optInt(BRIGHTNESS);
    }

    /**
     * Non-blockable method. Sends {"brightness": brightness}.
     *
     * @param brightness the brightness in percent
     * @param listener   the listener notified with the result of the requested operation.
     */
    public void setBrightness(int brightness, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(BRIGHTNESS, brightness);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
