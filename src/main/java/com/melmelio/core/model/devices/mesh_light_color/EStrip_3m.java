/*
 * Fixed data for one MeshLightColor model: model name, two-byte product ID, icon and cover
 * drawables shared with EStrip_5m, and one string resource used for both commercial and friendly
 * name; it also opens a MeshController per Device and builds tagged Device records.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EStrip_3m extends MeshLightColor {

    public static final String MODEL_NAME = "EStrip_3m";
    /**
     * getProductId hands out this same array; do not write into it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x4e};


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
        // Must equal MODEL_NAME, which getNewDevice stores.
        return "EStrip_3m";
    }
}
