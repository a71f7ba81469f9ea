/*
 * Data for a MeshLightColor model that reuses the drawables and both name resources of ESMLm_c9;
 * only MODEL_NAME and PRODUCT_ID differ. openController wraps the given Device in a new
 * MeshController and getNewDevice returns a Device tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESMLm_c9i extends MeshLightColor {

    public static final String MODEL_NAME = "ESMLm-c9i";
    /**
     * Exposed by getProductId without a copy; treat as read-only.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x54};


    public int getIconResource(){
        return R.drawable.ic_smart_light_color_mesh;
    }
    public int getCoverResource(){ return R.drawable.cover_smart_light_color_mesh;}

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
        // Equal to MODEL_NAME; change both at once.
        return "ESMLm-c9i";
    }
}
