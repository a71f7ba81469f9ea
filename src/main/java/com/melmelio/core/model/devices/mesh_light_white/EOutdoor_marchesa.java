/*
 * Supplies the fixed per-model values of one white mesh light: drawable ids, two resource-based
 * names, a product id, and a model name shared by getNewDevice and getModelName. Each
 * openController call returns a new MeshController for the passed Device.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EOutdoor_marchesa extends MeshLightWhite {

    public static final String MODEL_NAME = "EMarchesa-C";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x89};

    @Override
    public int getIconResource() {
        return R.drawable.ic_marchesa;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_marchesa;
    }

    /**
     * Resolved through the context at call time, so the text depends on the current locale and the
     * context must be non-null.
     */
    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_outdoor_marchesa);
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
     * Each call yields a separate Device with only the model name set.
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
