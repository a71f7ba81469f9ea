/*
 * Fixed data for a MeshLightColor model that uses its own _e14 drawables and commercial-name
 * string but the shared bulb friendly-name string; it hands out a MeshController per Device and
 * new Device records tagged with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESMLm_c5_E14 extends MeshLightColor {

    public static final String MODEL_NAME = "ESMLm-c5-E14";
    /**
     * Shared static array: getProductId returns it without copying, so it must not be written to.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x0, 0x3D};

    public int getCoverResource(){
        return R.drawable.cover_smart_light_color_mesh_e14;
    }
    public int getIconResource(){
        return R.drawable.ic_smart_light_color_mesh_e14;
    }

    public String getFriendlyName(Context context){
        return context.getString(R.string.eglo_bulb);
    }
    public String getCommercialName(Context context){
        return context.getString(R.string.smart_light_color_mesh_5w_e14);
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
        // Must match MODEL_NAME, which getNewDevice writes.
        return "ESMLm-c5-E14";
    }
}
