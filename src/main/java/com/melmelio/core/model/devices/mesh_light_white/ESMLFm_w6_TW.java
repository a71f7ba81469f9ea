/*
 * Describes one white mesh bulb model through MeshLightWhite's overrides: mipmap icon, cover
 * drawable, constant names, a two-byte product id and the model name, with a new MeshController
 * per openController call. Its name constants hold the same text as ESMLFm_w6_Dimmable's, but it
 * extends MeshLightWhite instead of the fixed-temperature base.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class ESMLFm_w6_TW extends MeshLightWhite {

    public static final String MODEL_NAME = "ESMLFm-w6-TW";

    public static final String COMMERCIAL_NAME = "EGLOBulb";
    public static final String FRIENDLY_NAME = "EGLOBulb";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA6};

    @Override
    public int getIconResource() {
        return R.mipmap.ic_eglo_bulb_a60;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_bulb_a60;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    /**
     * Fresh Device per call, with only the model name set.
     */
    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    /**
     * Constants are returned directly, so the context argument is unused and may be null.
     */
    @Override
    public String getCommercialName(Context context) {
        return COMMERCIAL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return FRIENDLY_NAME;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
