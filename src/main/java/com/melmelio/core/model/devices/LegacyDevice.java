/*
 * Descriptor with no model data: resource ids come back as 0 and the model name, new device,
 * controller and friendly name as null, so callers must handle those empty results; toString gives
 * a fixed label.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Device;

public class LegacyDevice extends DeviceDescriptor {

    @Override
    public int getIconResource() {
        return 0;
    }

    @Override
    public int getCoverResource() {
        return 0;
    }

    @Override
    public Device getNewDevice() {
        return null;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public DeviceController openController(Device device) {
        return null;
    }

    @Override
    public String getFriendlyName(Context c) {
        return null;
    }

    @Override
    public String toString() {
        return "LegacyDevice";
    }
}
