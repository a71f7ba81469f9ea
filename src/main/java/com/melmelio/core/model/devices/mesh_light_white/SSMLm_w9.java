/*
 * Reports one white mesh light model's fixed identity through MeshLightWhite's overrides, reusing
 * SMLm_w9's drawables and name resources with its own model name and product id. openController
 * wraps the given Device in a new MeshController, and getNewDevice returns a fresh Device carrying
 * MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class SSMLm_w9 extends MeshLightWhite {
    public static final String MODEL_NAME = "SSMLm-w9";
    /**
     * Written in decimal rather than the hex used elsewhere in this package; it is still a
     * two-byte array, returned as is by getProductId.
     */
    public static final byte[] PRODUCT_ID = {0, 33};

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
