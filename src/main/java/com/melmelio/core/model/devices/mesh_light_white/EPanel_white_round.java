/*
 * Reports the fixed values for one round white mesh panel model through MeshLightWhite's
 * overrides: drawables, localized names, a product id and a model name. Devices of this model are
 * controlled by a fresh MeshController per openController call.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EPanel_white_round extends MeshLightWhite {

    public static final String MODEL_NAME = "EPanel-w-round";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x80};

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_surface_round;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_surface_round;
    }

    /**
     * Both names come from context.getString, so they depend on the context's locale and need a
     * non-null context.
     */
    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_panel_white_round);
    }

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
     * Leaves every Device field but the model name at its default.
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
