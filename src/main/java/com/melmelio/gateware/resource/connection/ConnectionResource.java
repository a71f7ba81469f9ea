package com.melmelio.gateware.resource.connection;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ConnectionResource</b> represents the link between the gateware and a bridge
 * ("gw.r.connection"). The resource has one attribute, "state" (see {@link ConnectionState}).
 * Connecting or disconnecting puts the state wanted; the answer carries the state reached, e.g.
 * "presslink" while the bridge waits for its button.
 */
public class ConnectionResource extends GWResource {

    private static final String TAG = "AGWConnectionResource"; //$NON-NLS-1$
    static final String STATE = "state"; //$NON-NLS-1$

    public ConnectionResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the state of the link.
     *
     * @return the state at the last update, Unknown when the resource gave none
     */
    public ConnectionState getState() {
        return ConnectionState.fromState(mMessage.optString(STATE));
    }

    /**
     * Non-blockable method. Sends {"state": "connected"}.
     *
     * @param listener the listener notified with the result of the requested operation.
     */
    public void connect(GWListener listener) {
        sendState(ConnectionState.Connected, listener);
    }

    /**
     * Non-blockable method. Sends {"state": "disconnected"}.
     *
     * @param listener the listener notified with the result of the requested operation.
     */
    public void disconnect(GWListener listener) {
        sendState(ConnectionState.Disconnected, listener);
    }

    private void sendState(ConnectionState state, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(STATE, state.state());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
