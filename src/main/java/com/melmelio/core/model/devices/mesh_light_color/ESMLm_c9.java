/*
 * Fixed data for one MeshLightColor model: model name, two-byte product ID, icon and cover
 * drawables, and names from string resources, together with a MeshController per Device and new
 * Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESMLm_c9 extends MeshLightColor {

    public static final String MODEL_NAME = "ESMLm-c9";
    /**
     * getProductId returns this array directly, so it must stay unmodified.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x23};


    public int getIconResource(){
        return R.drawable.ic_smart_light_color_mesh;
    }
    public int getCoverResource(){ return R.drawable.cover_smart_light_color_mesh;}

    /**
     * This string resource is also used by ESMLm_c9i and ESMLm_c9s.
     */
    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_smart_light_color_mesh_9w);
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
        return device;
    }
    public String getModelName() {
        return "ESMLm-c9";
    }
}
