package com.melmelio.gateware.resource.rswitch;

/**
 * Calibration steps the app asks a shutter for, each leading to the calibration state of the same
 * name.
 */
public enum CalibrationAction {
    Reset(CalibrationState.Reset),
    Down(CalibrationState.Down),
    Up(CalibrationState.Up);

    private final CalibrationState mState;

    CalibrationAction(CalibrationState state) {
        mState = state;
    }

    /**
     * @return the calibration state the step starts
     */
    CalibrationState state() {
        return mState;
    }
}
