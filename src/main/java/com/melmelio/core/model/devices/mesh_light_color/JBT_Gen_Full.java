/*
 * Fixed data for one MeshLightColor model whose MODEL_NAME differs from the class name; one string
 * resource serves as both commercial and friendly name, and it supplies a product ID, drawables, a
 * MeshController per Device and Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class JBT_Gen_Full extends MeshLightColor {

    public static final String MODEL_NAME = "EGLO-RGB-TW";
    /**
     * 0x99 is 153, above the byte maximum of 127, so the cast is needed and stores -103;
     * getProductId returns this array without copying.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, (byte) 0x99};

    public int getIconResource(){
        return R.drawable.ic_e27_rgb;
    }
    public int getCoverResource(){ return R.drawable.cover_e27_rgb; }
    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_rgb_tw);
    }
    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_rgb_tw);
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
        return MODEL_NAME;
    }
}
