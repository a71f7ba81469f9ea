/*
 * Fixed data for one MeshLightColor model: model name, two-byte product ID, drawables also reused
 * by ETriSpot_85, its own commercial-name string, and a friendly-name string shared with
 * ESpot_170, ESpot_225 and ETriSpot_85; it also opens a MeshController per Device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESpot_120 extends MeshLightColor {

    public static final String MODEL_NAME = "ESpot_120";
    /**
     * getProductId returns this very array; callers must not modify it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x32};

    public int getCoverResource(){
        return R.drawable.cover_eglo_spot_120w;
    }
    public int getIconResource(){
        return R.drawable.ic_eglo_spot_120w;
    }

    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_spot);
    }
    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_spot_mesh_120w);
    }

    public DeviceController openController(Device device) {
        return new MeshController(device);
    }
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
    public Device getNewDevice(){
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return  device;
    }
    public String getModelName() {
        // Returns the constant itself, so it always matches what getNewDevice stores.
        return MODEL_NAME;
    }
}
