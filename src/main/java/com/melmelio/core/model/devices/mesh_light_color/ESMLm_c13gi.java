/*
 * Holds the data for a MeshLightColor model that shares drawables and both name resources with
 * ESMLm_c13g, differing only in model name and product ID; it opens a MeshController per Device
 * and creates Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESMLm_c13gi extends MeshLightColor {

    public static final String MODEL_NAME = "ESMLm-c13gi";
    /**
     * Two-byte ID returned by getProductId as this same array; callers must not modify it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x5A};



    public int getIconResource(){
        return R.drawable.ic_smart_light_color_mesh_globe;
    }
    public int getCoverResource(){ return  R.drawable.cover_smart_light_color_mesh_globe; }

    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_smart_light_color_mesh_13w);
    }
    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_bulb);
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
        // Matches MODEL_NAME; edit both together.
        return "ESMLm-c13gi";
    }
}
