package com.melmelio.gateware.resource.zigbee;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ZigbeeNetworkResource</b> represents the Zigbee network a bridge coordinates
 * ("gw.r.zigbee.network"). Attributes: "state" ("up" once formed, "down" after leaving, see
 * {@link ZigbeeNetworkState}) and "open", the seconds left during which new devices may join
 * (0: closed).
 */
public class ZigbeeNetworkResource extends GWResource {

    private static final String TAG = "AGWZigbeeNetworkResource"; //$NON-NLS-1$
    static final String STATE = "state"; //$NON-NLS-1$
    static final String OPEN = "open"; //$NON-NLS-1$

    public ZigbeeNetworkResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the state of the network.
     *
     * @return the state at the last update, Unknown when the resource gave none
     */
    public ZigbeeNetworkState getState() {
        return ZigbeeNetworkState.fromState(mMessage.optString(STATE));
    }

    /**
     * Non-blockable method. Forms the network: sends {"state": "up"}.
     */
    public void form(GWListener listener) {
        send(STATE, ZigbeeNetworkState.Up.state(), listener);
    }

    /**
     * Non-blockable method. Leaves the network: sends {"state": "down"}.
     */
    public void leave(GWListener listener) {
        send(STATE, ZigbeeNetworkState.Down.state(), listener);
    }

    /**
     * Non-blockable method. Lets new devices join: sends {"open": openTime}.
     *
     * @param openTime how long the network stays open, in seconds
     */
    public void open(int openTime, GWListener listener) {
        send(OPEN, openTime, listener);
    }

    /**
     * Non-blockable method. Stops new devices from joining: sends {"open": 0}.
     */
    public void close(GWListener listener) {
        send(OPEN, 0, listener);
    }

    private void send(String name, Object value, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
