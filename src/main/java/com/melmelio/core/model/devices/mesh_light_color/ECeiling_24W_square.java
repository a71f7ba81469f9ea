/*
 * Supplies one MeshLightColor model's fixed data: MODEL_NAME, a two-byte PRODUCT_ID, icon and
 * cover drawables, and localized names. openController wraps each Device in a new MeshController,
 * and getNewDevice stamps new Devices with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ECeiling_24W_square extends MeshLightColor {

    public static final String MODEL_NAME = "ECeiling-24W-square";

    /**
     * 0xA8 is 168, which exceeds the byte range, so the cast is required; the stored byte is 168 -
     * 256 = -88.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA8};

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
        return new MeshController(device);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_e27_rgb;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_e27_rgb;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getCommercialName(Context context) {
        // Needs a non-null Context, because the commercial name is read from this model's own
        // string resource.
        return context.getString(R.string.ECeiling_24W_square);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_ceiling);
    }
}
