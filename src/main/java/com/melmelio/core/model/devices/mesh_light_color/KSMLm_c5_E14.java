package com.melmelio.core.model.devices.mesh_light_color;

/**
 * Same as SMLm_c5_E14 except for its model name and product id.
 */
public class KSMLm_c5_E14 extends SMLm_c5_E14 {

    public static final String MODEL_NAME = "KSMLm-c5-E14";

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x2D};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
}
