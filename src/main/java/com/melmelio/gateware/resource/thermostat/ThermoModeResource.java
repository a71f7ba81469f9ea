package com.melmelio.gateware.resource.thermostat;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ThermoModeResource</b> represents the mode of a thermostat ("gw.r.thermostat.mode"). The
 * resource has one attribute, "mode": "manual" (the set temperature is kept) or "auto" (the week
 * program sets it).
 */
public class ThermoModeResource extends GWResource {

    private static final String TAG = "AGWThermoModeResource"; //$NON-NLS-1$
    static final String MODE = "mode"; //$NON-NLS-1$

    public ThermoModeResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the mode.
     *
     * @return the mode at the last update, "" when the resource gave none
     */
    public String getMode() {
        return mMessage.optString(MODE);
    }

    /**
     * Non-blockable method. Sends {"mode": mode}.
     *
     * @param listener the listener notified with the result of the requested operation.
     */
    public void setMode(String mode, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(MODE, mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
