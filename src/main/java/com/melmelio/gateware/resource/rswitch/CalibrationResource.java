package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>CalibrationResource</b> represents the calibration of a shutter: the times it takes to
 * close and to open ("gw.r.calibration"). Attributes:
 * <ul>
 * <li>"state": the calibration step, see {@link CalibrationState}</li>
 * <li>"reset": true while the shutter has no valid calibration</li>
 * <li>"downTime", "upTime": the travel times measured, in milliseconds</li>
 * </ul>
 * A calibration goes: Reset (clears the times), Down (the shutter times its down travel, then
 * moves on to Up by itself), Up (the up travel is timed; at the end the shutter is back to Idle
 * with "reset" false). Down is only taken after a reset, and Up only once the down travel is
 * timed; a step out of this order is not sent.
 */
public class CalibrationResource extends GWResource {

    private static final String TAG = "AGWCalibrationResource"; //$NON-NLS-1$
    static final String STATE = "state"; //$NON-NLS-1$
    static final String RESET = "reset"; //$NON-NLS-1$
    static final String DOWN_TIME = "downTime"; //$NON-NLS-1$
    static final String UP_TIME = "upTime"; //$NON-NLS-1$
    /**
     * Error given to the listener for a step out of order.
     */
    public static final int ERROR_CALIBRATION_STEP = 10009;

    public CalibrationResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the calibration step.
     *
     * @return the step at the last update (Idle when the resource gave none), or null for a value
     * that names no step
     */
    public CalibrationState getState() {
        return CalibrationState.fromValue(mMessage.optInt(STATE, CalibrationState.Idle.value()));
    }

    /**
     * @return true while the shutter has no valid calibration
     */
    public boolean getReset() {
        return mMessage.optBoolean(RESET);
    }

    /**
     * @return the down travel time in milliseconds, 0 when not measured
     */
    public int getDownTime() {
        return mMessage.optInt(DOWN_TIME);
    }

    /**
     * @return the up travel time in milliseconds, 0 when not measured
     */
    public int getUpTime() {
        return mMessage.optInt(UP_TIME);
    }

    /**
     * Non-blockable method. Starts a calibration step. Reset sends {"state": -1, "reset": true,
     * "downTime": 0, "upTime": 0}; Down and Up send the state they start.
     *
     * @param action   the step
     * @param listener the listener notified with the result of the requested operation, or with
     *                 {@link #ERROR_CALIBRATION_STEP} for a step out of order
     */
    public void doRequestedAction(CalibrationAction action, GWListener listener) {
        String refused = null;
        if (action == CalibrationAction.Down && !getReset()) {
            refused = "calibration down: reset the calibration first"; //$NON-NLS-1$
        } else if (action == CalibrationAction.Up && (!getReset() || getDownTime() <= 0)) {
            refused = "calibration up: the down travel is not timed yet"; //$NON-NLS-1$
        }
        if (refused != null) {
            if (listener != null) {
                listener.onError(ERROR_CALIBRATION_STEP, refused);
            }
            return;
        }
        JSONObject content = new JSONObject();
        try {
            content.put(STATE, action.state().value());
            if (action == CalibrationAction.Reset) {
                content.put(RESET, true);
                content.put(DOWN_TIME, 0);
                content.put(UP_TIME, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
