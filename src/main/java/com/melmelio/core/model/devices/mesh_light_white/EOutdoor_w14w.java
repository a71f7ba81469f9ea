/*
 * Describes one white mesh light model whose white temperature is fixed, built on
 * MeshLightWhiteFixedTemperature. The constructor sets fixedWhiteTemperature for this model; the
 * remaining overrides report drawables, resource names, a product id and a model name, and hand
 * out MeshController instances.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class EOutdoor_w14w extends MeshLightWhiteFixedTemperature {

    public static final String MODEL_NAME = "EOutdoor_w14w";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x50};

    /**
     * Runs after the implicit super() call, so the value 20 assigned here replaces any default set
     * by MeshLightWhiteFixedTemperature's constructor.
     */
    public EOutdoor_w14w() {
        fixedWhiteTemperature = 20;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_outdoor;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_outdoor;
    }

    /**
     * Friendly and commercial names read the same string resource, so both change together.
     */
    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_outdoor);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_outdoor);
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
