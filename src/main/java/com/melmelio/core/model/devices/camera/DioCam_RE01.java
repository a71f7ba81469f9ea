/*
 * Describes the DIOCAM-RE01 camera. The constructor adds only rules support to the base property
 * set, and each getter returns a constant or a resource id. It shares its icon and cover with
 * DioCam_RE02, so getModelName, getFriendlyName and getTPValue are what tell the two apart.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class DioCam_RE01 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "DIOCAM-RE01";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "DIOCAM-RE01";

    public DioCam_RE01() {
        rulesSupported = true;
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_diocam_re02; }

    @Override
    public int getCoverResource() { return R.drawable.cover_diocam_re02; }

    /**
     * Returns null, so this descriptor never hands out a Device of its own; callers must check
     * before using the result.
     */
    @Override
    public Device getNewDevice() { return null; }

    @Override
    public DeviceController openController(Device device) {
        return  new FenrofenController(device);
    }

    @Override
    public String getModelName() { return MODEL_NAME; }

    @Override
    public String getL4HDeviceType() { return L4HDeviceType; }

    @Override
    public String getFriendlyName() { return FRIENDLY_NAME; }

    @Override
    public String getFriendlyName(Context context) { return FRIENDLY_NAME; }

    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    private static final String TP_VALUE = "700000006";

    @Override
    public String[] getTPValue() {
        // A fresh single-entry array is returned on each call.
        return new String[]{ TP_VALUE };
    }
}
