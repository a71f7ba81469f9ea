package com.melmelio.gateware.resource.zigbee;

/**
 * State of the Zigbee network of a bridge, as the "state" of its network resource names it.
 */
public enum ZigbeeNetworkState {
    Up("up"), //$NON-NLS-1$
    Down("down"), //$NON-NLS-1$
    Unknown("unknown"); //$NON-NLS-1$

    private final String mState;

    ZigbeeNetworkState(String state) {
        mState = state;
    }

    /**
     * @return the value of "state" for this state
     */
    String state() {
        return mState;
    }

    /**
     * @return the state named (case ignored), Unknown for any other value
     */
    static ZigbeeNetworkState fromState(String state) {
        for (ZigbeeNetworkState networkState : values()) {
            if (networkState.mState.equalsIgnoreCase(state)) {
                return networkState;
            }
        }
        return Unknown;
    }
}
