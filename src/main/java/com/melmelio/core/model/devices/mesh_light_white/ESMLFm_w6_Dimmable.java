/*
 * Describes one fixed-temperature white mesh bulb model on top of MeshLightWhiteFixedTemperature.
 * The constructor fixes its white temperature after the superclass has initialised, and the
 * overrides report drawables, constant names, a product id and the model name, with MeshController
 * as the controller type.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class ESMLFm_w6_Dimmable extends MeshLightWhiteFixedTemperature {

    public static final String MODEL_NAME = "ESMLFm-w6-Dimm";

    public static final String COMMERCIAL_NAME = "EGLOBulb";
    public static final String FRIENDLY_NAME = "EGLOBulb";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA7};

    /**
     * Assigns the value after super() so it overrides the superclass's; ESMLm_w9w uses the same
     * 100, while EOutdoor_w14w and ESMLm_w9n use 20.
     */
    public ESMLFm_w6_Dimmable() {
        super();
        fixedWhiteTemperature = 100;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_a60_4s_53;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_a60_4s_53;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    /**
     * Constant names ignore the context.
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
