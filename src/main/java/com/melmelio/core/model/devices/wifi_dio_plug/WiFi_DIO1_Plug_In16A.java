/*
 * Describes a Wi-Fi plug model with power metering. Its constructor sets the inherited Wi-Fi,
 * gateway and internet-access flags and adds seven capability keys. The last two keys name power
 * consumption and its history, which the 10A descriptors lack. Names and images come from Android
 * resources, and openController gives each device a new ESPTouchController.
 */
package com.melmelio.core.model.devices.wifi_dio_plug;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

public class WiFi_DIO1_Plug_In16A extends DeviceDescriptor {
	/**
	 * The model string written into each Device from getNewDevice and returned by getModelName.
	 */
	public static String MODEL_NAME = "CSMPpw-i16-SC";

	public WiFi_DIO1_Plug_In16A() {
		isWifiESPDevice = true;
		isGatewareDevice = true;
		doRequireInternetAccess = true;
		properties.add("power_state");
		properties.add("plug_power_control");
		properties.add("presence_simulator");
		properties.add("plug_led");
		properties.add("plug_mesh_schedule");
		properties.add("power_consumption_mesh");
		properties.add("power_consumption_history_mesh");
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
		return context.getString(R.string.chacon_wifi_plug_commercial_name);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.chacon_plug_wifi_power_friendly_name);
	}

	@Override
	public int getIconResource() {
		return R.mipmap.ic_chacon_plug_wifi_power;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_chacon_plug_wifi_power;
	}
}
