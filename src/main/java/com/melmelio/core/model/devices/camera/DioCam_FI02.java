/*
 * Describes the DIOCAM-FI02 camera by fixed names, resource ids and one TP code. Its constructor
 * only turns on rulesSupported and leaves the property set that FenrofenDescriptor built
 * unchanged, because it runs after the base constructor.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class DioCam_FI02 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "DIOCAM-FI02";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "DIOCAM-FI02";

    public DioCam_FI02() {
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
        // A separate FenrofenController is built for every call. This descriptor keeps no reference
        // to it.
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
     * Resolved through the Context on each call, so the text follows that Context's current
     * resources; a null Context throws.
     */
    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    private static final String TP_VALUE = "700000005";

    @Override
    public String[] getTPValue() {
        // One-entry array, rebuilt on each call.
        return new String[]{ TP_VALUE };
    }
}
