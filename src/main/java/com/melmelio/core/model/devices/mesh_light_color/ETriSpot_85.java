/*
 * Fixed data for one MeshLightColor model that reuses the ESpot_120 drawables and uses one string
 * resource for both friendly and commercial name; it gives a model name, two-byte product ID, a
 * MeshController per Device and Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ETriSpot_85  extends MeshLightColor {

    public static final String MODEL_NAME = "ETriSpot_85";
    /**
     * getProductId returns this array itself, so it must stay unmodified.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x51};

    public int getCoverResource(){
        return R.drawable.cover_eglo_spot_120w;
    }
    public int getIconResource(){
        return R.drawable.ic_eglo_spot_120w;
    }

    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_spot);
    }
    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_spot);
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
        // Must match MODEL_NAME for getNewDevice.
        return "ETriSpot_85";
    }
}
