/*
 * Describes one white mesh light model through MeshLightWhite's overrides: drawables, names from
 * string resources, a two-byte product id and MODEL_NAME, which getNewDevice also stamps on each
 * new Device. openController wraps the given Device in a new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class JBT_Gen_CCT extends MeshLightWhite {

    public static final String MODEL_NAME = "JBT-Gen-CCT-1";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x9A};

    @Override
    public int getIconResource() {
        return R.drawable.ic_e27_tunable_white;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_e27_tunable_white;
    }

    /**
     * Commercial and friendly names read one string resource, so both change together.
     */
    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_tunable_white);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_tunable_white);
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
     * Each call returns a new Device; only its model name is set.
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
