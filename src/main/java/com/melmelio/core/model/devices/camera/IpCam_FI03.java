/*
 * Describes the IPCAM-FI03 camera. Its constructor runs after FenrofenDescriptor's and only turns
 * on rulesSupported. Its overrides return constant names, the fi03 icon and cover resources shared
 * with IpCam_FI02, the camera_wifi label and one TP code.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class IpCam_FI03 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "IPCAM-FI03";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "IPCAM-FI03";

    public IpCam_FI03() {
        rulesSupported = true;
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_ipcam_fi03; }

    @Override
    public int getCoverResource() { return R.drawable.cover_ipcam_fi03; }

    /**
     * Returns null, so no Device is created here.
     */
    @Override
    public Device getNewDevice() { return null; }

    @Override
    public DeviceController openController(Device device) {
        // Each call builds a new FenrofenController.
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

    /**
     * Looks the label up through the Context, so a null Context throws NullPointerException.
     */
    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    private static final String TP_VALUE = "700000011";

    @Override
    public String[] getTPValue() {
        // A new single-entry array is built on each call.
        return new String[]{ TP_VALUE };
    }
}
