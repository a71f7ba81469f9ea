package com.melmelio.core.model.devices.mesh_light_color;

/**
 * Same as ELedPlus except for its model name and product id.
 */
public class ELedRelax extends ELedPlus {

    public static final String MODEL_NAME = "ELedRelax";

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA1};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
}
