package com.melmelio.core.model.devices;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

/**
 * Same as PlugBridgeFR except for its product id, model name, legacy id, and its ge icon and cover.
 */
public class PlugBridgeGE extends PlugBridgeFR {

    /**
     * MeshDevice reads these two bytes to build the registry key. Chosen apart from every other
     * mesh descriptor, and from DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP, so the lookup stays
     * unique.
     */
    public static final byte[] PRODUCT_ID = new byte[]{(byte) 0x00, 0x68};

    public static final String MODEL_NAME = "SMPWBm10GE";
    public static final String LEGACY_PRODUCT_ID = "0x0401";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_plus_ge;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_plus_ge;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    /**
     * A BluefiDevice, matching the BluefiController returned by openController.
     */
    @Override
    public Device getNewDevice() {
        Device device = new BluefiDevice();
        device.setModelName(getModelName());
        return device;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }
}
