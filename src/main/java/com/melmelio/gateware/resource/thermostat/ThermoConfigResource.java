package com.melmelio.gateware.resource.thermostat;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ThermoConfigResource</b> tells whether a thermostat heats or cools
 * ("gw.r.thermostat.config"). The resource has one attribute, "config": "heat" or "cold".
 */
public class ThermoConfigResource extends GWResource {

    private static final String TAG = "AGWThermoConfigResource"; //$NON-NLS-1$
    static final String CONFIG = "config"; //$NON-NLS-1$

    public ThermoConfigResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the configuration.
     *
     * @return the configuration at the last update, "" when the resource gave none
     */
    public String getConfig() {
        return mMessage.optString(CONFIG);
    }

    /**
     * Non-blockable method. Sends {"config": config}.
     *
     * @param listener the listener notified with the result of the requested operation.
     */
    public void setConfig(String config, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(CONFIG, config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
