/*
 * Describes one white mesh light model by overriding MeshLightWhite's accessors: icon and cover
 * drawables, two display names, a two-byte product id and a model name. Controllers for it are
 * MeshController instances bound to the given Device.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class ELedPlus_TW extends MeshLightWhite {

    public static final String MODEL_NAME = "ELedPlus-TW";

    public static final String COMMERCIAL_NAME = "EGLOLed Plus TW";
    public static final String FRIENDLY_NAME = "ELedPlus TW";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA4};

    @Override
    public int getIconResource() {
        return R.drawable.ic_led_plus;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_connect_ledplus;
    }

    /**
     * Both name getters return constants and never touch the context, so a null context is
     * accepted here.
     */
    @Override
    public String getCommercialName(Context context) {
        return COMMERCIAL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return FRIENDLY_NAME;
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
     * Builds a fresh Device on each call and sets only its model name, which matches what
     * getModelName returns.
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
