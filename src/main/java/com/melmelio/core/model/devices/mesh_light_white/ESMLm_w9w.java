/*
 * Supplies the per-model values for a fixed-temperature white mesh bulb close to ESMLm_w9n: same
 * drawables and friendly-name resource, but its own commercial string, product id, model name and
 * temperature value. A MeshController is created for each Device given to openController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class ESMLm_w9w extends MeshLightWhiteFixedTemperature {

    public static final String MODEL_NAME = "ESMLm-w9w";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x49};

    /**
     * Set after super() returns, so 100 replaces the base class's value for every instance of this
     * model.
     */
    public ESMLm_w9w() {
        super();
        fixedWhiteTemperature = 100;
    }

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
        return context.getString(R.string.eglo_bulb);
    }

    /**
     * Needs a non-null context, since the name is read from string resources.
     */
    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_smart_light_white_warm_mesh_9w);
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
