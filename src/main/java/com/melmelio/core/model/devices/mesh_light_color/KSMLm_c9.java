package com.melmelio.core.model.devices.mesh_light_color;

/**
 * Same as SMLm_c9 except for its model name and product id.
 */
public class KSMLm_c9 extends SMLm_c9 {

    public static final String MODEL_NAME = "KSMLm-c9";

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x24};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
}
