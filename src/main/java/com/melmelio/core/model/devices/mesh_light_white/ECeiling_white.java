/*
 * Describes the ECeiling-w white ceiling panel model on MeshLightWhite. It provides the model
 * string and product ID that identify it, ceiling drawables for icon and cover, two localized
 * names and a MeshController factory. Nothing is stored per instance.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

/**
 * ECeiling-w is a model identifier for a white ceiling panel.
 */
public class ECeiling_white extends MeshLightWhite {

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    // model names
    public static final String MODEL_NAME = "ECeiling-w";

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_ceiling_300;
    }

    @Override
    public int getCoverResource() { return R.drawable.cover_eglo_ceiling_300; }

    /**
     * The friendly name uses the general panel string, while getCommercialName below uses the more
     * specific round-ceiling string.
     */
    @Override
    public String getFriendlyName(Context context) {
        return  context.getString(R.string.eglo_panel);
    }

    @Override
    public String getCommercialName(Context context) {
        return  context.getString(R.string.eglo_ceiling_white_round);
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    /**
     * Returns a new Device stamped only with MODEL_NAME.
     */
    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    /**
     * 0x83 is 131, which is above 127, so it is cast and stored as -125.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte)0x83};
}
