/*
 * Describes the IPCAM-FE04 camera by fixed names, its own icon and cover resources, and three TP
 * codes. The constructor only enables rules on top of the base property set, and openController
 * wraps each Device in its own FenrofenController.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class IpCam_FE04 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "IPCAM-FE04";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "IPCAM-FE04";

    public IpCam_FE04() {
        rulesSupported = true;
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_ipcam_fe04; }

    @Override
    public int getCoverResource() { return R.drawable.cover_ipcam_fe04; }

    @Override
    public Device getNewDevice() { return null; }

    @Override
    public DeviceController openController(Device device) {
        // Each call creates a separate FenrofenController.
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

    /**
     * Three TP codes map to this model, the most of any descriptor here, shared only with
     * IpCam_FE05.
     */
    private static final String TP_VALUE_1 = "630010204";
    private static final String TP_VALUE_2 = "700000003";
    private static final String TP_VALUE_3 = "700000002";

    @Override
    public String[] getTPValue() {
        // Returned in the order TP_VALUE_1, TP_VALUE_2, TP_VALUE_3, not sorted, and the array is
        // new on each call.
        return new String[]{ TP_VALUE_1, TP_VALUE_2, TP_VALUE_3 };
    }
}
