/*
 * Data identical to EStrip_3m in drawables and names, set apart only by its model name and
 * two-byte product ID; openController wraps a Device in a new MeshController and getNewDevice
 * returns a Device tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EStrip_5m extends MeshLightColor {

    public static final String MODEL_NAME = "EStrip_5m";
    /**
     * Returned directly by getProductId, so it is shared by all callers and must not be modified.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x4f};


    public int getIconResource(){
        return R.drawable.ic_strip_led_color;
    }
    public int getCoverResource(){ return R.drawable.cover_strip_led_color; }

    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_strip);
    }
    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_strip);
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
        // Same string as MODEL_NAME; update both together.
        return "EStrip_5m";
    }
}
