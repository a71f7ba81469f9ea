package com.melmelio.core.model.devices;

import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

/**
 * Same as PlugBridgeFR except for its product id, model name and legacy id.
 */
public class PlugBridgeFRa extends PlugBridgeFR {

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{(byte) 0x00, 0x6A};

    public static final String MODEL_NAME = "SMPWBm10FRa";
    public static final String LEGACY_PRODUCT_ID = "0x0404";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        Device device = new BluefiDevice();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }
}
