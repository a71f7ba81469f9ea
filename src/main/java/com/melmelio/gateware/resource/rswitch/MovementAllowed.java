package com.melmelio.gateware.resource.rswitch;

/**
 * Movements of a shutter, as the "movement" of its linear movement resource names them.
 */
public enum MovementAllowed {
    Up("up"), //$NON-NLS-1$
    Down("down"), //$NON-NLS-1$
    Stop("stop"); //$NON-NLS-1$

    private final String mState;

    MovementAllowed(String state) {
        mState = state;
    }

    /**
     * @return the name of the movement: "up", "down" or "stop"
     */
    public String state() {
        return mState;
    }

    /**
     * @return the movement named (case ignored), or null for any other value
     */
    static MovementAllowed fromState(String state) {
        for (MovementAllowed movement : values()) {
            if (movement.mState.equalsIgnoreCase(state)) {
                return movement;
            }
        }
        return null;
    }
}
