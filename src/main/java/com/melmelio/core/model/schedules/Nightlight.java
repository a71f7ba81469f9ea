/*
 * Holds a nightlight schedule with start and end times, weekdays and the inherited
 * mode/scene/brightness. It has no duration and no end-on flag of its own. encodeDescriptionAsJSON
 * writes "HH:MM" start/stop strings, "weekDays" and "targetState", and always sends "stopOnOff" as
 * true. getInstanceFromJSON reads the same keys back from the "d" object of a wrapper. deepClone
 * gives an independent copy of the times, weekdays and scene.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.Hour;

import org.json.JSONException;
import org.json.JSONObject;

public class Nightlight extends Schedule implements StartAndEndTime {
    public static String GATEWARE_SCHEDULE_TYPE = "nightlight";

    public Hour startTime;
    public Hour endTime;

    public Nightlight(boolean enabled, Hour startTime, Hour endTime, boolean[] daysOfWeek, int mode, Object scene, int brightness) {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * This mirrors DawnSimulator.deepClone apart from the two fields this class lacks.
     */
    public Nightlight deepClone() {
        Hour startTimeClone = new Hour(startTime.hourOfDay, startTime.minute);
        Hour endTimeClone = new Hour(endTime.hourOfDay, endTime.minute);

        boolean enabledClone = this.enabled;
        // This requires daysOfWeek to hold at least seven entries.
        boolean[] daysOfWeekClone = new boolean[]{this.daysOfWeek[0], this.daysOfWeek[1], this.daysOfWeek[2], this.daysOfWeek[3], this.daysOfWeek[4], this.daysOfWeek[5], this.daysOfWeek[6]};

        int modeClone = this.mode;
        // mode 1: HSV color array, mode 2: Sequence, other modes: no scene
        Object sceneClone = null;
        // Mode 0 shares the immutable boxed scene, while modes 1 and 2 get new arrays or Sequence
        // objects. Other modes end with a null scene.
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
                // The colors reference passed here is shared with the original Sequence.
                Sequence newSequence = new Sequence(sequence.colors, sequence.preset);
                newSequence.fadeDuration = sequence.fadeDuration;
                newSequence.colorDuration = sequence.colorDuration;

                sceneClone = newSequence;
                break;
        }
        int brightnessClone = this.brightness;

        return new Nightlight(enabledClone, startTimeClone, endTimeClone, daysOfWeekClone, modeClone, sceneClone, brightnessClone);
    }


    /**
     * The default runs 20:00 to 08:00 overnight with no weekdays and brightness 25. For a non-RGB
     * device a temperature of -1 becomes 50.
     */
    public static Nightlight getDefaultNightlight(boolean isRgb, int temperature) {
        float[] a = new float[3];

        Color.colorToHSV(Color.WHITE, a);
        if (!isRgb && temperature == -1) {
            temperature = 50;
        }
        return new Nightlight(true, new Hour(20, 0), new Hour(8, 0), new boolean[]{false, false, false, false, false, false, false}, isRgb ? 1 : 0, (isRgb) ? a : temperature, 25);
    }

    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("start", String.format("%02d", startTime.hourOfDay)
                    + ":" + String.format("%02d", startTime.minute));

            json.put("stop", String.format("%02d", endTime.hourOfDay)
                    + ":" + String.format("%02d", endTime.minute));

            // There is no field behind this key; every encoded nightlight sends true.
            json.put("stopOnOff", true);

            json.put("weekDays", getStringFromBooleans(daysOfWeek));

            json.put("targetState", getTargetState());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static Nightlight getInstanceFromJSON(JSONObject json) {
        // An "empty" wrapper yields null.
        if ("empty".equals(json.optString("type"))) {
            return null;
        }
        boolean enabled = json.optBoolean("enabled");
        JSONObject nightlight = json.optJSONObject("d");

        String daysOfWeekSTR = nightlight.optString("weekDays");
        // Missing weekdays default to "0000000".
        boolean[] daysOfWeek = getBooleansFromString(daysOfWeekSTR.equals("") ? "0000000" : daysOfWeekSTR);


        String startTimeSTR = nightlight.optString("start");
        int startTimeHour = 0;
        int startTimeMinute = 0;
        if (!startTimeSTR.equals("")) {
            // This assumes "HH:MM": "21:45" gives 21 and 45. An empty string leaves 00:00.
            String startTimeHourSTR = startTimeSTR.substring(0, 2);
            String startTimeMinuteSTR = startTimeSTR.substring(3, 5);

            startTimeHour = Integer.valueOf(startTimeHourSTR);
            startTimeMinute = Integer.valueOf(startTimeMinuteSTR);
        }
        Hour startTime = new Hour(startTimeHour, startTimeMinute);

        String endTimeSTR = nightlight.optString("stop");
        int endTimeHour = 0;
        int endTimeMinute = 0;
        if (!endTimeSTR.equals("")) {
            String endTimeHourSTR = endTimeSTR.substring(0, 2);
            String endTimeMinuteSTR = endTimeSTR.substring(3, 5);

            endTimeHour = Integer.valueOf(endTimeHourSTR);
            endTimeMinute = Integer.valueOf(endTimeMinuteSTR);
        }
        Hour endTime = new Hour(endTimeHour, endTimeMinute);


        nightlight.optBoolean("stopOnOff");

        JSONObject targetState = nightlight.optJSONObject("targetState");
        int mode = 0;
        // These are the fallbacks when "targetState" is absent: mode 0, scene 100, brightness 100.
        Object scene = 100;
        int brightness = 100;
        if (targetState != null) {
            mode = getModeIdFromName(targetState.optString("mode"));
            Object[] modeAndScene = getSceneFromJSON(targetState);
            brightness = (int) modeAndScene[0];
            scene = modeAndScene[1];
        }

        return new Nightlight(enabled, startTime, endTime, daysOfWeek, mode, scene, brightness);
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
