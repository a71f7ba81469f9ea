/*
 * Describes one fixed-temperature white mesh bulb model. Its constructor sets
 * fixedWhiteTemperature on the MeshLightWhiteFixedTemperature base, and the remaining overrides
 * report shared mesh-light drawables, resource-based names, a product id and the model name,
 * handing control to a new MeshController per Device.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class ESMLm_w9n extends MeshLightWhiteFixedTemperature {

    public static final String MODEL_NAME = "ESMLm-w9n";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x4A};

    /**
     * The explicit super() runs the base constructor first, so the 20 set here is the final value;
     * ESMLm_w9w shares this model's drawables and friendly name but sets 100.
     */
    public ESMLm_w9n() {
        super();
        fixedWhiteTemperature = 20;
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

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_smart_light_white_neutral_mesh_9w);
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
