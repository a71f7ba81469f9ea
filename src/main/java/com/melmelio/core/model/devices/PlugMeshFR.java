package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

/**
 * Bluetooth mesh plug without Wi-Fi, driven by MeshController like the mesh lights. It has the
 * bridge plugs' power and consumption keys (without the Wi-Fi ones), plug_led, and the mesh
 * network keys. DeviceUtils.isPlugMesh lists its model name.
 */
public class PlugMeshFR extends MeshDevice {

    /**
     * MeshDevice reads these two bytes to build the registry key. Chosen apart from every other
     * mesh descriptor, and from DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP, so the lookup stays
     * unique.
     */
    public static final byte[] PRODUCT_ID = new byte[]{(byte) 0x00, 0x52};

    public static final String MODEL_NAME = "ESMP-Bm10-FR";

    public PlugMeshFR() {
        super();

        isActuator = true;

        properties.add("power_state");
        properties.add("plug_led");
        properties.add("power_consumption_mesh");
        properties.add("power_consumption_history_mesh");
        properties.add("plug_mesh_schedule");
        properties.add("power_consumption_hourly");
        properties.add("power_consumption_daily");
        properties.add("time");
        properties.add("presence_simulator");
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("mesh_ota");
        properties.add("power_loss_recovery");
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.smart_plug);
    }

    @Override
    public String getCommercialName(Context c) {
        return c.getString(R.string.commercial_name_eglo_plug_plus);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_plus_fr;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_plus_fr;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(getModelName());
        return device;
    }
}
