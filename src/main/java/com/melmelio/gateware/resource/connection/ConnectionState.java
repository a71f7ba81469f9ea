package com.melmelio.gateware.resource.connection;

/**
 * State of the link between the gateware and a bridge, as the "state" of its connection
 * resource names it. PressLink: the bridge waits for its link button to be pressed.
 */
public enum ConnectionState {
    Connected("connected"), //$NON-NLS-1$
    Disconnected("disconnected"), //$NON-NLS-1$
    PressLink("presslink"), //$NON-NLS-1$
    Unknown("unknown"); //$NON-NLS-1$

    private final String mState;

    ConnectionState(String state) {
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
    static ConnectionState fromState(String state) {
        for (ConnectionState connectionState : values()) {
            if (connectionState.mState.equalsIgnoreCase(state)) {
                return connectionState;
            }
        }
        return Unknown;
    }
}
