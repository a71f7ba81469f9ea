package com.melmelio.core.model.devices;

/**
 * Same as PlugBridgeGE except for its product id, model name and legacy id.
 */
public class PlugBridgeUKb extends PlugBridgeGE {

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{(byte) 0x00, (byte) 0x9F};

    public static final String MODEL_NAME = "SMPWBm10UKb";
    public static final String LEGACY_PRODUCT_ID = "0x040c";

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
