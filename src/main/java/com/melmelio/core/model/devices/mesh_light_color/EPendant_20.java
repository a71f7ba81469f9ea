/*
 * Describes one MeshLightColor model: a model name and two-byte product ID, drawables and strings
 * for display, a new MeshController per controlled Device, and new Device records tagged with the
 * model name.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPendant_20  extends MeshLightColor {

    public static final String MODEL_NAME = "EPendant_20";
    /**
     * Returned as this same array, not a copy, so callers must not write into it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x4d};

    public int getIconResource(){ return R.drawable.ic_eglo_pendant; }
    public int getCoverResource(){ return R.drawable.cover_eglo_pendant; }

    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_pendant);
    }
    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_pendant);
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
        // Keep equal to MODEL_NAME, which getNewDevice stores on each Device.
        return "EPendant_20";
    }
}
