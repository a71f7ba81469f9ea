/*
 * Describes another MeshLightColor model that shares its icon, cover and string resources with
 * EPendant_20 and differs only in model name and product ID; it opens a MeshController per Device
 * and creates Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPendant_30  extends MeshLightColor {

    public static final String MODEL_NAME = "EPendant_30";
    /**
     * getProductId returns this array itself, so writes by a caller would alter it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x4c};


    public int getIconResource(){
        return R.drawable.ic_eglo_pendant;
    }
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
        // Same text as MODEL_NAME; change both together.
        return "EPendant_30";
    }
}
