/*
 * Supplies the fixed identity of one camera model through FenrofenDescriptor overrides: model and
 * friendly names, icon and cover drawables, a commercial name read from string resources, three TP
 * values and an L4H device type. Apart from static constants, the only per-instance state set here
 * is the rulesSupported flag.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

/**
 * Camera descriptor for IPCAM-FI04. Devices of this model are driven by FenrofenController.
 */
public class IpCam_FI04 extends FenrofenDescriptor {
    /**
     * Both name constants hold the same text, so getModelName and the two getFriendlyName
     * overloads return equal strings.
     */
    public final static String MODEL_NAME="IPCAM-FI04";
    public final static String FRIENDLY_NAME="IPCAM-FI04";

    private static final String TP_VALUE_1="630031102";
    private static final String TP_VALUE_2="700000016";
    private static final String TP_VALUE_3="700000015";

    public static final String L4HDeviceType = "L4HCamera";

    public IpCam_FI04(){
        // This is the only constructor, so every instance starts with the inherited rulesSupported
        // flag set to true.
        rulesSupported=true;
    }

    @Override
    public Device getNewDevice() {
        return null;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return FRIENDLY_NAME;
    }

    @Override
    public String getFriendlyName() {
        return FRIENDLY_NAME;
    }

    @Override
    public DeviceController openController(Device device) {
        return new FenrofenController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_ipcam_fi04;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_ipcam_fi04;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.camera_wifi);
    }

    @Override
    public String[] getTPValue() {
        // Builds a new array on each call, in the order TP_VALUE_1, TP_VALUE_2, TP_VALUE_3, so a
        // caller that edits it leaves the constants untouched.
        return new String[]{TP_VALUE_1,TP_VALUE_2,TP_VALUE_3};
    }

    @Override
    public String getL4HDeviceType(){
        return L4HDeviceType;
    }
}
