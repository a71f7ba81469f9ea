package com.melmelio.gateware.resource.rswitch;

/**
 * State of a binary switch.
 */
public enum SwitchBinaryState {
    On, Off
}
