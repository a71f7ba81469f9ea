package com.melmelio.core.model.devices;

import com.melmelio.core.R;

/**
 * Same as PlugMeshFR except for its product id, model name, and its ge icon and cover.
 */
public class PlugMeshGE extends PlugMeshFR {

    /**
     * MeshDevice reads these two bytes to build the registry key; they differ from every other
     * mesh descriptor.
     */
    public static final byte[] PRODUCT_ID = new byte[]{(byte) 0x00, 0x53};

    public static final String MODEL_NAME = "ESMP-Bm10-GE";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_plus_ge;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_plus_ge;
    }
}
