/*
 * Models a program: at one start time on selected weekdays the light is switched on or off, and
 * Schedule's mode, scene and brightness describe the state to reach. It is built by the
 * constructor, getDefaultProgram or getInstanceFromJSON. encodeDescriptionAsJSON writes the same
 * card that getInstanceFromJSON reads, with the time as "HH:mm" text and the state under
 * "targetState". Only the start half of StartAndEndTime is backed by a field; the end accessors
 * keep nothing.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.Hour;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing a program
 */
public class Program extends Schedule implements StartAndEndTime
{
	public static String	GATEWARE_SCHEDULE_TYPE	= "program";
	// The time the bulb will turn ON or OFF
	public Hour				startTime;

	// If true at startTime the bulb turns ON. If false it turns OFF
	public boolean			turnOn;

	public Program(boolean enabled, Hour startTime, boolean[] daysOfWeek2, boolean turnOn, int mode, Object scene, int brightness)
	{
		super(enabled, daysOfWeek2, mode, scene, brightness);

		this.startTime = startTime;
		this.turnOn = turnOn;

	}

	public Program deepClone()
	{
		// Copies the start time into a new Hour and the seven days into a new array; the days
		// array needs at least 7 entries.
		final Hour clonedStartTime = new Hour(this.startTime.hourOfDay, this.startTime.minute);

		final boolean[] clonedDaysOfWeek = new boolean[] { this.daysOfWeek[0], this.daysOfWeek[1], this.daysOfWeek[2], this.daysOfWeek[3],
				this.daysOfWeek[4], this.daysOfWeek[5], this.daysOfWeek[6] };
		// Scene copying follows the mode: HSV triples are copied, Sequences are rebuilt with their
		// durations, and a white temperature Integer is shared; any other mode leaves no scene.
		Object sceneClone = null;

		switch (this.mode)
		{
			case Schedule.SCHEDULE_MODE_COLOR:
				final float[] colorScene = (float[]) this.scene;
				sceneClone = new float[] { colorScene[0], colorScene[1], colorScene[2] };
				break;
			case Schedule.SCHEDULE_MODE_SEQUENCE:
				sceneClone = new Sequence(((Sequence) this.scene).colors, ((Sequence) this.scene).preset);
				((Sequence) sceneClone).fadeDuration = ((Sequence) this.scene).fadeDuration;
				((Sequence) sceneClone).colorDuration = ((Sequence) this.scene).colorDuration;
				break;
			case Schedule.SCHEDULE_MODE_WHITE:
				sceneClone = this.scene;
				break;
		}

		// isEmpty and hasChangeToSave are not passed on, so the clone starts with both false.
		final Program clone = new Program(this.enabled, clonedStartTime, clonedDaysOfWeek, this.turnOn, this.mode, sceneClone, this.brightness);

		return clone;
	}

	/**
	 * @return a Program with all the parameters set to a default values.
	 */
	public static Program getDefaultProgram(boolean hasColorLight, int temperature)
	{
		final float[] brightColor = new float[3];
		android.graphics.Color.colorToHSV(Color.WHITE, brightColor);
		// Noon, turning on, enabled and on no weekday. Colour lights get the white HSV scene;
		// others get WHITE mode with the temperature, or 50 when it is -1, at brightness 25.
		return new Program(true, new Hour(12, 0), new boolean[] { false, false, false, false, false, false, false }, true,
				hasColorLight ? SCHEDULE_MODE_COLOR : SCHEDULE_MODE_WHITE, !hasColorLight ? (temperature == -1) ? 50 : temperature : brightColor,
				25);
	}

	/**
	 * @return a JSON object representing this instance of Program
	 */
	@Override
	public JSONObject encodeDescriptionAsJSON()
	{
		final JSONObject card = new JSONObject();
		try
		{
			// Zero-pads both parts, e.g. 7 h 5 min gives "07:05", the fixed layout that
			// getInstanceFromJSON slices.
			card.put("start", String.format("%02d", this.startTime.hourOfDay) + ":" + String.format("%02d", this.startTime.minute));
			card.put("startOnOff", this.turnOn);
			card.put("weekDays", getStringFromBooleans(this.daysOfWeek));
			// Always written, so mode and scheduleMode must be set and scene must have the type
			// its mode expects.
			card.put("targetState", getTargetState());
		} catch (final JSONException e)
		{
			e.printStackTrace();
		}

		return card;
	}

	/**
	 * @param description : JSON object representing an instance of Program
	 * @return the instance of Program, or null for an empty description
	 */
	public static Program getInstanceFromJSON(JSONObject description)
	{

		// Unlike PresenceSimulator, an empty description yields null rather than a flagged
		// instance.
		if ("empty".equals(description.optString("type"))) { return null; }

		final boolean enabled = description.optBoolean("enabled");

		// Expects the settings as a JSON object under "d".
		final JSONObject card = description.optJSONObject("d");

		final String timeString = card.optString("start");
		int hourOfDay = 0, minute = 0;

		if (!timeString.equals(""))
		{
			// Fixed positions assume "HH:mm": "07:05" gives 7 and 5. A string shorter than five
			// characters throws StringIndexOutOfBoundsException, and non-digits throw
			// NumberFormatException.
			final String hourString = timeString.substring(0, 2);
			final String minutesString = timeString.substring(3, 5);

			hourOfDay = Integer.valueOf(hourString);
			minute = Integer.valueOf(minutesString);
		}

		// A missing "start" gives 00:00.
		final Hour startTime = new Hour(hourOfDay, minute);

		final boolean startOnOff = card.optBoolean("startOnOff");

		String daysOfWeekString = card.optString("weekDays");
		if (daysOfWeekString.equals("")) daysOfWeekString = "0000000";
		final boolean[] daysOfWeek = getBooleansFromString(daysOfWeekString);

		int mode;
		int brightness;
		Object scene;
		
		final JSONObject sceneDescription = card.optJSONObject("targetState");
		if (sceneDescription != null)
		{
			mode = PresenceSimulator.getModeIdFromName(sceneDescription.optString("mode"));
			final Object[] sceneData = PresenceSimulator.getSceneFromJSON(sceneDescription);
			brightness = (Integer) sceneData[0];
			scene = sceneData[1];
		}
		else
		{
			// Falls back to white at brightness 100 with a temperature scene of 100 when no target
			// state is given.
			mode = SCHEDULE_MODE_WHITE;
			brightness = 100;
			scene = 100;
		}
		
		final Program program = new Program(enabled, startTime, daysOfWeek, startOnOff, mode, scene, brightness);

		return program;
	}

	@Override
	public Hour getStartTime()
	{
		return this.startTime;
	}

	@Override
	public void setStartTime(Hour time)
	{
		this.startTime = time;
	}

	/**
	 * Not used for a Program
	 */
	@Override
	public Hour getEndTime()
	{
		return null;
	}

	/**
	 * Not used for a Program
	 */
	@Override
	public void setEndTime(Hour time)
	{}
}
