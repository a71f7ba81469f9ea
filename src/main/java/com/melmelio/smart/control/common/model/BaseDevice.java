/*
 * Parcelable type that carries no state: writeToParcel writes nothing and the Parcel constructor
 * reads nothing, so unparcelling through CREATOR always gives a new, empty BaseDevice.
 */
package com.melmelio.smart.control.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseDevice implements Parcelable, Cloneable {

    // Mandatory field for Parcelable.
    public static final Parcelable.Creator<BaseDevice> CREATOR = new Parcelable.Creator<BaseDevice>() {
        @Override
        public BaseDevice createFromParcel(Parcel in) {
            return new BaseDevice(in);
        }

        @Override
        public BaseDevice[] newArray(int size) {
            return new BaseDevice[size];
        }
    };

    /**
     * Package-private and the only constructor, so code outside this package can neither create
     * nor subclass BaseDevice.
     */
    BaseDevice(Parcel parcel) {
        // Do nothing.
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Do nothing.
    }
}
