package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

/**
 * Data for a MeshLightColor model with the same drawables and name resources as ESMLm_c13g; only
 * MODEL_NAME and PRODUCT_ID set it apart. openController binds a new MeshController to the given
 * Device, and getNewDevice returns a fresh Device tagged with MODEL_NAME.
 */
public class ESMLm_c13gs extends MeshLightColor {

    public static final String MODEL_NAME = "ESMLm-c13gs";
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x46};

    public int getCoverResource(){
        return R.drawable.cover_smart_light_color_mesh_globe;
    }
    public int getIconResource(){
        return R.drawable.ic_smart_light_color_mesh_globe;
    }

    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_bulb);
    }
    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_smart_light_color_mesh_13w);
    }

    public DeviceController openController(Device device) {
        return new MeshController(device);
    }
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    /**
     * Only the model name is set; every other Device field keeps the value the Device constructor
     * gives it.
     */
    public Device getNewDevice(){
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return  device;
    }
    public String getModelName() {
        // Same string as MODEL_NAME.
        return "ESMLm-c13gs";
    }
}
