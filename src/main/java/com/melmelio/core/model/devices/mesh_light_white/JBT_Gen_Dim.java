/*
 * Describes one white mesh light model on the fixed-temperature base class, reporting drawables,
 * resource-based names, a product id and the model name, and creating a MeshController per Device.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

/**
 * Declares no constructor, so fixedWhiteTemperature keeps whatever
 * MeshLightWhiteFixedTemperature's constructor assigns, unlike the other fixed-temperature models
 * in this package, which set it explicitly.
 */
public class JBT_Gen_Dim extends MeshLightWhiteFixedTemperature {

    public static final String MODEL_NAME = "JBT-Gen-Dim-1";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x9B};

    @Override
    public int getIconResource() {
        return R.drawable.ic_e27_dimmable;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_e27_dimmable;
    }

    /**
     * Both names read the same string resource and need a non-null context.
     */
    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_tunable_white);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_tunable_white);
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

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
