package com.melmelio.gateware.resource.rswitch;

/**
 * Step of the calibration of a shutter, as the "state" of its calibration resource gives it. The
 * steps follow each other: Reset, then Down while the down travel is timed, then Up while the up
 * travel is timed, then Idle.
 */
public enum CalibrationState {
    /** no calibration under way */
    Idle(0),
    /** calibration cleared, the down travel not started */
    Reset(-1),
    /** the down travel is being timed */
    Down(-2),
    /** the down travel is timed, the up travel is being timed */
    Up(1);

    private final int mValue;

    CalibrationState(int value) {
        mValue = value;
    }

    /**
     * @return the value of "state" for this step, the value the app's calibration screen follows
     */
    public int value() {
        return mValue;
    }

    /**
     * @return the step with that value, or null for any other value
     */
    static CalibrationState fromValue(int value) {
        for (CalibrationState state : values()) {
            if (state.mValue == value) {
                return state;
            }
        }
        return null;
    }
}
