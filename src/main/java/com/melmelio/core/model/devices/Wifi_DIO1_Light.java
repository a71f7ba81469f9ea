/*
 * Describes the Light-WIFI-DIO1 bulb. MODEL_NAME stamps each new Device and is also reported as
 * the model name. Control goes through an ESPTouchController, and the same sixteen light
 * properties as the ESMLw models are registered. The names come from DIO1-specific string
 * resources, while the icon and cover use different drawable families.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class Wifi_DIO1_Light extends DeviceDescriptor
{
	/**
	 * Both getNewDevice and getModelName use this field, so created devices carry the name this
	 * descriptor reports.
	 */
	public static String MODEL_NAME = "Light-WIFI-DIO1";

	public Wifi_DIO1_Light()
	{
		// The constructor sets only the gateway and internet flags. Any other flag keeps whatever
		// the superclass gives it.
		isGatewareDevice = true;
		doRequireInternetAccess = true;
		// Keys are added once each in this order, matching the ESMLw descriptors' list.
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
	public DeviceController openController(Device device)
	{
		// Builds a new ESPTouchController per call, even though this constructor does not set
		// isWifiESPDevice.
		return new ESPTouchController(device);
	}

	@Override
	public String getCommercialName(Context context)
	{
		// The Context must be non-null, because the text is read from string resources.
		return context.getString(R.string.eglo_wifi_dio1_bulb_commercial_name);
	}

	@Override
	public String getFriendlyName(Context context)
	{
		return context.getString(R.string.eglo_wifi_dio1_bulb_friendly_name);
	}

	@Override
	public int getIconResource()
	{
		// The icon comes from the globe drawable, while the cover uses the e14 drawable.
		return R.drawable.ic_smart_light_color_mesh_globe;
	}

	@Override
	public int getCoverResource()
	{
		return R.drawable.cover_smart_light_color_mesh_e14;
	}

}
