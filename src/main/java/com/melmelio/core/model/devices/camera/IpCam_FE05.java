/*
 * Describes the IPCAM-FE05 camera with constant names, its own icon and cover resources, the
 * camera_wifi commercial label and three TP codes. As in IpCam_FE04, its constructor only sets
 * rulesSupported after FenrofenDescriptor has built the property set.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class IpCam_FE05 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "IPCAM-FE05";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "IPCAM-FE05";

    public IpCam_FE05() {
        rulesSupported = true;
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_ipcam_fe05; }

    @Override
    public int getCoverResource() { return R.drawable.cover_ipcam_fe05; }

    /**
     * Returns null rather than a Device instance.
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

    /**
     * The Context is not used; this returns FRIENDLY_NAME just as the no-argument form does.
     */
    @Override
    public String getFriendlyName(Context context) { return FRIENDLY_NAME; }

    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    private static final String TP_VALUE_1 = "630010102";
    private static final String TP_VALUE_2 = "700000013";
    private static final String TP_VALUE_3 = "700000012";

    @Override
    public String[] getTPValue() {
        // A new three-element array is built on each call, in the order the constants are
        // declared, so callers may change it freely.
        return new String[]{ TP_VALUE_1, TP_VALUE_2, TP_VALUE_3 };
    }
}
