package com.melmelio.core.model.devices.mesh_light_color;

/**
 * Same as EPanel_120 except for its model name and product id.
 */
public class EPanel_120_10 extends EPanel_120 {

    public static final String MODEL_NAME = "EPanel-120-10";

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x7C};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
}
