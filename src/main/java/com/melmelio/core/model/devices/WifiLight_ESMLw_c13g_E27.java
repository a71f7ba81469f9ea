/*
 * Describes the ESMLw-c13g-E27 Wi-Fi bulb. New Device objects carry MODEL_NAME, which is also what
 * the descriptor reports as its model name. Control goes through an ESPTouchController. Display
 * text comes from string resources and artwork from the c13 drawables. A legacy product id string
 * is also exposed through getLegacyProductId.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_c13g_E27 extends DeviceDescriptor
{
	/**
	 * Both getNewDevice and getModelName read this one field, so the name on created devices
	 * always matches the descriptor's own.
	 */
	public static String MODEL_NAME = "ESMLw-c13g-E27";

	/**
	 * Returned as-is by getLegacyProductId. It is kept as text in hexadecimal notation and never
	 * parsed here. The c14g descriptor holds the same value.
	 */
	public static final String LEGACY_PRODUCT_ID = "0x0444";

	public WifiLight_ESMLw_c13g_E27()
	{
		isWifiESPDevice = true;
		isGatewareDevice = true;
		doRequireInternetAccess = true;
		// The sixteen property keys are appended in this order after the flags. No duplicate check
		// is made, so each key is listed once by hand.
		properties.add("power_state");
		properties.add("light_mode");
		properties.add("color_brightness");
		properties.add("color");
		properties.add("white_brightness");
		properties.add("white_temperature");
		properties.add("scenes");
		properties.add("color_sequence_colors");
		properties.add("color_sequence_preset");
		properties.add("color_sequence_color_duration");
		properties.add("color_sequence_fade_duration");
		properties.add("timer");
		properties.add("dawn_simulator");
		properties.add("presence_simulator");
		properties.add("nightlight");
		properties.add("program");
	}

	@Override
	public DeviceController openController(Device device)
	{
		// Every call wraps the given Device in a fresh ESPTouchController.
		return new ESPTouchController(device);
	}

	@Override
	public String getModelName()
	{
		return MODEL_NAME;
	}

	@Override
	public String getCommercialName(Context context)
	{
		// Both names are looked up through the Context, so it must not be null.
		return context.getString(R.string.eglo_connect_wifi_commercial_name);
	}

	@Override
	public String getFriendlyName(Context context)
	{
		return context.getString(R.string.eglo_bulb_wifi_friendly_name);
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.ic_connect_wifi_c13;
	}

	@Override
	public int getCoverResource()
	{
		return R.drawable.cover_connect_wifi_c13;
	}

	@Override
	public Device getNewDevice()
	{
		Device device = new Device();
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getLegacyProductId()
	{
		return LEGACY_PRODUCT_ID;
	}

}
