/*
 * Describes the DIOCAM-RE02 camera with fixed names, resource ids and a pair of TP codes, and
 * wraps any given Device in a new FenrofenController. Its constructor runs after
 * FenrofenDescriptor's and only sets rulesSupported.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class DioCam_RE02 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "DIOCAM-RE02";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "DIOCAM-RE02";

    public DioCam_RE02() {
        rulesSupported = true;
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_diocam_re02; }

    @Override
    public int getCoverResource() { return R.drawable.cover_diocam_re02; }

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
     * The Context is unused; this gives the same constant as the no-argument form.
     */
    @Override
    public String getFriendlyName(Context context) { return FRIENDLY_NAME; }

    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    /**
     * Two TP codes map to this one model, and getTPValue returns both together.
     */
    private static final String TP_VALUE_1 = "630040304";
    private static final String TP_VALUE_2 = "700000007";

    @Override
    public String[] getTPValue() {
        // The order is TP_VALUE_1 then TP_VALUE_2, in a new two-element array on each call.
        return new String[]{ TP_VALUE_1, TP_VALUE_2 };
    }
}
