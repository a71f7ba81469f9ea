/*
 * String values naming the camera sleep modes; interface fields are implicitly public static
 * final.
 */
package com.fenrofen.sdk.common;

public interface CameraSleepType {

    String SLEEP_ON = "on";
    String SLEEP_OFF = "off";
    String SLEEP_TIME = "time";
    String SLEEP_GEOGRAPHIC = "geographic";

}
