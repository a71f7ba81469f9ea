/*
 * Describes the SSMLm-c9i colour mesh light model. It supplies its identifying model string and
 * product ID, a shared icon and cover, localized commercial and friendly names, and a
 * MeshController factory. The class keeps no per-instance state.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

/**
 * SSMLm-c9i is a model identifier for a smart light mesh color device.
 */
public class SSMLm_c9i extends MeshLightColor {

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    // model names
    public static final String MODEL_NAME = "SSMLm-c9i";

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_color_mesh;
    }

    @Override
    public int getCoverResource() { return R.drawable.cover_smart_light_color_mesh; }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.smart_light_color_mesh_9w);
    }

    /**
     * This name uses a different string resource from getCommercialName; both are looked up fresh
     * from the context passed in.
     */
    @Override
    public String getFriendlyName(Context context) {
        return  context.getString(R.string.smart_light_mesh);
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    /**
     * Returns the static PRODUCT_ID array itself, so every instance reports the same two bytes.
     */
    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    /**
     * 0x5C is 92, which fits in a signed byte, so no cast is needed; values from 0x80 upward, as
     * in several white models, need a (byte) cast.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x5C};
}
