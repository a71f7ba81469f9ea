/*
 * Holds the per-model constants of one square white mesh panel and exposes them through
 * MeshLightWhite's overrides; names are looked up in string resources, and control goes through a
 * new MeshController for each Device passed to openController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EPanel_white_square extends MeshLightWhite {

    public static final String MODEL_NAME = "EPanel-w-square";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x81};

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_surface_square;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_surface_square;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_panel_white_square);
    }

    /**
     * Shares the panel friendly-name resource with the other panel models, while getCommercialName
     * uses a model-specific string.
     */
    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_panel);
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
     * Creates a fresh Device each call and stamps it with MODEL_NAME.
     */
    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
