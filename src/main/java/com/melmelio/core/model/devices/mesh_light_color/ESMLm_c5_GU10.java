/*
 * Fixed data for a MeshLightColor model, built like ESMLm_c5_E14 but with _gu10 drawables, its own
 * commercial-name string, a different model name and product ID; it opens a MeshController per
 * Device and creates Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESMLm_c5_GU10 extends MeshLightColor {

    public static final String MODEL_NAME = "ESMLm-c5-GU10";
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x3C};


    public int getCoverResource(){
        return R.drawable.cover_smart_light_color_mesh_gu10;
    }
    public int getIconResource(){
        return R.drawable.ic_smart_light_color_mesh_gu10;
    }

    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_bulb);
    }
    public String getCommercialName(Context context){
        return context.getString(R.string.smart_light_color_mesh_5w_gu10);
    }

    /**
     * Each call builds a new MeshController for the given device; no controller is cached here.
     */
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
        // Kept identical to MODEL_NAME.
        return "ESMLm-c5-GU10";
    }
}
