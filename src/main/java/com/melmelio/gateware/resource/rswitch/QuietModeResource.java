package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>QuietModeResource</b> represents the quiet mode of a plug ("gw.r.quietmode"): with a mode
 * other than 0 its LED stays off. The resource has one attribute, "quietMode".
 */
public class QuietModeResource extends GWResource {

    private static final String TAG = "AGWQuietModeResource"; //$NON-NLS-1$
    static final String QUIET_MODE = "quietMode"; //$NON-NLS-1$

    public QuietModeResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the quiet mode.
     *
     * @return the mode at the last update, 0 (LED on) when the resource gave none
     */
    public int getQuietMode() {
        return mMessage.optInt(QUIET_MODE);
    }

    /**
     * Non-blockable method. Sends {"quietMode": quietMode}.
     *
     * @param quietMode 0 for the LED on, another mode for it off
     * @param listener  the listener notified with the result of the requested operation.
     */
    public void setQuietMode(int quietMode, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(QUIET_MODE, quietMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
