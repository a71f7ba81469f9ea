package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

/**
 * Bluefi bridge plug, GE variant of PlugBridgeFR with the ge icon and cover. super() registers it
 * by PRODUCT_ID before the flags and properties below are set.
 */
public class PlugBridgeGE extends MeshDevice {

    /**
     * MeshDevice reads these two bytes to build the registry key. Chosen apart from every other
     * mesh descriptor, and from DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP, so the lookup stays
     * unique.
     */
    public static final byte[] PRODUCT_ID = new byte[]{(byte) 0x00, 0x68};

    public static final String MODEL_NAME = "SMPWBm10GE";
    public static final String LEGACY_PRODUCT_ID = "0x0401";

    public PlugBridgeGE() {
        // getProductId is usable here only because PRODUCT_ID is static.
        super();

        isBluefiDevice = true;
        isGatewareDevice = true;
        isActuator = true;
        doNeedInternetAccess = true;
        // The app must not offer a reset for this device.
        canBeResetFromApp = false;
        isBluefiBridge = true;

        properties.add("friendly_name");
        properties.add("power_state");
        properties.add("plidge_power_consumption");
        properties.add("power_consumption_mesh");
        properties.add("power_consumption_history_mesh");
        properties.add("plug_mesh_schedule");
        properties.add("power_consumption_hourly");
        properties.add("power_consumption_daily");
        properties.add("time");
        properties.add("presence_simulator");
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.plug_bridge_wifi);
    }

    @Override
    public String getCommercialName(Context c) {
        return c.getString(R.string.commercial_name_eglo_plug_plus);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_plus_ge;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_plus_ge;
    }

    @Override
    public DeviceController openController(Device device) {
        return new BluefiController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    /**
     * A BluefiDevice, matching the BluefiController returned by openController.
     */
    @Override
    public Device getNewDevice() {
        Device device = new BluefiDevice();
        device.setModelName(getModelName());
        return device;
    }

    /**
     * Hex string identifier, separate from the two-byte PRODUCT_ID.
     */
    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }
}
