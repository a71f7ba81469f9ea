/*
 * Holds one on/off timer slot with on and off times, on/off flags, optional levels, weekdays, a
 * slot index and an isEmpty marker. It has two encodings. The first is a JSON object with "HH:MM"
 * strings, read back by getInstanceFromJSON. The second is a single packed long under "d", read
 * back by getInstanceFromJSON2. deepClone returns a new object, while copyInternal overwrites an
 * existing one in place and so keeps its Hour objects.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PlugSchedule extends Schedule {

    // on time
    public Hour startTime;
    /**
     * startOn is sent as "onEnabled" in JSON and as bit 12 in the packed form.
     */
    public boolean startOn;
    /**
     * The level fields are not part of the packed form, so getInstanceFromJSON2 always leaves them
     * at -1.
     */
    public int startOnLevel = -1; // -1 means no level is sent

    // off time
    public Hour stopTime;
    public boolean stopOn;
    public int stopOnLevel = -1; // -1 means no level is sent

    /**
     * index is the slot: it comes from "id" in JSON, or from the caller in getInstanceFromJSON2.
     */
    public int index;

    public PlugSchedule(boolean enabled, Hour startTime, Hour stopTime, boolean[] daysOfWeek, int index, boolean startOn, boolean stopOn) {
        // The inherited mode and brightness are set to -1 and the scene to null, since this
        // schedule has no lighting target.
        super(enabled, daysOfWeek, -1, null, -1);
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.index = index;
        this.startOn = startOn;
        this.stopOn = stopOn;
    }

    public PlugSchedule(boolean enabled, Hour startTime, Hour stopTime, boolean[] daysOfWeek, int index, boolean startOn, boolean stopOn, int startOnLevel, int stopOnLevel) {
        this(enabled, startTime, stopTime, daysOfWeek, index, startOn, stopOn);
        this.startOnLevel = startOnLevel;
        this.stopOnLevel = stopOnLevel;
    }

    /**
     * Unlike the lighting schedules, null times are allowed here and stay null in the copy.
     * isEmpty is also carried over.
     */
    public PlugSchedule deepClone() {
        Hour startTimeClone = null;
        if (startTime != null) {
            startTimeClone = new Hour(startTime.hourOfDay, startTime.minute);
        }

        Hour stopTimeClone = null;
        if (stopTime != null) {
            stopTimeClone = new Hour(stopTime.hourOfDay, stopTime.minute);
        }

        boolean enabledClone = this.enabled;
        boolean[] daysOfWeekClone = new boolean[]{this.daysOfWeek[0],this.daysOfWeek[1], this.daysOfWeek[2], this.daysOfWeek[3],this.daysOfWeek[4], this.daysOfWeek[5], this.daysOfWeek[6]};
        int indexClone = this.index;
        boolean startOnClone = this.startOn;
        boolean stopOnClone = this.stopOn;
        int startOnLevelClone = this.startOnLevel;
        int stopOnLevelClone = this.stopOnLevel;

        PlugSchedule clone = new PlugSchedule(enabledClone, startTimeClone, stopTimeClone, daysOfWeekClone, indexClone, startOnClone, stopOnClone, startOnLevelClone, stopOnLevelClone);
        clone.setEmpty(this.isEmpty);
        return clone;
    }

    /**
     * The Hour objects on both sides must be non-null, because their fields are written in place;
     * references to this.startTime held elsewhere therefore see the new values. daysOfWeek is
     * cloned, but the scene is shared.
     */
    public void copyInternal(PlugSchedule from) {
        this.index = from.index;
        this.startTime.hourOfDay = from.startTime.hourOfDay;
        this.startTime.minute = from.startTime.minute;
        this.stopTime.hourOfDay = from.stopTime.hourOfDay;
        this.stopTime.minute = from.stopTime.minute;
        this.startOn = from.startOn;
        this.startOnLevel = from.startOnLevel;
        this.stopOn = from.stopOn;
        this.stopOnLevel = from.stopOnLevel;
        this.enabled = from.enabled;
        this.daysOfWeek = from.daysOfWeek.clone();
        this.mode = from.mode;
        this.scheduleMode = from.scheduleMode;
        this.scene = from.scene;
        this.brightness = from.brightness;
        this.hasChangeToSave = from.hasChangeToSave;
        this.isEmpty = from.isEmpty;
    }

    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject json = new JSONObject();

        try {
            // A null time is encoded as "00:00", so it can't be told apart from midnight once
            // sent.
            json.put("switchOn", (startTime == null ? "00:00" :
                    String.format("%02d", startTime.hourOfDay)
                            + ":" + String.format("%02d", startTime.minute)));

            json.put("switchOff", (stopTime == null ? "00:00" :
                    String.format("%02d", stopTime.hourOfDay)
                            + ":" + String.format("%02d", stopTime.minute)));

            json.put("onEnabled", startOn);

            json.put("offEnabled", stopOn);

            // Any negative level leaves the key out entirely.
            if (startOnLevel > -1) {
                json.put("onLevel", startOnLevel);
            }
            if (stopOnLevel > -1) {
                json.put("offLevel", stopOnLevel);
            }

            json.put("weekDays", getStringFromBooleans(daysOfWeek));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * For example, stopOn true, stop 22:30, startOn true, start 07:15 and only daysOfWeek[0] set
     * gives 1 + 30<<1 + 22<<7 + 1<<12 + 15<<13 + 7<<19 + 1<<30, which is 1077541693. Minutes must
     * be 0 to 63 and hours 0 to 31 to stay within their fields, since nothing masks them.
     */
    public JSONObject encodeDescriptionAsJSON2() {
        long d = 0;
        // bit 0: stop on, bits 1-6: stop minute, bits 7-11: stop hour,
        // bit 12: start on, bits 13-18: start minute, bits 19-23: start hour,
        // bits 30 down to 24: daysOfWeek[0] to daysOfWeek[6]

        if (stopOn) {
            d |= 1L;
        }

        if (stopTime != null) {
            // The shift is done in int before widening, which is enough because the highest field
            // used from the times ends at bit 23.
            d |= ((stopTime.minute) << 1);
            d |= ((stopTime.hourOfDay) << 7);
        }

        if (startOn) {
            d |= ((1L) << 12);
        }

        if (startTime != null) {
            d |= ((startTime.minute) << 13);
            d |= ((startTime.hourOfDay) << 19);
        }

        // Day 0 goes to bit 30 and day 6 to bit 24, so the days run downwards.
        for (int hey = 0; hey <= 6; hey++) {
            if (daysOfWeek[hey]) {
                d |= ((1L) << (30 - hey));
            }
        }

        JSONObject json = new JSONObject();
        try {
            json.put("d", d);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public void setEmpty(boolean empty) {
        this.isEmpty = empty;
    }

    /**
     * Unlike the lighting schedules, an "empty" type still yields an instance, flagged through
     * setEmpty.
     */
    public static PlugSchedule getInstanceFromJSON(JSONObject json) {
        boolean isEmpty = "empty".equals(json.optString("type"));
        boolean enabled = json.optBoolean("enabled");
        int slot = json.optInt("id");
        JSONObject plugScheduleSTR = json.optJSONObject("d");

        String daysOfWeekSTR = plugScheduleSTR.optString("weekDays");
        // Empty weekdays default to none selected.
        boolean[] daysOfWeek = getBooleansFromString(daysOfWeekSTR.equals("") ? "0000000" : daysOfWeekSTR);


        String startTimeSTR = plugScheduleSTR.optString("switchOn");
        int startTimeHour = 0;
        int startTimeMinute = 0;
        if (!startTimeSTR.equals("")) {
            // This expects "HH:MM": "18:05" gives 18 and 5. A missing time becomes 00:00.
            String startTimeHourSTR = startTimeSTR.substring(0, 2);
            String startTimeMinuteSTR = startTimeSTR.substring(3, 5);

            startTimeHour = Integer.valueOf(startTimeHourSTR);
            startTimeMinute = Integer.valueOf(startTimeMinuteSTR);
        }
        Hour startTime = new Hour(startTimeHour, startTimeMinute);


        String endTimeSTR = plugScheduleSTR.optString("switchOff");
        int endTimeHour = 0;
        int endTimeMinute = 0;
        if (!endTimeSTR.equals("")) {
            String endTimeHourSTR = endTimeSTR.substring(0, 2);
            String endTimeMinuteSTR = endTimeSTR.substring(3, 5);

            endTimeHour = Integer.valueOf(endTimeHourSTR);
            endTimeMinute = Integer.valueOf(endTimeMinuteSTR);
        }
        Hour endTime = new Hour(endTimeHour, endTimeMinute);


        boolean startOn = plugScheduleSTR.optBoolean("onEnabled");
        boolean stopOn = plugScheduleSTR.optBoolean("offEnabled");

        // The -1 default keeps the sentinel, so a schedule without levels encodes back without
        // them.
        int startOnLevel = plugScheduleSTR.optInt("onLevel", -1);
        int stopOnLevel = plugScheduleSTR.optInt("offLevel", -1);

        PlugSchedule newEntry = new PlugSchedule(enabled, startTime, endTime, daysOfWeek, slot, startOn, stopOn, startOnLevel, stopOnLevel);
        newEntry.setEmpty(isEmpty);

        return newEntry;
    }


    public static PlugSchedule getInstanceFromJSON2(JSONObject json, int slot) {
        // A "t" of 0, or a missing "t", marks the slot empty; any non-zero "e" means enabled.
        boolean isEmpty = json.optInt("t") == 0;
        boolean isEnabled = json.optInt("e") != 0;

        long planning = json.optLong("d");
        long b = 0L;
        // b is 0, so these masks are just bit 0 (stop flag) and bit 12 (start flag).
        boolean stopOn = (planning & ((b | 1L)) << 0) != 0l;
        boolean startOn = (planning & ((b | 1L)) << 12) != 0l;

        // 0xF80 covers bits 7 to 11 (hour) and 0x7E covers bits 1 to 6 (minute), matching
        // encodeDescriptionAsJSON2. 1077541693 decodes to an off time of 22:30.
        int offHour = (int) ((planning & (0xF80L)) >> 7);
        int offMinute = (int) ((planning & (0x7EL)) >> 1);

        // 0xF80000 covers bits 19 to 23 and 0x7E000 covers bits 13 to 18, giving an on time of
        // 07:15 in the same example.
        int onHour = (int) ((planning & 0xF80000L) >> (12 + 7));
        int onMinute = (int) ((planning & 0x7E000L) >> (12 + 1));

        boolean[] daysOfWeek = new boolean[]{false, false, false, false, false, false, false};
        for (int hey = 0; hey <= 6; hey++) {
            // Bit 30 minus the index maps back to daysOfWeek[index].
            if ((planning & ((b | 1L) << (30 - hey))) != 0l) {
                daysOfWeek[hey] = true;
            }
        }
        PlugSchedule newEntry = new PlugSchedule(isEnabled, new Hour(onHour, onMinute), new Hour(offHour, offMinute), daysOfWeek, slot, startOn, stopOn, -1, -1);
        newEntry.setEmpty(isEmpty);

        return newEntry;
    }

    /**
     * The Hour values are printed through their own toString, and a null time prints as "null".
     */
    @Override
    public String toString() {
        return " index = " + index +
                " Start time = " + startTime +
                " startOn = " + startOn +
                " Stop time = " + stopTime +
                " stopOn = " + stopOn +
                " onLevel = " + startOnLevel +
                " offLevel = " + stopOnLevel +

                " enabled = " + enabled +
                " daysOfWeek = " + Arrays.toString(daysOfWeek);
    }
}
