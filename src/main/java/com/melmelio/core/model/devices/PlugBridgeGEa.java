package com.melmelio.core.model.devices;

/**
 * Same as PlugBridgeGE except for its product id, model name and legacy id.
 */
public class PlugBridgeGEa extends PlugBridgeGE {

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{(byte) 0x00, 0x6B};

    public static final String MODEL_NAME = "SMPWBm10GEa";
    public static final String LEGACY_PRODUCT_ID = "0x0405";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }
}
