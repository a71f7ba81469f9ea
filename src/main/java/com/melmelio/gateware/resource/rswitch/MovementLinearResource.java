package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>MovementLinearResource</b> moves a shutter up or down, or stops it
 * ("oic.r.movement.linear"). The resource has one attribute, "movement": "up", "down" or "stop"
 * (see {@link MovementAllowed}), the movement under way or last asked for.
 */
public class MovementLinearResource extends GWResource {

    private static final String TAG = "AGWMovementLinearResource"; //$NON-NLS-1$
    static final String MOVEMENT = "movement"; //$NON-NLS-1$
    /**
     * Error given to the listener when no movement is asked for.
     */
    public static final int ERROR_NO_MOVEMENT = 10008;

    public MovementLinearResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the movement of the shutter.
     *
     * @return the movement at the last update, or null when the resource gave none
     */
    public MovementAllowed getState() {
        return MovementAllowed.fromState(mMessage.optString(MOVEMENT));
    }

    /**
     * Non-blockable method. Sends {"movement": "up"|"down"|"stop"}.
     *
     * @param movement the movement; null (a movement the caller did not know) is not sent, the
     *                 listener gets {@link #ERROR_NO_MOVEMENT}
     * @param listener the listener notified with the result of the requested operation.
     */
    public void doRequestedAction(MovementAllowed movement, GWListener listener) {
        if (movement == null) {
            if (listener != null) {
                listener.onError(ERROR_NO_MOVEMENT, "doRequestedAction: no movement given"); //$NON-NLS-1$
            }
            return;
        }
        JSONObject content = new JSONObject();
        try {
            content.put(MOVEMENT, movement.state());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
