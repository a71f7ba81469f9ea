package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>EnergyUsageResource</b> represents the power a plug draws ("oic.r.energy.usage").
 * Attributes: "power", the power drawn in tenths of a watt, and "activeDuration", the active
 * monitoring duration of the plug, in seconds.
 */
public class EnergyUsageResource extends GWResource {

    private static final String TAG = "AGWEnergyUsageResource"; //$NON-NLS-1$
    static final String POWER = "power"; //$NON-NLS-1$
    static final String ACTIVE_DURATION = "activeDuration"; //$NON-NLS-1$

    public EnergyUsageResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the power drawn.
     *
     * @return the power in tenths of a watt at the last update, 0 when the resource gave none
     */
    public int getEnergyUsage() {
        return mMessage.optInt(POWER);
    }

    /**
     * @return the active monitoring duration in seconds, 0 when the resource gave none
     */
    public int getActiveDuration() {
        return mMessage.optInt(ACTIVE_DURATION);
    }

    /**
     * Non-blockable method. Sends {"activeDuration": duration}.
     *
     * @param duration the active monitoring duration in seconds
     * @param listener the listener notified with the result of the requested operation.
     */
    public void setActiveDuration(int duration, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(ACTIVE_DURATION, duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
