/*
 * Supplies one white mesh light model's fixed values through MeshLightWhite's overrides: shared
 * mesh-light drawables, a friendly name and a model-specific commercial name from string
 * resources, a product id and MODEL_NAME. Control is handed to a new MeshController for each
 * Device passed to openController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class SMLm_w15 extends MeshLightWhite {

    public static final String MODEL_NAME = "SMLm-w15";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x16};

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_white_mesh;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_white_mesh;
    }

    /**
     * Both name getters call context.getString, so output follows the context's locale and a null
     * context throws.
     */
    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_light_mesh);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.smart_light_white_mesh_15w);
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
     * Returns a distinct Device each call, named with MODEL_NAME.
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
