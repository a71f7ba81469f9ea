/*
 * Describes the DIOVDP-B02 device, whose property set includes has_door_bell and battery_level
 * while its commercial name is the camera label. The constructor runs after FenrofenDescriptor's,
 * adds four properties, removes three, and then sets rulesSupported but not mIsDoorbell. The
 * getters return constants, resource ids and two TP codes.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class DioVdp_B02 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "DIOVDP-B02";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "DIOVDP-B02";

    public DioVdp_B02() {
        properties.add("fenrofen_camera_pir_level");
        properties.add("battery_level");
        properties.add("has_door_bell");
        properties.add("has_433_ability");

        // None of these three names is among those just added, so the add and remove blocks could
        // be swapped without changing the final set.
        properties.remove("fenrofen_camera_standby_allowed");
        properties.remove("fenrofen_camera_schedule_allowed");
        properties.remove("fenrofen_camera_sound_detection_allowed");

        rulesSupported = true;
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_diovdp_b02; }

    @Override
    public int getCoverResource() { return R.drawable.cover_diovdp_b02; }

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

    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    private static final String TP_VALUE = "630060101";
    private static final String TP_VALUE2 = "700000019";

    @Override
    public String[] getTPValue() {
        // TP_VALUE comes first, then TP_VALUE2, in a new array on each call.
        return new String[]{ TP_VALUE, TP_VALUE2 };
    }
}
