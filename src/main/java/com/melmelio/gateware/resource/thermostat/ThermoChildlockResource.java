package com.melmelio.gateware.resource.thermostat;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ThermoChildlockResource</b> locks the buttons of a thermostat ("gw.r.thermostat.childlock").
 * The resource has one attribute, "locked".
 */
public class ThermoChildlockResource extends GWResource {

    private static final String TAG = "AGWThermoChildlockResource"; //$NON-NLS-1$
    static final String LOCKED = "locked"; //$NON-NLS-1$

    public ThermoChildlockResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the child lock.
     *
     * @return true while the buttons are locked; false also when the resource gave nothing
     */
    public boolean getState() {
        return mMessage.optBoolean(LOCKED);
    }

    /**
     * Non-blockable method. Sends {"locked": state}.
     *
     * @param listener the listener notified with the result of the requested operation.
     */
    public void setState(boolean state, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(LOCKED, state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
