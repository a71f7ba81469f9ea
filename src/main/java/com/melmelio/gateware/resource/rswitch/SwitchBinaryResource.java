package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>SwitchBinaryResource</b> represents the power switch of a device ("oic.r.switch.binary").
 * The resource has one attribute, "value": true or false, also given by some senders as 1 or 0.
 */
public class SwitchBinaryResource extends GWResource implements ISwitchBinaryResource {

    private static final String TAG = "AGWSwitchBinaryResource"; //$NON-NLS-1$
    static final String VALUE = "value"; //$NON-NLS-1$

    public SwitchBinaryResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the state of the switch.
     *
     * @return On for a "value" of true (or "true") or of a number other than 0; Off otherwise,
     * also when "value" is missing
     */
    public SwitchBinaryState getState() {
        Object value = mMessage.opt(VALUE);
        boolean isOn = value instanceof Number ? ((Number) value).intValue() != 0 : mMessage.optBoolean(VALUE);
        return isOn ? SwitchBinaryState.On : SwitchBinaryState.Off;
    }

    /**
     * Non-blockable method. Sends {"value": true}.
     *
     * @param listener the listener notified with the result of the requested operation.
     */
    public void powerOn(GWListener listener) {
        sendValue(true, listener);
    }

    /**
     * Non-blockable method. Sends {"value": false}.
     *
     * @param listener the listener notified with the result of the requested operation.
     */
    public void powerOff(GWListener listener) {
        sendValue(false, listener);
    }

    private void sendValue(boolean value, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(VALUE, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
