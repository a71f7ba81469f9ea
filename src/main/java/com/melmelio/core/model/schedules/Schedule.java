/*
 * Base state and JSON helpers shared by the schedule types: an enabled flag, the weekdays, and a
 * target light state made of an int mode, its matching SCHEDULE_MODE, a brightness and a scene.
 * The scene's type follows the mode: an Integer temperature for white, an HSV float[3] for color,
 * a Sequence for sequence. getTargetState turns that state into a JSON description and
 * getSceneFromJSON reads one back as {brightness, scene}, while the string helpers convert day and
 * hour tables to strings of 0 and 1. mode and scheduleMode must agree, so the filled constructor
 * and setMode set both together.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract object representing a schedule
 */
public abstract class Schedule
{
	/**
	 * Each constant pairs a code equal to the matching SCHEDULE_MODE_* int with the name written
	 * as "mode" in target states.
	 */
	public static enum SCHEDULE_MODE
	{
		WHITE(0, "white"), COLOR(1, "color"), SEQUENCE(2, "sequence");

		int		modeCode;
		String	modelName;

		SCHEDULE_MODE(int modeCode, String mode)
		{
			this.modeCode = modeCode;
			this.modelName = mode;
		}
	}

	/**
	 * Int mode codes used by the switch statements; they must stay equal to the enum's modeCode
	 * values.
	 */
	public static final int	SCHEDULE_MODE_WHITE		= 0;
	public static final int	SCHEDULE_MODE_COLOR		= 1;
	public static final int	SCHEDULE_MODE_SEQUENCE	= 2;

	// Indicate wether the schedule should do something or not : true : act, false : sleep
	public boolean			enabled;
	/**
	 * Changed through setMode so that scheduleMode stays in step, since getTargetState reads both.
	 */
	public int				mode;
	public SCHEDULE_MODE	scheduleMode;
	public int				brightness;
	/**
	 * An Integer temperature, a float[3] HSV colour or a Sequence, depending on mode.
	 */
	public Object			scene;

	// Table with the days of the week the schedule is enabled. A day is plan ON or OFF depending of the boolean value
	// (true = ON, false = OFF)
	public boolean[]		daysOfWeek;

	/**
	 * True for a schedule read from an "empty" description; cleared once changes are flagged for
	 * saving.
	 */
	protected boolean		isEmpty;
	boolean					hasChangeToSave			= false;

	/** Empty constructor */
	Schedule(boolean enabled, boolean[] daysOfWeek2)
	{
		// mode, scheduleMode, scene and brightness keep their field defaults unless the subclass
		// sets them.
		this.enabled = enabled;
		this.daysOfWeek = daysOfWeek2;
	}

	/** Filled constructor */
	Schedule(boolean enabled, boolean[] daysOfWeek2, int mode, Object scene, int brightness)
	{
		this.enabled = enabled;
		this.daysOfWeek = daysOfWeek2;
		this.mode = mode;
		// Derived here so both mode fields agree; unknown ids map to WHITE.
		this.scheduleMode = getScheduleModeFromId(this.mode);
		this.scene = scene;
		this.brightness = brightness;
	}

	public boolean isEmpty()
	{
		return this.isEmpty;
	}

	public abstract JSONObject encodeDescriptionAsJSON();

	public static boolean[] getBooleansFromString(String arrayAsString)
	{
		// One entry per character, '1' true and anything else false, e.g. "1010000" gives true,
		// false, true and four false.
		final boolean[] booleansArray = new boolean[arrayAsString.length()];
		for (int i = 0; i < arrayAsString.length(); i++)
		{
			booleansArray[i] = arrayAsString.substring(i, i + 1).equals("1") ? true : false;
		}
		return booleansArray;
	}

	public static String getStringFromBooleans(boolean[] booleans)
	{
		// Inverse of getBooleansFromString, e.g. {true, false, true} gives "101".
		String s = "";
		for (int i = 0; i < booleans.length; i++)
		{
			s += ((booleans[i] == true) ? "1" : "0");
		}
		return s;
	}

	public static int getModeIdFromName(String name)
	{
		// Unknown names fall back to white.
		int id = Schedule.SCHEDULE_MODE_WHITE;

		if (name.equals("white")) id = Schedule.SCHEDULE_MODE_WHITE;
		else if (name.equals("color")) id = Schedule.SCHEDULE_MODE_COLOR;
		else if (name.equals("sequence")) id = Schedule.SCHEDULE_MODE_SEQUENCE;

		return id;
	}

	public static SCHEDULE_MODE getScheduleModeFromId(int id)
	{
		// Any id other than 1 or 2, such as -1, maps to WHITE.
		SCHEDULE_MODE mode = SCHEDULE_MODE.WHITE;

		if (id == SCHEDULE_MODE.WHITE.modeCode) mode = SCHEDULE_MODE.WHITE;
		else if (id == SCHEDULE_MODE.COLOR.modeCode) mode = SCHEDULE_MODE.COLOR;
		else if (id == SCHEDULE_MODE.SEQUENCE.modeCode) mode = SCHEDULE_MODE.SEQUENCE;

		return mode;
	}

	public JSONObject getTargetState()
	{
		final JSONObject sceneDescription = new JSONObject();
		try
		{
			// The name comes from scheduleMode and the fields from the int mode, which is why both
			// must agree; a null scheduleMode throws a NullPointerException here.
			sceneDescription.put("mode", this.scheduleMode.modelName);

			switch (this.mode)
			{
				case Schedule.SCHEDULE_MODE_WHITE:
					sceneDescription.put("dimmingSetting", this.brightness);
					// White scenes must be an Integer temperature, or the cast fails.
					sceneDescription.put("temperatureSetting", ((Integer) this.scene).intValue());
					break;

				case Schedule.SCHEDULE_MODE_COLOR:
					sceneDescription.put("dimmingSetting", this.brightness);

					final JSONArray rgbValue = new JSONArray();
					// HSVToColor packs an ARGB int and the shifts extract red, green and blue,
					// e.g. HSV {0, 0, 1} gives 0xFFFFFFFF and so 255, 255, 255.
					final int color = Color.HSVToColor((float[]) this.scene);

					rgbValue.put(0, (color >> 16) & 0xFF);
					rgbValue.put(1, (color >> 8) & 0xFF);
					rgbValue.put(2, color & 0xFF);

					sceneDescription.put("rgbValue", rgbValue);
					break;

				case Schedule.SCHEDULE_MODE_SEQUENCE:
					sceneDescription.put("dimmingSetting", this.brightness);

					// Maps the sequence preset to its id in the description; any other preset gives 0
					int id = 0;
					// Inverse of the id-to-preset mapping in getSceneFromJSON: preset 4 becomes id
					// 2, which reads back as preset 4, and preset 12 gives 0, which reads back as
					// preset 12.
					switch (((Sequence) this.scene).preset)
					{
						case 1:
							id = 1;
							break;
						case 4:
							id = 2;
							break;
						case 2:
							id = 3;
							break;
						case 6:
							id = 4;
							break;
						case 3:
							id = 5;
							break;
						case 5:
							id = 6;
							break;
					}
					sceneDescription.put("id", id);
					sceneDescription.put("colorDuration", ((Sequence) this.scene).colorDuration);
					sceneDescription.put("transitionDuration", ((Sequence) this.scene).fadeDuration);
					break;
			}
		} catch (final JSONException e)
		{
			// Failures are only printed, so the description may be partial.
			e.printStackTrace();
		}
		return sceneDescription;
	}

	public static Object[] getSceneFromJSON(JSONObject description)
	{
		final Object[] array = new Object[2];

		int mode, brightness;
		final Object scene;

		// A missing "dimmingSetting" gives brightness 0.
		brightness = description.optInt("dimmingSetting");
		mode = getModeIdFromName(description.optString("mode"));

		switch (mode)
		{
			case SCHEDULE_MODE_WHITE:
				scene = description.optInt("temperatureSetting");
				break;

			case SCHEDULE_MODE_COLOR:
				final JSONArray rgbDescription = description.optJSONArray("rgbValue");

				// A missing "rgbValue" leaves black; if a getInt fails, the channels read so far
				// are kept and the rest stay 0.
				int r = 0, g = 0, b = 0;
				if (rgbDescription != null)
				{
					try
					{
						r = rgbDescription.getInt(0);
						g = rgbDescription.getInt(1);
						b = rgbDescription.getInt(2);
					} catch (final JSONException e)
					{
						e.printStackTrace();
					}
				}

				final float[] colorScene = new float[3]; // hsv
				// Stored as HSV to match what getTargetState and deepClone expect.
				android.graphics.Color.RGBToHSV(r, g, b, colorScene);
				scene = colorScene;

				break;

			case SCHEDULE_MODE_SEQUENCE:
				final int id = description.optInt("id");
				// Each id picks a colour sequence and its preset; 0 and any unknown id give the
				// full sequence with preset 12.
				if (id == 1) scene = new Sequence(Sequence.COLOR_SEQUENCE_RED, 1);
				else if (id == 2) scene = new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4);
				else if (id == 3) scene = new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2);
				else if (id == 4) scene = new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6);
				else if (id == 5) scene = new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3);
				else if (id == 6) scene = new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5);
				else if (id == 0) scene = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12);
				else scene = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12);

				// Absent durations read as 0.
				final int colorDuration = description.optInt("colorDuration");
				final int transitionDuration = description.optInt("transitionDuration");

				((Sequence) scene).fadeDuration = transitionDuration;
				((Sequence) scene).colorDuration = colorDuration;

				break;

			default:
				scene = null;
		}

		// Index 0 holds the boxed brightness and index 1 the scene, the order the callers unpack.
		array[0] = brightness;
		array[1] = scene;

		return array;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		// Keeps scheduleMode in step so getTargetState writes the right name.
		this.scheduleMode = getScheduleModeFromId(this.mode);
	}

	public boolean hasChangeToSave()
	{
		return this.hasChangeToSave;
	}

	public void setHasChangeToSave(boolean hasChangesToSave)
	{
		this.hasChangeToSave = hasChangesToSave;
		// Flagging changes turns an empty schedule into a real one; clearing the flag leaves
		// isEmpty as it is.
		if (hasChangesToSave) this.isEmpty = false;
	}
}
