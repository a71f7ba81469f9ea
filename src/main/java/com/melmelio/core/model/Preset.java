/*
 * Holds one color, temperature and brightness setting and lets Android pass it between components
 * as a Parcel.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Preset implements Parcelable {
    public int color;
    public int temperature;
    public int brightness;

    public Preset(int color, int temperature, int brightness) {
        this.color = color;
        this.temperature = temperature;
        this.brightness = brightness;
    }

    /**
     * Reads the three ints in the same order writeToParcel writes them (color, temperature,
     * brightness); changing the order in one place only would mix up the fields when the Preset is
     * rebuilt.
     */
    private Preset(Parcel in) {
        color = in.readInt();
        temperature = in.readInt();
        brightness = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(color);
        dest.writeInt(temperature);
        dest.writeInt(brightness);
    }

    /**
     * Android uses this to rebuild a Preset from a Parcel and to make arrays of Presets, for
     * example when one is passed in an Intent or Bundle.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Preset createFromParcel(Parcel in) {
            return new Preset(in);
        }

        @Override
        public Preset[] newArray(int size) {
            return new Preset[size];
        }
    };
}
