/*
 * Holds one alarm's settings as public mutable fields set by the constructor. The days array is
 * stored as passed, so the caller and the alarm share the same array.
 */
package com.melmelio.core.model;

import com.melmelio.core.util.Hour;

public class Alarm {
    public int index;
    public boolean enabled;
    public int action;
    public Hour hour;
    public int fadeDuration;
    public int type;
    public boolean[] daysOfWeek;

    public Alarm(int index, boolean enabled, int action, Hour hour, int fadeDuration, int type, boolean[] daysOfWeek) {

        this.index = index;
        this.enabled = enabled;
        this.action = action;
        this.hour = hour;
        this.fadeDuration = fadeDuration;
        this.type = type;
        this.daysOfWeek = daysOfWeek;
    }
}
