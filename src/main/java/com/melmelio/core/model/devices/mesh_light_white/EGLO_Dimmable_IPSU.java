/*
 * Describes the EGLO-Dimmable-IPSU model on MeshLightWhite. Its icon, cover and both names match
 * EGLO_Dimmable, so only MODEL_NAME and PRODUCT_ID tell the two apart. openController returns a
 * MeshController for the given device.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

/**
 * EGLO_Dimmable_IPSU is a model identifier for a dimmable lamp.
 */
public class EGLO_Dimmable_IPSU extends MeshLightWhite {

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    // model names
    public static final String MODEL_NAME = "EGLO-Dimmable-IPSU";

    @Override
    public int getIconResource() {
        return R.drawable.ic_e27_dimmable;
    }

    @Override
    public int getCoverResource() { return R.drawable.cover_e27_dimmable; }

    /**
     * Uses the same resource as getCommercialName below, so both names are identical.
     */
    @Override
    public String getFriendlyName(Context context) {
        return  context.getString(R.string.eglo_dimmable);
    }

    @Override
    public String getCommercialName(Context context) {
        return  context.getString(R.string.eglo_dimmable);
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
     * Creates a Device carrying only this model's name; the other fields keep Device's constructor
     * defaults.
     */
    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    /**
     * 0xAB is 171, which is above 127, so it needs the cast and is stored as -85.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte)0xAB};
}
