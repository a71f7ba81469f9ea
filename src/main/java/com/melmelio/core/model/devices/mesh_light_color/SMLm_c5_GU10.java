package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

/**
 * Mesh color spot, 5 W GU10. Driven by MeshController.
 */
public class SMLm_c5_GU10 extends MeshLightColor {

    public static final String MODEL_NAME = "SMLm-c5-GU10";

    /**
     * MeshDevice reads these two bytes to build the registry key. Chosen apart from every other
     * mesh descriptor, and from DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP, so the lookup stays
     * unique. getProductId returns this same array, so callers must not modify it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x3A};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_color_mesh_gu10;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_color_mesh_gu10;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(getModelName());
        return newDevice;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_light_mesh);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.smart_light_color_mesh_5w_gu10);
    }
}
