/*
 * Describes one white mesh light model by overriding MeshLightWhite's accessors with its
 * drawables, resource names, two-byte product id and model name, and binds each given Device to a
 * new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class SMLm_w9 extends MeshLightWhite {

    public static final String MODEL_NAME = "SMLm-w9";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x64};

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_white_mesh;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_white_mesh;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_light_mesh);
    }

    /**
     * Uses the same commercial and friendly-name resources as SSMLm_w9; the two models are told
     * apart only by MODEL_NAME and PRODUCT_ID.
     */
    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.smart_light_white_mesh_9w);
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
     * Every call creates a new Device labelled with MODEL_NAME.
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
