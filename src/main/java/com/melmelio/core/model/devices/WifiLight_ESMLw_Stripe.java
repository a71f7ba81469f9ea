/*
 * Describes the ESMLw-Stripe Wi-Fi light strip model to the rest of the app. The model name ties
 * the pieces together: every Device this descriptor creates is stamped with it, and the descriptor
 * reports the same string as its own model name. Each Device is driven through an
 * ESPTouchController and displayed with localized names and strip drawables.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_Stripe extends DeviceDescriptor
{
	/**
	 * Both getNewDevice and getModelName read this field, so a device created here reports the
	 * same name as its descriptor.
	 */
	public static String MODEL_NAME = "ESMLw-Stripe";
	
	public WifiLight_ESMLw_Stripe()
	{
		isWifiESPDevice = true;
		isGatewareDevice = true;
		doRequireInternetAccess = true;
		
		// Property keys go into the inherited list in this fixed order, after the flags are set.
		// The constructor is the only place this descriptor adds keys.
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
		// Builds a new controller on every call for the given Device. Nothing is cached here.
		return new ESPTouchController(device);
	}

	@Override
	public Device getNewDevice()
	{
		Device device = new Device();
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getModelName()
	{
		return MODEL_NAME;
	}

	@Override
	public String getCommercialName(Context context)
	{
		// The Context must be non-null, because the text comes from string resources and so
		// follows the device's locale.
		return context.getString(R.string.eglo_connect_wifi_commercial_name);
	}

	@Override
	public String getFriendlyName(Context context)
	{
		return context.getString(R.string.eglo_stripe_wifi_friendly_name);
	}

	@Override
	public int getIconResource()
	{
		return R.drawable.ic_strip_led_color;
	}

	@Override
	public int getCoverResource()
	{
		return R.drawable.cover_strip_led_color;
	}

}
