package com.melmelio.core.model.devices;

/**
 * Same as PlugMeshGE except for its product id and model name.
 */
public class PlugMeshAUS extends PlugMeshGE {

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{(byte) 0x00, (byte) 0x8D};

    public static final String MODEL_NAME = "ESMP-Bm10-AUS";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
}
