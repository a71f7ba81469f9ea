package com.melmelio.core.model.devices;

import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

/**
 * Same as PlugBridgeFR except for its product id, model name and legacy id.
 */
public class PlugBridgeFRb extends PlugBridgeFR {

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{(byte) 0x00, (byte) 0x9C};

    public static final String MODEL_NAME = "SMPWBm10FRb";
    public static final String LEGACY_PRODUCT_ID = "0x0409";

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
