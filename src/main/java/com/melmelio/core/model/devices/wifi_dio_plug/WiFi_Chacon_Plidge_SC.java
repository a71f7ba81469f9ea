/*
 * Describes a Wi-Fi plug model. The constructor turns on the inherited isWifiESPDevice,
 * isGatewareDevice, doRequireInternetAccess and isDIO1WifiBridge flags and adds six capability
 * keys. Display names and images resolve through Android resources, and devices are driven by a
 * new ESPTouchController each time one is opened.
 */
package com.melmelio.core.model.devices.wifi_dio_plug;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

public class WiFi_Chacon_Plidge_SC extends DeviceDescriptor {
	/**
	 * The model string shared by getNewDevice and getModelName.
	 */
	public static String MODEL_NAME = "CSMPBwd-16-SC";

	public WiFi_Chacon_Plidge_SC() {
		isWifiESPDevice = true;
		isGatewareDevice = true;
		doRequireInternetAccess = true;
		isDIO1WifiBridge = true;
		properties.add("power_state");
		properties.add("plug_power_control");
		properties.add("plug_led");
		properties.add("presence_simulator");
		properties.add("plug_mesh_schedule");
		properties.add("dio1_pairing");
	}

	@Override
	public Device getNewDevice() {
		Device device = new Device();
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}

	@Override
	public DeviceController openController(Device device) {
		return new ESPTouchController(device);
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.chacon_wifi_plidge_commercial_name);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.chacon_wifi_plidge_friendly_name);
	}

	@Override
	public int getIconResource() {
		return R.mipmap.ic_chacon_plug_bridge_sc;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_chacon_plug_bridge_sc;
	}
}
