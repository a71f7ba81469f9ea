/*
 * Holds a dawn schedule: start and end times, an end-on flag, a duration in minutes, weekdays and
 * the inherited mode/scene/brightness. encodeDescriptionAsJSON writes the start and stop times as
 * "HH:MM" strings, with "stopOnOff", "duration", "weekDays" and "targetState". getInstanceFromJSON
 * reads the payload back from the "d" object of a wrapper that also carries "type" and "enabled".
 * deepClone copies the times, weekdays and scene so that edits to the copy leave the original
 * untouched.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.Hour;

import org.json.JSONException;
import org.json.JSONObject;

public class DawnSimulator extends Schedule implements StartAndEndTime {

    public static String GATEWARE_SCHEDULE_TYPE = "dawn";

    /**
     * endOn is sent as "stopOnOff" and read back from the same key.
     */
    public boolean endOn;
    public Hour startTime;
    public Hour endTime;
    /**
     * dawnDuration is sent as "duration"; the default built below is 30.
     */
    public int dawnDuration;

    public DawnSimulator(boolean enabled, Hour startTime, Hour endTime, boolean endOn, int dawnDuration, boolean[] daysOfWeek, int mode, Object scene, int brightness) {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.startTime = startTime;
        this.endTime = endTime;
        this.endOn = endOn;
        this.dawnDuration = dawnDuration;
    }

    /**
     * Hours and weekdays are rebuilt, but how the scene is copied depends on mode.
     */
    public DawnSimulator deepClone() {
        Hour startTimeClone = new Hour(startTime.hourOfDay, startTime.minute);
        Hour endTimeClone = new Hour(endTime.hourOfDay, endTime.minute);

        boolean enabledClone = this.enabled;
        boolean endOnClone = this.endOn;
        // This assumes daysOfWeek has at least seven entries, or it throws
        // ArrayIndexOutOfBoundsException.
        boolean[] daysOfWeekClone = new boolean[]{this.daysOfWeek[0], this.daysOfWeek[1], this.daysOfWeek[2], this.daysOfWeek[3], this.daysOfWeek[4], this.daysOfWeek[5], this.daysOfWeek[6]};
        int dawnDurationClone = this.dawnDuration;
        int modeClone = this.mode;

        // mode 1: HSV color array, mode 2: Sequence, other modes: no scene
        Object sceneClone = null;
        // In mode 0 the scene is reused by reference, which is harmless because it is an immutable
        // boxed value such as the temperature. Any mode outside 0 to 2 leaves the clone's scene
        // null.
        switch (mode) {
            case 0:
                sceneClone = this.scene;
                break;
            case 1:
                float[] hsv = (float[]) this.scene;
                sceneClone = new float[]{hsv[0], hsv[1], hsv[2]};

                break;
            case 2:
                Sequence sequence = (Sequence) this.scene;
                // The new Sequence gets the same colors reference; only fadeDuration and
                // colorDuration are copied as values.
                Sequence newSequence = new Sequence(sequence.colors, sequence.preset);
                newSequence.fadeDuration = sequence.fadeDuration;
                newSequence.colorDuration = sequence.colorDuration;

                sceneClone = newSequence;
                break;
        }
        int brightnessClone = this.brightness;

        return new DawnSimulator(enabledClone, startTimeClone, endTimeClone, endOnClone, dawnDurationClone, daysOfWeekClone, modeClone, sceneClone, brightnessClone);
    }


    /**
     * The default runs 08:00 to 08:00 over 30 minutes, with no weekdays selected and brightness
     * 25. RGB gives mode 1 with white as HSV {0, 0, 1}; otherwise it gives mode 0 with the
     * temperature.
     */
    public static DawnSimulator getDefaultDawnSimulator(boolean isRgb, int temperature) {
        float[] a = new float[3];

        Color.colorToHSV(Color.WHITE, a);
        // A temperature of -1 becomes 50, but only for non-RGB devices, since RGB ignores it.
        if (!isRgb && temperature == -1) {
            temperature = 50;
        }
        return new DawnSimulator(true, new Hour(8, 0), new Hour(8, 0), true, 30, new boolean[]{false, false, false, false, false, false, false}, isRgb ? 1 : 0, (isRgb) ? a : temperature, 25);

    }

    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject json = new JSONObject();

        try {
            // "%02d" pads each part to two digits, so 7:05 becomes "07:05", the fixed layout that
            // the parser's substring offsets expect.
            json.put("start", String.format("%02d", startTime.hourOfDay)
                    + ":" + String.format("%02d", startTime.minute));

            json.put("stop", String.format("%02d", endTime.hourOfDay)
                    + ":" + String.format("%02d", endTime.minute));

            json.put("stopOnOff", endOn);

            json.put("duration", dawnDuration);

            json.put("weekDays", getStringFromBooleans(daysOfWeek));

            json.put("targetState", getTargetState());

        } catch (JSONException e) {
            // On a JSONException the method logs it and returns whatever keys were already put.
            e.printStackTrace();
        }
        return json;
    }

    public static DawnSimulator getInstanceFromJSON(JSONObject json) {
        // A wrapper whose "type" is "empty" gives null rather than an instance.
        if ("empty".equals(json.optString("type"))) {
            return null;
        }
        boolean enabled = json.optBoolean("enabled");
        JSONObject dawnSimulator = json.optJSONObject("d");

        String daysOfWeekSTR = dawnSimulator.optString("weekDays");
        // A missing or empty "weekDays" is treated as "0000000", meaning no days.
        boolean[] daysOfWeek = getBooleansFromString(daysOfWeekSTR.equals("") ? "0000000" : daysOfWeekSTR);


        String startTimeSTR = dawnSimulator.optString("start");
        int startTimeHour = 0;
        int startTimeMinute = 0;
        if (!startTimeSTR.equals("")) {
            // This expects "HH:MM": "06:30" gives 6 and 30. A missing "start" falls through to
            // 00:00.
            String startTimeHourSTR = startTimeSTR.substring(0, 2);
            String startTimeMinuteSTR = startTimeSTR.substring(3, 5);

            startTimeHour = Integer.valueOf(startTimeHourSTR);
            startTimeMinute = Integer.valueOf(startTimeMinuteSTR);
        }
        Hour startTime = new Hour(startTimeHour, startTimeMinute);


        String endTimeSTR = dawnSimulator.optString("stop");
        int endTimeHour = 0;
        int endTimeMinute = 0;
        if (!endTimeSTR.equals("")) {
            String endTimeHourSTR = endTimeSTR.substring(0, 2);
            String endTimeMinuteSTR = endTimeSTR.substring(3, 5);

            endTimeHour = Integer.valueOf(endTimeHourSTR);
            endTimeMinute = Integer.valueOf(endTimeMinuteSTR);
        }
        Hour endTime = new Hour(endTimeHour, endTimeMinute);


        boolean stopOnOff = dawnSimulator.optBoolean("stopOnOff");
        int duration = dawnSimulator.optInt("duration");

        JSONObject targetState = dawnSimulator.optJSONObject("targetState");
        int mode = 0;
        // Without "targetState" the schedule falls back to mode 0, scene 100 and brightness 100.
        Object scene = 100;
        int brightness = 100;
        if (targetState != null) {
            mode = getModeIdFromName(targetState.optString("mode"));
            // getSceneFromJSON returns a pair whose first entry is the brightness and whose second
            // is the scene object.
            Object[] modeAndScene = getSceneFromJSON(targetState);
            brightness = (int) modeAndScene[0];
            scene = modeAndScene[1];
        }

        return new DawnSimulator(enabled, startTime, endTime, stopOnOff, duration,
                daysOfWeek, mode, scene, brightness);


    }

    @Override
    public Hour getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Hour time) {
        this.startTime = time;
    }

    @Override
    public Hour getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Hour time) {
        this.endTime = time;
    }
}
