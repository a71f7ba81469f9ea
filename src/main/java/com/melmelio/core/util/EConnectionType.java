/*
 * Lists the connection kinds, each with a text label, and lets them travel through a Parcel.
 * Writing stores the ordinal and then the label; reading picks the constant by ordinal and sets
 * its label.
 */
package com.melmelio.core.util;

import android.os.Parcel;
import android.os.Parcelable;

public enum EConnectionType implements Parcelable{
    B("B"),
    BLE("BLE"),
    WIFI("WIFI"),
    GATEWARE("GATEWARE");

    private String type;

    EConnectionType(String text) {
        type = text;
    }

    public String getType() {
        return type;
    }

    /**
     * The label lives on the single enum constant, so a change here is seen by every user of that
     * constant.
     */
    public void setType(String type) {
        this.type = type;
    }

    // Writes the enum ordinal followed by the type string
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.ordinal());
        parcel.writeString(this.type);
    }

    public static final Creator<EConnectionType> CREATOR = new Creator<EConnectionType>() {
        @Override
        public EConnectionType createFromParcel(Parcel source) {
            // Re-create the enum constant from its ordinal, then restore the type string
            EConnectionType connectionType = EConnectionType.values()[source.readInt()];
            // Reads must follow the write order: the int first, then the string.
            connectionType.setType(source.readString());
            return connectionType;
        }

        @Override
        public EConnectionType[] newArray(int size) {
            return new EConnectionType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


}
