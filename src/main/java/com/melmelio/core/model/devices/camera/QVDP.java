/*
 * Describes a generic QVDP model backed by GatewareController, and its constructor marks it as a
 * gateware device that needs internet access. Its names are literals and its drawables are
 * resources.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

public class QVDP extends DeviceDescriptor {
    public final static String MODEL_NAME="QVDPGeneric";

    public QVDP(){
        // Sets both inherited flags on every instance, and nothing in this class clears them.
        isGatewareDevice=true;
        doRequireInternetAccess=true;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        // Stamping MODEL_NAME keeps the new Device's model name equal to what getModelName
        // reports.
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public DeviceController openController(Device device) {
        return new GatewareController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_diovdp_b02;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_diovdp_b02;
    }

    @Override
    public String getCommercialName(Context context) {
        // The Context is unused, so the commercial and friendly names are the same literal in
        // every locale.
        return "QVDP";
    }

    @Override
    public String getFriendlyName(Context context) {
        return "QVDP";
    }
}
