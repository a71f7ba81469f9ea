/*
 * Describes the DIOCAM-FI01 camera with constant names and one TP code, and openController wraps
 * each given Device in a new FenrofenController. It is set up like DioCam_FI02 and returns the
 * same icon and cover resources, so only the names and TP code differ between the two.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

/**
 * Plain camera descriptor. Beyond rules support, it keeps the property set exactly as
 * FenrofenDescriptor built it.
 */
public class DioCam_FI01 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "DIOCAM-FI01";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "DIOCAM-FI01";

    public DioCam_FI01() {
        rulesSupported = true;
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_diocam_fi02; }

    @Override
    public int getCoverResource() { return R.drawable.cover_diocam_fi02; }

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

    /**
     * Looks up the camera_wifi string through the Context, so a null Context throws; every
     * descriptor here except the two DioBell ones returns this same label.
     */
    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    private static final String TP_VALUE = "700000004";

    @Override
    public String[] getTPValue() {
        // A new single-entry array is built on each call, so callers cannot alter the stored
        // constant through it.
        return new String[]{ TP_VALUE };
    }
}
