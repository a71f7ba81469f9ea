/*
 * Describes one MeshLightColor model whose commercial and friendly names are string constants
 * rather than resources. It also supplies a two-byte product id, its own icon and cover drawables,
 * a fresh MeshController on each openController call, and Devices stamped with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EFraioli_c17 extends MeshLightColor {

    public static final String MODEL_NAME = "EFraioli-c17";
    /**
     * These are plain literals, so getCommercialName and getFriendlyName ignore the Context and
     * never vary by locale.
     */
    public static final String COMMERCIAL_NAME = "EGLO Fraioli";
    public static final String FRIENDLY_NAME = "EFraioli";

    /**
     * 0x78 is 120, inside the byte range; getProductId returns this array itself rather than a
     * copy.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x78};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }
    @Override
    public int getIconResource() {

        return R.drawable.ic_fraioli;
    }

    @Override
    public int getCoverResource() {

        return R.drawable.cover_fraioli;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        // Stamping MODEL_NAME keeps the new Device consistent with getModelName.
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getCommercialName(Context context) {
        return COMMERCIAL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return FRIENDLY_NAME;
    }
}
