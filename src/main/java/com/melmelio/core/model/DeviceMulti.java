/*
 * A Device that sets its uuid, name and model fields directly rather than through the base
 * constructors, and that isValid always reports as valid.
 */
package com.melmelio.core.model;

import com.melmelio.core.model.devices.DeviceDescriptor;

public class DeviceMulti extends Device {

    public DeviceMulti() {
    }

    public DeviceMulti(String uuid) {
        this.uuid = uuid;
    }

    public DeviceMulti(String uuid, String name) {
        this(uuid);
        this.friendlyName = name;
    }

    public DeviceMulti(String uuid, String friendlyName, String modelName) {
        this(uuid, friendlyName);

        this.modelName = modelName;

        // Looks up the descriptor for any model name, but sets up the connection type only when a
        // model name is given.
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(this.modelName);
        if (this.modelName != null) {

            initConnectionType();
        }
    }

    @Override
    public boolean isValid() {

        return true;
    }
}
