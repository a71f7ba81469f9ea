/*
 * Describes one MeshLightColor model with constant commercial and friendly names, a two-byte
 * product id, shared icon and cover drawables, and a new MeshController on each openController
 * call. getNewDevice returns a Device stamped with MODEL_NAME.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EFrattina_c18 extends MeshLightColor {
    /**
     * Only MODEL_NAME and PRODUCT_ID differ from EFrattina_c27; the names and drawables are
     * identical, so code that tells the two apart must use one of these.
     */
    public static final String MODEL_NAME = "EFrattina-c18";
    public static final String COMMERCIAL_NAME = "EGLO Frattina";
    public static final String FRIENDLY_NAME = "EFrattina";

    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x79};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public byte[] getProductId() {
        // Returns the static array itself, the same instance on each call.
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_fratina;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_fratina;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getCommercialName(Context context) {
        // A constant, so the Context is ignored and the text is the same in every locale.
        return COMMERCIAL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return FRIENDLY_NAME;
    }
}
