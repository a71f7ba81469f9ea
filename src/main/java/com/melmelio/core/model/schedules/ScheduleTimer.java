/*
 * Holds a countdown timer schedule (a timeout, an on/off flag, an optional level and the time
 * left) and converts it to and from gateway JSON. The JSON carries the timeout in whole minutes,
 * and the fields hold seconds: getInstanceFromJSON multiplies by 60 and encodeDescriptionAsJSON
 * divides by 60. When parsing, remainingTime is worked out from an "end" timestamp. The "2"
 * variants read and write a compact form that fills in only the enabled and empty flags.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTimer extends Schedule {
	public static String GATEWARE_SCHEDULE_TYPE = "timer";

	public boolean turnOn;
	public int timeout;
	/**
	 * Seconds left, taken from "end" when parsing; getInstanceFromJSON never sets it below 0.
	 */
	public int remainingTime;
	/**
	 * -1 means no level, and the encoder then writes "onOff" instead; 0 and above count as a set
	 * level.
	 */
	public int level = -1;

	public ScheduleTimer(boolean enabled, int timeout, boolean[] daysOfWeek, boolean turnOn) {
		super(enabled, daysOfWeek);
		this.timeout = timeout;
		this.turnOn = turnOn;
	}

	public ScheduleTimer(boolean enabled, int timeout, boolean[] daysOfWeek, boolean turnOn, int remainingTime) {
		super(enabled, daysOfWeek);
		this.timeout = timeout;
		this.turnOn = turnOn;
		this.remainingTime = remainingTime;
	}

	public ScheduleTimer(boolean enabled, int timeout, boolean[] daysOfWeek, boolean turnOn, int remainingTime, int level) {
		this(enabled, timeout, daysOfWeek, turnOn, remainingTime);
		this.level = level;
	}

	/**
	 * Copies the first seven day flags into a new array so the clone never shares this timer's
	 * array; this.daysOfWeek must hold at least seven entries.
	 */
	public ScheduleTimer deepClone() {
		final boolean[] daysOfWeek = new boolean[7];
		daysOfWeek[0] = this.daysOfWeek[0];
		daysOfWeek[1] = this.daysOfWeek[1];
		daysOfWeek[2] = this.daysOfWeek[2];
		daysOfWeek[3] = this.daysOfWeek[3];
		daysOfWeek[4] = this.daysOfWeek[4];
		daysOfWeek[5] = this.daysOfWeek[5];
		daysOfWeek[6] = this.daysOfWeek[6];
		ScheduleTimer clone = new ScheduleTimer(enabled, timeout, daysOfWeek, turnOn);
		clone.remainingTime = remainingTime;
		clone.level = level;
		return clone;
	}

	public static ScheduleTimer getDefaultProgram() {
		// 120 seconds, which encodes as a timeout of 2 minutes, with no day selected.
		return new ScheduleTimer(true, 120, new boolean[] {false, false, false, false, false, false, false}, true);
	}

	@Override
	public JSONObject encodeDescriptionAsJSON() {
		JSONObject json = new JSONObject();
		try {
			// Integer division drops leftover seconds: a timeout of 150 is written as 2, which
			// reads back as 120.
			json.put("timeout", timeout/60);
			// Only one of "level" and "onOff" is written, chosen by whether a level is set.
			if(level > -1) {
				json.put("level", level);
			} else {
				json.put("onOff", turnOn);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Compact form carrying only "d" set to 0, with none of this timer's fields.
	 */
	public JSONObject encodeDescriptionAsJSON2() {
		JSONObject json = new JSONObject();
		try {
			json.put("d", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static ScheduleTimer getInstanceFromJSON(JSONObject scheduleJson) {
		boolean isEmpty = "empty".equals(scheduleJson.optString("type"));
		boolean enabled = scheduleJson.optBoolean("enabled");
		// "d" must be a JSON object, or jsonData is null and the next line throws a
		// NullPointerException.
		JSONObject jsonData = scheduleJson.optJSONObject("d");

		int timeout = jsonData.optInt("timeout");
		int level = jsonData.optInt("level", -1);
		timeout = timeout * 60;
		boolean turnOn = jsonData.optBoolean("onOff");
		String endTime =  jsonData.optString("end");
		int remainingTime = timeout;
		// Example: an "end" 90 s ahead gives 90, and one 30 s past gives -30, which is clamped to
		// 0 below. Without "end" the full timeout is used, and an unparsable "end" gives 0.
		if(!endTime.equals("")) {
			try {
				Date date = DateUtils.dayTimeTimeZoneFormat2.parse(endTime);
				long now = System.currentTimeMillis();
				remainingTime = (int)((date.getTime() - now) / 1000);
			} catch (ParseException e) {
				e.printStackTrace();
				remainingTime = 0;
			}
		}
		// Day flags are not read from JSON, so every day stays false.
		boolean[] daysOfWeek = new boolean[7];
		ScheduleTimer scheduleTimer = new ScheduleTimer(enabled, timeout, daysOfWeek, turnOn);
		if(remainingTime >= 0 ) {
			scheduleTimer.remainingTime = remainingTime;
		} else {
			scheduleTimer.remainingTime = 0;
		}
		scheduleTimer.level = level;
		scheduleTimer.isEmpty = isEmpty;
		return scheduleTimer;
	}

	public static ScheduleTimer getInstanceFromJSON2(JSONObject scheduleJson) {
		// An absent "t" also reads as 0 and so marks the timer empty; any nonzero "e" means
		// enabled.
		boolean isEmpty = scheduleJson.optInt("t") == 0;
		boolean enabled = scheduleJson.optInt("e") != 0;
		scheduleJson.optLong("d");

		boolean[] daysOfWeek = new boolean[7];
		// Every other field takes a neutral default: zero timeout, off and no level.
		ScheduleTimer scheduleTimer = new ScheduleTimer(enabled, 0, daysOfWeek, false);
		scheduleTimer.remainingTime = 0;
		scheduleTimer.level = -1;
		scheduleTimer.isEmpty = isEmpty;
		return scheduleTimer;
	}

	@Override
	public String toString() {
		return " timeout = "+timeout+" turnOn = "+turnOn+" remainingTime = "+remainingTime+" level = "+level;
	}

}
