/*
 * Wraps a Device with display data (name, room, image and room uuid) for lists, and passes it
 * between Android components as a Parcelable. Equality and hashing use only the wrapped device's
 * uuid, so two items for the same device are equal whatever their display data.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceItem implements Parcelable, Item {

    public Device device;

    public String displayName;
    public String room;
    public String image;
    public String roomUuid;
    public boolean isDiscoModeCompatible;

    public DeviceItem(Device device) {
        this.device = device;

        displayName = null;
        room = null;
        image = null;
        roomUuid = null;
    }

    /**
     * Copies the display data from another item onto a new device; isDiscoModeCompatible is not
     * copied and starts as false.
     */
    public DeviceItem(Device device, DeviceItem deviceItem) {
        this.device = device;

        displayName = deviceItem.displayName;
        room = deviceItem.room;
        image = deviceItem.image;
        roomUuid = deviceItem.roomUuid;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. isDiscoModeCompatible is not
     * parcelled, so it comes back false.
     */
    public DeviceItem (Parcel in) {
        device = in.readParcelable(Device.class.getClassLoader());
        displayName = in.readString();
        room = in.readString();
        image = in.readString();
        roomUuid = in.readString();
    }

    @Override
    public void writeToParcel (Parcel out, int flags) {
        out.writeParcelable(device, flags);
        out.writeString(displayName);
        out.writeString(room);
        out.writeString(image);
        out.writeString(roomUuid);
    }

    @Override
    public int describeContents () {
        return 0;
    }

    public static final Parcelable.Creator<DeviceItem> CREATOR = new Parcelable.Creator<DeviceItem> () {
        @Override
        public DeviceItem createFromParcel (Parcel in) {
            return new DeviceItem(in);
        }

        @Override
        public DeviceItem[] newArray (int size) {
            return new DeviceItem[size];
        }

    };

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceItem)) return false;
        DeviceItem item = (DeviceItem)o;
        // Both items must hold a device. Two null uuids count as equal.
        return (device.uuid == null) ? (item.device.uuid == null) : device.uuid.equals(item.device.uuid);
    }

    @Override
    public int hashCode () {
        int result = 17;
        // Hashes only the uuid, to stay consistent with equals; a null uuid adds 0, giving 17*31 =
        // 527.
        result = 31 * result + ((device.uuid == null) ? 0 : device.uuid.hashCode());
        return result;
    }

    @Override
    public String toString () {
        return super.toString() + " For " + device;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public boolean isDevice() {
        return true;
    }
}
