/*
 * Describes the warm-white ST64 filament bulb on MeshLightWhiteFixedTemperature. Its constructor
 * fixes the inherited temperature, and the overrides give the model string, product ID, dedicated
 * images, the names shared with BulbFilamentST64 and a controller factory. Only the constructor
 * writes state.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

/**
 * ST64 is a model identifier for a filament bulb with a fixed warm white temperature.
 */
public class BulbFilamentST64_warm_white extends MeshLightWhiteFixedTemperature {

    /**
     * Each instance sets the inherited fixedWhiteTemperature to 100 when constructed.
     */
    public BulbFilamentST64_warm_white() {
        fixedWhiteTemperature = 100;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    // model names
    public static final String MODEL_NAME = "ESMLFm-w6w-ST64";

    @Override
    public int getIconResource() {
        return R.mipmap.ic_st64_4s_53;
    }

    @Override
    public int getCoverResource() { return R.drawable.cover_st64_4s_53; }

    @Override
    public String getFriendlyName(Context context) {
        return  context.getString(R.string.eglo_bulb);
    }

    @Override
    public String getCommercialName(Context context) {
        return  context.getString(R.string.eglo_bulb_st64);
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
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    /**
     * 0x94 is 148, which is above 127, so the cast is needed and the stored byte is -108.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte)0x94};
}
