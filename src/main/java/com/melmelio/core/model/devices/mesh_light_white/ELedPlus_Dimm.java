/*
 * Describes the ELedPlus-Dimm fixed-temperature white model on MeshLightWhiteFixedTemperature. The
 * constructor sets the inherited temperature, and the getters return the model string, product ID,
 * LED-plus images and a MeshController factory. Unlike every other model here, its commercial and
 * friendly names are hard-coded constants rather than string resources.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

/**
 * ELedPlus-Dimm is a model identifier for a dimmable LED Plus light with a fixed white temperature.
 */
public class ELedPlus_Dimm extends MeshLightWhiteFixedTemperature {

    /**
     * Sets the inherited fixedWhiteTemperature to 100, the same value as the warm-white filament
     * bulbs.
     */
    public ELedPlus_Dimm() {
        fixedWhiteTemperature = 100;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    /**
     * Icon and cover both come from drawables, with differently named resources.
     */
    @Override
    public int getIconResource() {
        return R.drawable.ic_led_plus;
    }

    @Override
    public int getCoverResource() { return R.drawable.cover_connect_ledplus; }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    /**
     * Builds a Device holding only MODEL_NAME, which is declared further down; Java allows this
     * because it is a static constant.
     */
    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    public static final String MODEL_NAME = "ELedPlus-Dimm";
    /**
     * Returned as is by getCommercialName, so this text does not change with locale.
     */
    public static final String COMMERCIAL_NAME = "EGLOLed Plus Dimmable";
    /**
     * Returned by getFriendlyName without any resource lookup.
     */
    public static final String FRIENDLY_NAME = "ELedPlus Dimmable";

    /**
     * The context is ignored; the constant is returned for every caller.
     */
    @Override
    public String getCommercialName(Context context) {
        return COMMERCIAL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return FRIENDLY_NAME;
    }

    /**
     * 0xA5 is 165, which is above 127, so the cast stores it as -91.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA5};
}
