/*
 * Holds a motion-sensor and night-light configuration as public fields, with static helpers that
 * map between range ids, slider progress and lux range labels. clone is shallow, so the Object
 * scene fields are shared with the copy.
 */
package com.melmelio.core.model;

public class PIRConfig implements  Cloneable {

    public static int MIN_TIMEOUT_DURATION = 20;
    public static int MAX_TIMEOUT_DURATION = 10*60;

    public int luminosityThreshold;

    public int nightLightEnabled;
    public int motionSensorEnabled;

    public int motionSensorSensitivity;
    public int motionSensorTimeout;

    public int nightLightModeType;
    public int motionSensorModeType;

    public int nightlightBrightness;
    public int motionSensorBrightness;

    public Object nightLightScene;
    public Object motionSensorScene;

    @Override
    public Object clone() {

        Object o = null;
        try {
            // Because the class implements Cloneable, super.clone succeeds, and the catch path
            // with its null result is not reached.
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(System.err);
        }
        return o;
    }

    public static PIRConfig getDefaultPIRConfig() {

        // Every field starts at its Java default of 0 or null.
        return new PIRConfig();
    }

    @Override
    public String toString() {

        return "luminosityThreshold = " + luminosityThreshold
                + " nightLightEnabled = " + nightLightEnabled
                + " motionSensorEnabled = " + motionSensorEnabled
                + " motionSensorSensitivity = " + motionSensorSensitivity
                + " timeout = " + motionSensorTimeout;
    }

    public static int getProgressFromRangeId(int rangeId) {
        // Range ids shift down by one: ids up to 1 give 0, ids 2 to 5 give 1 to 4, and anything
        // above 5 gives 5.
        int progress = 5;
        if (rangeId <= 1) {
            progress = 0;
        } else if (rangeId == 2) {
            progress = 1;
        } else if (rangeId == 3) {
            progress = 2;
        } else if (rangeId == 4) {
            progress = 3;
        } else if (rangeId == 5) {
            progress = 4;
        }

        return progress;
    }

    public static String getLuxRangeStringFromPercent(int percent) {

        // -1 gives an empty label, and any other value takes the first band whose upper bound it
        // does not exceed. For example, 40 gives "31-50 Lux" and 100 gives "101-2000 Lux".
        if (percent == -1) {
            return "";
        } else if (percent <= 5) {
            return "0-5 Lux";
        } else if (percent <= 15) {
            return "6-15 Lux";
        } else if (percent <= 30) {
            return "16-30 Lux";
        } else if (percent <= 50) {
            return "31-50 Lux";
        } else if (percent <= 99) {
            return "51-100 Lux";
        } else {
            return "101-2000 Lux";
        }
    }

    public static int getLuxRangeIdFromProgress(int progress) {

        int result;

        // -1 gives 0, 0 gives 1, progress 1 to 4 gives 2 to 5, and values above 4 give 6. Values
        // below -1 fall into the first band test and give 2.
        if (progress == -1) {
            result = 0;
        } else if (progress == 0) {
            result = 1;
        } else if (progress <= 1) {
            result = 2;
        } else if (progress <= 2) {
            result = 3;
        } else if (progress <= 3) {
            result = 4;
        } else if (progress <= 4) {
            result = 5;
        } else {
            result = 6;
        }

        return result;
    }
}
