/*
 * Fixed data for one MeshLightColor model whose commercial and friendly names are hard-coded
 * constants rather than string resources; it also gives a model name, two-byte product ID,
 * drawables, a MeshController per Device and new Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESpot_c5 extends MeshLightColor {

    public static final String MODEL_NAME = "ESpot-c5";
    public static final String COMMERCIAL_NAME = "EGLO Spot";
    public static final String FRIENDLY_NAME = "ESpot";
    /**
     * Returned by getProductId without a copy; keep it read-only.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x77};


    public int getIconResource(){
        return R.drawable.ic_spot;
    }
    public int getCoverResource(){ return R.drawable.cover_spot; }

    /**
     * Ignores context, so this name is the same whatever the app locale.
     */
    public String getCommercialName(Context context){
        return COMMERCIAL_NAME;
    }
    public String getFriendlyName(Context context){
        return FRIENDLY_NAME;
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
