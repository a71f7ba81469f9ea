/*
 * Fixed data for one MeshLightColor model, laid out like ESpot_120 and ESpot_170 with its own
 * drawables, commercial-name string, model name and product ID; openController binds a new
 * MeshController to a Device and getNewDevice tags a fresh Device with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESpot_225 extends MeshLightColor {

    public static final String MODEL_NAME = "ESpot_225";
    /**
     * getProductId returns this array itself, so it must not be changed.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x34};

    public int getCoverResource(){
        return R.drawable.cover_eglo_spot_225w;
    }
    public int getIconResource(){
        return R.drawable.ic_eglo_spot_225w;
    }

    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_spot);
    }
    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_spot_mesh_225w);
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
        // Uses the constant, matching what getNewDevice stores.
        return MODEL_NAME;
    }
}
