package com.melmelio.core.model.devices.mesh_light_color;

/**
 * Same as EGLO_RGB_TW except for its model name and product id.
 */
public class EGLO_RGB_TW_IPSU extends EGLO_RGB_TW {

    public static final String MODEL_NAME = "EGLO-RGB-TW-IPSU";

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA9};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
}
