package com.melmelio.core.model.devices.mesh_light_color;

/**
 * Same as EPanel_300 except for its model name and product id.
 */
public class EPanel_450 extends EPanel_300 {

    public static final String MODEL_NAME = "EPanel_450";

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x5E};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
}
