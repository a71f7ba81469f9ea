package com.melmelio.gateware.resource.device;

/**
 * Which light channel a light currently shows.
 */
public enum ColorMode {
    Unknown, Color, White
}
