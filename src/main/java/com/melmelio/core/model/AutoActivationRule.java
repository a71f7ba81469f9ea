/*
 * Describes a timed on/off rule with a name, start and end times, per-day repeat flags and an
 * active flag, and formats either time as zero-padded HH:MM text.
 */
package com.melmelio.core.model;

import com.melmelio.core.util.Hour;

public class AutoActivationRule {
    public String name;
    public Hour hourOn;
    public Hour hourOff;
    public boolean[] daysOfWeek;
    public boolean active;

    public AutoActivationRule() {

    }

    public AutoActivationRule(String name, Hour hourOn, Hour hourOff, boolean[] daysOfWeek, boolean active) {

        this.name = name;
        this.hourOn = hourOn;
        this.hourOff = hourOff;
        this.daysOfWeek = daysOfWeek;
        this.active = active;
    }

    /**
     * Uses hourOn when enabled is true and hourOff otherwise; for example, 7 h 5 min gives
     * "07:05". If the chosen time is null, it returns an empty string.
     */
    public String showHour(boolean enabled) {
        String result = "";
        if ((enabled && hourOn != null) || (!enabled && hourOff != null)) {
            int hour = (enabled ? hourOn : hourOff).hourOfDay;
            String hourStr = hour < 10 ? "0" + hour : "" + hour;
            int min = (enabled ? hourOn : hourOff).minute;
            String minStr = min < 10 ? "0" + min : "" + min;
            result = hourStr + ":" + minStr;
        }
        return result;
    }

    /**
     * Reads daysOfWeek by direct index, as setRepeat writes it, so the index must lie inside the
     * array and the array must be non-null.
     */
    public boolean isRepeat(int index) {
        return daysOfWeek[index];
    }

    public boolean isRecursive() {

        for (boolean day : daysOfWeek) {
            if (day) {
                return true;
            }
        }
        return false;
    }

    public void setRepeat(int day, boolean enabled) {
        daysOfWeek[day] = enabled;
    }
}
