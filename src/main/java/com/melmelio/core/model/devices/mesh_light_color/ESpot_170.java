/*
 * Fixed data for one MeshLightColor model with its own drawables and commercial-name string and
 * the friendly-name string it shares with ESpot_120 and ESpot_225; it opens a MeshController per
 * Device and builds Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESpot_170 extends MeshLightColor {

    public static final String MODEL_NAME = "ESpot_170";
    /**
     * Shared array returned without copying by getProductId; keep it read-only.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x33};

    public int getCoverResource(){
        return R.drawable.cover_eglo_spot_170w;
    }
    public int getIconResource(){
        return R.drawable.ic_eglo_spot_170w;
    }

    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_spot);
    }
    public String getCommercialName(Context context){
        return context.getString(R.string.eglo_spot_mesh_170w);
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
        // Reads MODEL_NAME directly, so it cannot drift from getNewDevice.
        return MODEL_NAME;
    }
}
