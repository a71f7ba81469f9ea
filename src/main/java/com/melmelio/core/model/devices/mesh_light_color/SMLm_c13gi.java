package com.melmelio.core.model.devices.mesh_light_color;

/**
 * Same as SMLm_c13g except for its model name and product id.
 */
public class SMLm_c13gi extends SMLm_c13g {

    public static final String MODEL_NAME = "SMLm-c13gi";

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x59};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
}
