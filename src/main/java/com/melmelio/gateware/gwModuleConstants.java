package com.melmelio.gateware;

/**
 * Enum that represents the resource type of each module
 */

public enum gwModuleConstants {
    /**
     * One constant per module kind; ordinal values follow this order.
     */
    Bridge,
    Light,
    Discoverable,
    Actuator,
    Sensor,
    Speaker,
    RenderingZone
};
