/*
 * Overrides MeshLightWhite's accessors for one white mesh panel model: drawable ids, a commercial
 * name and a panel friendly name from string resources, a two-byte product id, and MODEL_NAME.
 * openController binds each given Device to a new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EPanel_white_rectangle extends MeshLightWhite {

    public static final String MODEL_NAME = "EPanel-w-rect";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x82};

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_panel_30x120;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_panel_30x120;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_panel_white_rectangle);
    }

    /**
     * Reads the same panel string resource as the round and square panel models, so all three show
     * one friendly name.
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
     * New Device per call, tagged with MODEL_NAME and otherwise left at its defaults.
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
