package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

/**
 * Mesh color and tunable white light. Driven by MeshController.
 *
 * DeviceDescriptor.initDescriptorMap puts JBT_Gen_Full under the same model name later, so a
 * lookup by name gives JBT_Gen_Full; this class is still reached through its product id.
 */
public class EGLO_RGB_TW extends MeshLightColor {

    public static final String MODEL_NAME = "EGLO-RGB-TW";

    /**
     * MeshDevice reads these two bytes to build the registry key. Chosen apart from every other
     * mesh descriptor, and from DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP, so the lookup stays
     * unique. getProductId returns this same array, so callers must not modify it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x96};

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
        return R.drawable.ic_e27_rgb;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_e27_rgb;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(getModelName());
        return newDevice;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_rgb_tw);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_rgb_tw);
    }
}
