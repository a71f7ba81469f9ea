/*
 * Models a named group of devices as a Parcelable Item, identified by uuid for equality and
 * hashing, and picks which member device represents the group for mesh control. Its device list is
 * written with the standard list writer and read back with DeviceItem's class loader.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupItem implements Parcelable, Item {

    public String uuid;

    public String displayName; // Name of the group
    public String image;
    public int groupId;

    public ArrayList<DeviceItem> deviceItems;  // List of the devices in the group

    public int type;
    /**
     * The initial value true is also applied when unparcelling, because the flag is not parcelled.
     */
    public boolean isDiscoModeCompatible = true;

    public GroupItem(String uuid, String displayName, String image, int groupId, int type) {
        this.uuid = uuid;
        this.displayName = displayName;
        this.image = image;
        this.groupId = groupId;
        this.deviceItems = new ArrayList<>();
        this.type = type;
    }

    /**
     * Reads fields in the order writeToParcel writes them; the list is created first because
     * readList fills an existing list.
     */
    private GroupItem (Parcel in) {
        uuid = in.readString();
        displayName = in.readString();
        image = in.readString();
        groupId = in.readInt();
        deviceItems = new ArrayList<>();
        in.readList(deviceItems, DeviceItem.class.getClassLoader());
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uuid);
        out.writeString(displayName);
        out.writeString(image);
        out.writeInt(groupId);
        out.writeList(deviceItems);
        out.writeInt(type);
    }

    @Override
    public int describeContents () {
        return 0;
    }

    public static final Parcelable.Creator<GroupItem> CREATOR = new Parcelable.Creator<GroupItem>() {
        @Override
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        @Override
        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }

    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupItem)) return false;
        GroupItem groupItem = (GroupItem)o;
        // Equality ignores the name, members and type, and two groups with null uuids are equal.
        return (uuid == null) ? (groupItem.uuid == null) : uuid.equals(groupItem.uuid);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public boolean isDevice() { return false; }

    /**
     * Considers only valid mesh lights or plugs. The first color light wins at once; failing that,
     * the last plain light wins, and failing that, the first other device. For example, [plug A,
     * light B, light C] gives C. Returns null for a null list or when nothing matches.
     */
    public Device getTopPriorityMeshDevice() {

        Device result = null;
        if (deviceItems == null) {
            return result;
        }
        for (DeviceItem item : deviceItems) {
            if (item.device.isValid() && item.device.isMeshLightOrPlug()) {
                if (item.device.isColorLight()) {
                    result = item.device;
                    break;
                } else if (item.device.isLight()) {
                    result = item.device;
                } else if (result == null) {
                    result = item.device;
                }
            }
        }
        return result;
    }
}
