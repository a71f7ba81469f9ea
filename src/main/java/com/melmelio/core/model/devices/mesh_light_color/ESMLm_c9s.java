/*
 * Data for a third MeshLightColor model sharing the drawables and name resources of ESMLm_c9; its
 * model name and product ID set it apart. It supplies a MeshController for a given Device and
 * builds Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESMLm_c9s extends MeshLightColor {

    public static final String MODEL_NAME = "ESMLm-c9s";
    /**
     * Returned as-is by getProductId, so callers must not write into it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x45};

    public int getCoverResource(){
        return R.drawable.cover_smart_light_color_mesh;
    }
    public int getIconResource(){
        return R.drawable.ic_smart_light_color_mesh;
    }

    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_bulb);
    }
    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_smart_light_color_mesh_9w);
    }

    public DeviceController openController(Device device) {
        return new MeshController(device);
    }
    public byte[] getProductId() {
        return PRODUCT_ID;
    }
    /**
     * Only the model name is set; other Device fields keep their constructor values.
     */
    public Device getNewDevice(){
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return  device;
    }
    public String getModelName() {
        return "ESMLm-c9s";
    }
}
