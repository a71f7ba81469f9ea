/*
 * Describes the IPCAM-BE02 camera. Its constructor runs after FenrofenDescriptor's, so its
 * removals act on the set the base already built; it then enables rules. The getters return
 * constants, resource ids and two TP codes. Its property changes match DioVdp_B02's, except that
 * it does not add has_door_bell and has_433_ability.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

/**
 * Camera descriptor that adds PIR level and battery properties and removes three flags inherited
 * from FenrofenDescriptor.
 */
public class IpCam_BE02 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "IPCAM-BE02";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "IPCAM-BE02";

    public IpCam_BE02() {
        properties.add("fenrofen_camera_pir_level");
        properties.add("battery_level");

        properties.remove("fenrofen_camera_standby_allowed");
        properties.remove("fenrofen_camera_schedule_allowed");
        properties.remove("fenrofen_camera_sound_detection_allowed");

        rulesSupported = true;
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_ipcam_be02; }

    @Override
    public int getCoverResource() { return R.drawable.cover_ipcam_be02; }

    /**
     * Returns null rather than a new Device, so callers must not use the result as one.
     */
    @Override
    public Device getNewDevice() { return null; }

    @Override
    public DeviceController openController(Device device) {
        return  new FenrofenController(device);
    }

    @Override
    public String getModelName() { return MODEL_NAME; }

    @Override
    public String getL4HDeviceType() { return L4HDeviceType; }

    @Override
    public String getFriendlyName() { return FRIENDLY_NAME; }

    @Override
    public String getFriendlyName(Context context) { return FRIENDLY_NAME; }

    /**
     * Uses the same camera_wifi label as the other cameras here; a null Context throws.
     */
    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    private static final String TP_VALUE_1 = "700000014";
    private static final String TP_VALUE_2 = "700000021";

    @Override
    public String[] getTPValue() {
        // TP_VALUE_1 then TP_VALUE_2, in a fresh array on each call.
        return new String[]{ TP_VALUE_1, TP_VALUE_2 };
    }
}
