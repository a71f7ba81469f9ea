package com.melmelio.gateware.resource.thermostat;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>ThermoStatusResource</b> tells what a thermostat is doing ("gw.r.thermostat.status"). The
 * resource has one attribute, "status", e.g. "heating" or "openwindow".
 */
public class ThermoStatusResource extends GWResource {

    private static final String TAG = "AGWThermoStatusResource"; //$NON-NLS-1$
    static final String STATUS = "status"; //$NON-NLS-1$

    public ThermoStatusResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the status.
     *
     * @return the status at the last update, "" when the resource gave none
     */
    public String getStatus() {
        return mMessage.optString(STATUS);
    }
}
