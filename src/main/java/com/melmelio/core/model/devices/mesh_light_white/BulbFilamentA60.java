/*
 * Describes a white filament mesh bulb in the A60 shape through MeshLightWhite. It exposes the
 * model string and product ID that identify it, picks the A60 icon and cover, reads both names
 * from string resources, and hands control to a MeshController. No fields are set per instance.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

/**
 * A60 is a model identifier for a mesh white filament bulb.
 */
public class BulbFilamentA60 extends MeshLightWhite {

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    // model names
    public static final String MODEL_NAME = "ESMLFm-w6-A60";

    /**
     * Unlike the colour models, the icon comes from the mipmap resources while the cover still
     * comes from drawables.
     */
    @Override
    public int getIconResource() {
        return R.mipmap.ic_a60;
    }

    @Override
    public int getCoverResource() { return R.drawable.cover_a60; }

    @Override
    public String getFriendlyName(Context context) {
        return  context.getString(R.string.eglo_bulb);
    }

    @Override
    public String getCommercialName(Context context) {
        return  context.getString(R.string.eglo_bulb_a60);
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
     * Returns an unsaved Device tagged only with this model's name.
     */
    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x73};
}
