/*
 * Models a presence simulation: a day split into 24 hourly on/off slots, a random flag, the
 * weekdays it applies to, optional on and off levels, and, inherited from Schedule, an optional
 * light scene. Instances come from the constructors, the two default factories or JSON parsing,
 * and leave through one of three encoders. encodeDescriptionAsJSON and getInstanceFromJSON share a
 * readable card where "hours" and "weekDays" are strings of 0 and 1. encodeDescriptionAsJSON2 and
 * getInstanceFromJSON2 share a single long with each flag packed as a bit. deepClone gives a copy
 * whose hour and day arrays are new.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing a presence simulation
 */
public class PresenceSimulator extends Schedule
{
	public static String	GATEWARE_SCHEDULE_TYPE	= "presence";

	// Table of 24 booleans, one for each hour of a day. The table index represent the hour (Ex: 0 = 00h00-00h59, 1 =
	// 01h00-01h59...)
	// Each hour is planned ON or OFF depending of the boolean value (true = ON, false = OFF)
	public boolean[]		schedule;
	// Encoded as "random" in the JSON description
	public boolean			randomSchedule;
	/**
	 * Any value above -1, here and in stopOnLevel, is written as "onLevel" or "offLevel" by the
	 * encoders, and a missing key parses back to -1.
	 */
	public int				startOnLevel			= -1;	// -1 means not set
	public int				stopOnLevel				= -1;	// -1 means not set

	/**
	 * Default hours: 06h00-10h59 and 18h00-22h59 are ON, all others OFF. The factories pass a
	 * clone so that editing a default instance leaves this table as is.
	 */
	public static final boolean[] defaultSchedule = { false, false, false, false, false, false, true, true, true, true, true, false,
			false, false, false, false, false, false, true, true, true, true, true, false };

	/** Empty PresenceSimulator */
	public PresenceSimulator(boolean enabled, boolean[] schedule2, boolean randomSchedule, boolean[] daysOfWeek2)
	{
		// Uses the Schedule constructor that sets no mode, so scheduleMode, scene and brightness
		// keep their defaults (null, null, 0).
		super(enabled, daysOfWeek2);
		this.schedule = schedule2;
		this.randomSchedule = randomSchedule;
		// -1 matches none of the mode constants; encodeDescriptionAsJSON skips the target state
		// because scene is null.
		this.mode = -1;
	}

	/** Filled PresenceSimulator */
	public PresenceSimulator(boolean enabled, boolean[] schedule2, boolean randomSchedule, boolean[] daysOfWeek2, int mode, Object scene,
			int brightness)
	{
		// The Schedule constructor derives scheduleMode from mode, so a mode outside 0 to 2
		// becomes WHITE.
		super(enabled, daysOfWeek2, mode, scene, brightness);
		this.schedule = schedule2;
		this.randomSchedule = randomSchedule;
	}

	/** Empty PresenceSimulator without scene and brightness */
	public PresenceSimulator(boolean enabled, boolean[] schedule2, boolean randomSchedule, boolean[] daysOfWeek2, int startOnLevel, int stopOnLevel)
	{
		this(enabled, schedule2, randomSchedule, daysOfWeek2);
		this.startOnLevel = startOnLevel;
		this.stopOnLevel = stopOnLevel;
	}

	/** Filled PresenceSimulator with scene and brightness */
	public PresenceSimulator(boolean enabled, boolean[] schedule2, boolean randomSchedule, boolean[] daysOfWeek2, int mode, Object scene,
			int brightness, int startOnLevel, int stopOnLevel)
	{

		this(enabled, schedule2, randomSchedule, daysOfWeek2, mode, scene, brightness);
		this.startOnLevel = startOnLevel;
		this.stopOnLevel = stopOnLevel;
	}

	public PresenceSimulator deepClone()
	{

		// Copies the 24 hours and 7 days element by element, so the source arrays need at least
		// those lengths or an ArrayIndexOutOfBoundsException is thrown.
		final boolean[] scheduleClone = new boolean[24];
		scheduleClone[0] = this.schedule[0];
		scheduleClone[1] = this.schedule[1];
		scheduleClone[2] = this.schedule[2];
		scheduleClone[3] = this.schedule[3];
		scheduleClone[4] = this.schedule[4];
		scheduleClone[5] = this.schedule[5];
		scheduleClone[6] = this.schedule[6];
		scheduleClone[7] = this.schedule[7];
		scheduleClone[8] = this.schedule[8];
		scheduleClone[9] = this.schedule[9];
		scheduleClone[10] = this.schedule[10];
		scheduleClone[11] = this.schedule[11];
		scheduleClone[12] = this.schedule[12];
		scheduleClone[13] = this.schedule[13];
		scheduleClone[14] = this.schedule[14];
		scheduleClone[15] = this.schedule[15];
		scheduleClone[16] = this.schedule[16];
		scheduleClone[17] = this.schedule[17];
		scheduleClone[18] = this.schedule[18];
		scheduleClone[19] = this.schedule[19];
		scheduleClone[20] = this.schedule[20];
		scheduleClone[21] = this.schedule[21];
		scheduleClone[22] = this.schedule[22];
		scheduleClone[23] = this.schedule[23];

		final boolean[] daysOfWeekClone = { this.daysOfWeek[0], this.daysOfWeek[1], this.daysOfWeek[2], this.daysOfWeek[3], this.daysOfWeek[4],
				this.daysOfWeek[5], this.daysOfWeek[6] };
		// The scene copy depends on mode; a mode of -1 matches no case and leaves the clone
		// without a scene.
		Object sceneClone = null;

		switch (this.mode)
		{
			case Schedule.SCHEDULE_MODE_COLOR:
				// Colour scenes are HSV triples, copied into a new array.
				final float[] colorScene = (float[]) this.scene;
				sceneClone = new float[] { colorScene[0], colorScene[1], colorScene[2] };
				break;
			case Schedule.SCHEDULE_MODE_SEQUENCE:
				// Built from the same colors and preset, then given the two durations that this
				// constructor does not take.
				sceneClone = new Sequence(((Sequence) this.scene).colors, ((Sequence) this.scene).preset);
				((Sequence) sceneClone).fadeDuration = ((Sequence) this.scene).fadeDuration;
				((Sequence) sceneClone).colorDuration = ((Sequence) this.scene).colorDuration;
				break;
			case Schedule.SCHEDULE_MODE_WHITE:
				// White scenes are an Integer temperature, which is immutable, so sharing it is
				// enough.
				sceneClone = this.scene;
				break;
		}

		// Goes through the filled constructor, which derives scheduleMode from mode, so the clone
		// always has one, WHITE for a mode of -1.
		final PresenceSimulator clone = new PresenceSimulator(this.enabled, scheduleClone, this.randomSchedule, daysOfWeekClone, this.mode,
				sceneClone, this.brightness, this.startOnLevel, this.stopOnLevel);
		// No constructor takes isEmpty, so it is copied by hand.
		clone.isEmpty = this.isEmpty;
		return clone;
	}

	/**
	 * @return a PresenceSimulator with all the parameters set to a default values.
	 */
	public static PresenceSimulator getDefaultPresenceSimulator(boolean hasColorLight, int temperature)
	{
		// HSV of opaque white, used as the colour scene when the light supports colour.
		final float[] brightColor = new float[3];
		android.graphics.Color.colorToHSV(Color.WHITE, brightColor);
		// Colour lights get the white HSV scene in COLOR mode; other lights get WHITE mode with
		// the given temperature, or 50 when it is -1, e.g. hasColorLight false with temperature -1
		// gives mode WHITE and scene 50. Brightness is 25 and every weekday starts OFF.
		return new PresenceSimulator(true, defaultSchedule.clone(), false, new boolean[] { false, false, false, false, false, false, false },
				hasColorLight ? SCHEDULE_MODE_COLOR : SCHEDULE_MODE_WHITE, !hasColorLight ? (temperature == -1) ? 50 : temperature : brightColor,
				25);
	}

	public static PresenceSimulator getDefaultPresenceSimulatorForPlug()
	{
		// Disabled and built through the constructor that sets mode -1 and no scene, so its
		// encoding has no target state.
		return new PresenceSimulator(false, defaultSchedule.clone(), false, new boolean[] { false, false, false, false, false, false, false });
	}

	/**
	 * @return a JSON object representing this instance of PresenceSimulator
	 */
	@Override
	public JSONObject encodeDescriptionAsJSON()
	{
		final JSONObject card = new JSONObject();
		try
		{
			// Written as 0/1 strings; only hours 6 and 18 ON give "000000100000000000100000".
			card.put("hours", getStringFromBooleans(this.schedule));
			card.put("random", this.randomSchedule);
			card.put("weekDays", getStringFromBooleans(this.daysOfWeek));
			// Levels of -1 are left out, which getInstanceFromJSON reads back as -1.
			if (this.startOnLevel > -1)	card.put("onLevel", this.startOnLevel);
			if (this.stopOnLevel > -1) card.put("offLevel", this.stopOnLevel);
			// A simulator without a scene gets no target state; getTargetState also needs
			// scheduleMode set.
			if (this.scene != null) card.put("targetState", getTargetState());
		} catch (final JSONException e)
		{
			// A JSONException is only printed, so the returned card may lack the keys from the
			// failing put onward.
			e.printStackTrace();
		}

		return card;
	}

	/**
	 * @return a JSON object without the associated scene representing this instance of PresenceSimulator
	 */
	public JSONObject encodeDescriptionAsJSONWithoutScene()
	{
		// Same card as encodeDescriptionAsJSON without "targetState", matching what
		// getInstanceFromJSON reads when useState is false.
		final JSONObject card = new JSONObject();
		try
		{
			card.put("hours", getStringFromBooleans(this.schedule));
			card.put("random", this.randomSchedule);
			card.put("weekDays", getStringFromBooleans(this.daysOfWeek));
			if (this.startOnLevel > -1)	card.put("onLevel", this.startOnLevel);
			if (this.stopOnLevel > -1) card.put("offLevel", this.stopOnLevel);
		} catch (final JSONException e)
		{
			e.printStackTrace();
		}

		return card;
	}
	
	/**
	 * @return a JSON object representing this instance of PresenceSimulator
	 */
	@SuppressWarnings("unused")
	public JSONObject encodeDescriptionAsJSON2()
	{

		// Bit layout: hour i sets bit 23-i (hour 0 is bit 23, hour 23 is bit 0), weekday i sets
		// bit 30-i (bits 30 to 24), and the random flag sets bit 31. A long holds it because bit
		// 31 would make an int negative.
		long presenceSimulatorParameters = 0;

		for (int i = 0; i <= 23; i++)
		{
			if (this.schedule[i])
			{
				// An int shift is enough since the highest shift here is 23; only hours 6 and 18
				// ON give bits 17 and 5, value 131104.
				presenceSimulatorParameters = presenceSimulatorParameters | (1 << (23 - i));
			}
		}

		for (int i = 0; i <= 6; i++)
		{
			if (this.daysOfWeek[i])
			{
				// The top shift is 30, still inside the positive int range.
				presenceSimulatorParameters = presenceSimulatorParameters | (1 << (30 - i));
			}
		}

		if (this.randomSchedule)
		{
			// The L suffix keeps bit 31 a positive long rather than a sign-extended int; random
			// with only weekday 0 gives 0xC0000000, which is 3221225472.
			presenceSimulatorParameters = presenceSimulatorParameters | 0x80000000L;
		}

		final JSONObject descAsJSON = new JSONObject();

		try
		{
			descAsJSON.put("d", presenceSimulatorParameters);
		} catch (final JSONException e)
		{
			e.printStackTrace();
		}

		return descAsJSON;
	}

	/**
	 * @param description : JSON object representing an instance of PresenceSimulator
	 * @return the instance of PresenceSimulator
	 */
	public static PresenceSimulator getInstanceFromJSON(JSONObject description)
	{
		// Delegates with useState true, so a target state is parsed or defaulted.
		return getInstanceFromJSON(description, true);
	}

	public static PresenceSimulator getInstanceFromJSON(JSONObject description, boolean useState)
	{
		// An "empty" type still yields an instance, only flagged through isEmpty.
		final boolean isEmpty = "empty".equals(description.optString("type"));
		final boolean enabled = description.optBoolean("enabled");

		// Expects the settings as a JSON object under "d"; card is dereferenced right away.
		final JSONObject card = description.optJSONObject("d");

		final String scheduleString = card.optString("hours");
		// A missing "hours" gives 24 OFF hours; otherwise the array takes the string's length, so
		// it has 24 entries only for a 24-character string.
		final boolean[] schedule = scheduleString.equals("") ? new boolean[24] : PresenceSimulator.getBooleansFromString(scheduleString);
		final boolean random = card.optBoolean("random");

		String daysOfWeekString = card.optString("weekDays");
		// Missing weekdays default to seven OFF days.
		if (daysOfWeekString.equals("")) daysOfWeekString = "0000000";
		final boolean[] daysOfWeek = PresenceSimulator.getBooleansFromString(daysOfWeekString);

		// -1 when absent, mirroring the encoders, which omit levels of -1.
		final int onLevel = card.optInt("onLevel", -1);
		final int offLevel = card.optInt("offLevel", -1);

		PresenceSimulator ps;
		if (useState)
		{
			int mode;
			int brightness;
			Object scene;

			final JSONObject sceneDescription = card.optJSONObject("targetState");
			if (sceneDescription != null)
			{
				// getSceneFromJSON derives the same mode from "mode" itself and returns
				// {brightness, scene}.
				mode = PresenceSimulator.getModeIdFromName(sceneDescription.optString("mode"));
				final Object[] sceneData = PresenceSimulator.getSceneFromJSON(sceneDescription);
				brightness = (Integer) sceneData[0];
				scene = sceneData[1];
			}
			else
			{
				// Without a target state the simulator falls back to white at brightness 100 with
				// a temperature scene of 100.
				mode = SCHEDULE_MODE_WHITE;
				brightness = 100;
				scene = 100;
			}
			
			ps = new PresenceSimulator(enabled, schedule, random, daysOfWeek, mode, scene, brightness,
					onLevel, offLevel);
		}
		else
		{
			// With useState false any target state is ignored and the instance gets mode -1 and no
			// scene.
			ps = new PresenceSimulator(enabled, schedule, random, daysOfWeek, onLevel, offLevel);
		}
		
		ps.isEmpty = isEmpty;
		return ps;
	}

	/**
	 * @param description : JSON object holding the parameters of a PresenceSimulator packed as bits in "d"
	 * @return the instance of PresenceSimulator
	 */
	@SuppressWarnings("unused")
	public static PresenceSimulator getInstanceFromJSON2(JSONObject description)
	{

		// A missing "t" reads as 0 and so marks the simulator empty.
		final boolean isEmpty = description.optInt("t") == 0;

		// Any non-zero "e" enables it.
		final boolean enabled = description.optInt("e") == 0 ? false : true;

		final long presenceSimulatorParameters = description.optLong("d");

		final boolean[] schedule = { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false };

		// Reverses encodeDescriptionAsJSON2's layout: bit 23-i for hour i, bit 30-i for weekday i,
		// bit 31 for random.
		for (int i = 0; i <= 23; i++)
		{
			if (((1 << (23 - i)) & presenceSimulatorParameters) != 0)
			{
				schedule[i] = true;
			}
		}

		final boolean[] daysOfWeek = { false, false, false, false, false, false, false };
		for (int i = 0; i <= 6; i++)
		{
			if (((1 << (30 - i)) & presenceSimulatorParameters) != 0)
			{
				daysOfWeek[i] = true;
			}
		}

		final boolean random = (0x80000000L & presenceSimulatorParameters) != 0;

		// This packed form carries no scene or levels, so mode and both levels are -1.
		final PresenceSimulator ps = new PresenceSimulator(enabled, schedule, random, daysOfWeek, -1, -1);
		ps.isEmpty = isEmpty;

		return ps;
	}

	@Override
	public String toString()
	{
		// Weekdays, mode and scene are not included.
		return " startOnLevel = " + this.startOnLevel + " stopOnLevel = " + this.stopOnLevel + " randomSchedule = " + this.randomSchedule
				+ " schedule = " + java.util.Arrays.toString(this.schedule);
	}
}
