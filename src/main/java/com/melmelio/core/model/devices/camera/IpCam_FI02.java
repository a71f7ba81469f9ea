/*
 * Describes the IPCAM-FI02 camera with fixed names and one TP code. It returns the fi03 icon and
 * cover resources, the same ones IpCam_FI03 uses, so the two share artwork and differ only in
 * names and TP code. The constructor only enables rules.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class IpCam_FI02 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "IPCAM-FI02";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "IPCAM-FI02";

    public IpCam_FI02() {
        rulesSupported = true;
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_ipcam_fi03; }

    @Override
    public int getCoverResource() { return R.drawable.cover_ipcam_fi03; }

    @Override
    public Device getNewDevice() { return null; }

    @Override
    public DeviceController openController(Device device) {
        // Builds a separate FenrofenController on each call.
        return  new FenrofenController(device);
    }

    @Override
    public String getModelName() { return MODEL_NAME; }

    @Override
    public String getL4HDeviceType() { return L4HDeviceType; }

    @Override
    public String getFriendlyName() { return FRIENDLY_NAME; }

    /**
     * The Context is ignored; this returns the same constant as getFriendlyName().
     */
    @Override
    public String getFriendlyName(Context context) { return FRIENDLY_NAME; }

    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    private static final String TP_VALUE = "700000010";

    @Override
    public String[] getTPValue() {
        // Single-entry array, rebuilt on each call.
        return new String[]{ TP_VALUE };
    }
}
