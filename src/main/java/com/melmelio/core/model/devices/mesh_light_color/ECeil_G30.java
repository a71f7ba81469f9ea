/*
 * Describes one MeshLightColor model: a model name, a two-byte product id, icon and cover
 * drawables, two localized names and a MeshController factory. getNewDevice stamps each new Device
 * with MODEL_NAME, so the stored model name matches getModelName.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ECeil_G30 extends MeshLightColor {

    public static final String MODEL_NAME = "ECeil_G30";

    /**
     * getProductId hands out this same static array instance on every call, not a copy.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x35};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        // A new MeshController is created on each call, and nothing is cached in the descriptor.
        return new MeshController(device);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_ceiling_300;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_ceiling_300;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_ceiling);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_ceiling_mesh_300mm);
    }
}
