/*
 * Reports one white mesh light model's drawables, localized names, two-byte product id and model
 * name through MeshLightWhite's overrides; openController returns a new MeshController bound to
 * the given Device. Its drawables and friendly-name resource match SMLm_w15, SMLm_w9 and SSMLm_w9.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class SMLm_w13 extends MeshLightWhite {

    public static final String MODEL_NAME = "SMLm-w13";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x14};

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
        return context.getString(R.string.smart_light_mesh);
    }

    /**
     * The commercial-name resource is the only name text that differs from SMLm_w15.
     */
    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.smart_light_white_mesh_13w);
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
     * New Device per call, carrying MODEL_NAME.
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
