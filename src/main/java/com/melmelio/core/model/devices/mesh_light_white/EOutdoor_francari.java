/*
 * Describes one white mesh light model by overriding MeshLightWhite's accessors with its
 * drawables, localized names, a two-byte product id and a model name; openController wraps any
 * given Device in a new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EOutdoor_francari extends MeshLightWhite {

    public static final String MODEL_NAME = "EFrancari-C";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x8A};

    @Override
    public int getIconResource() {
        return R.drawable.ic_francari;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_francari;
    }

    /**
     * Names come from string resources, so they follow the context's locale, and a null context
     * throws NullPointerException.
     */
    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_outdoor_francari);
    }

    @Override
    public String getFriendlyName(Context context) {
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

    /**
     * Returns a new Device per call whose model name is MODEL_NAME, the same string getModelName
     * reports.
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
