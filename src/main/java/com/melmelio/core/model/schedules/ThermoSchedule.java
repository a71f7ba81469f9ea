/*
 * Parses a weekly thermostat schedule into an array of days, each holding programs that pair a
 * start hour with a temperature, and encodes it back into the same JSON shape. Instances come only
 * from getInstanceFromJSON, since the constructor is private. Index-checked methods read or edit
 * programs in place, and copyFrom and copyTo duplicate one day's programs into others. Every
 * out-of-range index or day without programs is logged, and nothing changes.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.smart.control.common.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weekly thermostat schedule. JSON form: "days" is an array of days, each an array of
 * programs {"h": start hour, "v": target temperature value}.
 */
public class ThermoSchedule implements Serializable {
	private static final String TAG = ThermoSchedule.class.getSimpleName();

	/**
	 * One entry per JSON day, in order. A day whose JSON failed to parse has a null programList,
	 * which every method below checks before use.
	 */
	private DaySchedule[] daysSchedule;

	public static class DaySchedule {

		public static class ProgramSchedule {
			private double tempValue;
			private int hour;
			/**
			 * @return the hour
			 */
			public int getHour() {
				return hour;
			}
			/**
			 * @return the tempValue
			 */
			public double getTempValue() {
				return tempValue;
			}
		}
		/**
		 * Programs in JSON order. The outer class reads and writes these private fields directly.
		 */
		private ProgramSchedule[] programList;
	}

	public boolean isEmpty() {
		return daysSchedule == null;
	}

	public int daySize() {
		return daysSchedule == null ? 0 : daysSchedule.length;
	}

	public int programSize(int dayIndex) {
		// Returns 0 rather than throwing for an out-of-range index or a day with a null
		// programList.
		DaySchedule.ProgramSchedule[] programList = (daysSchedule != null && dayIndex >= 0 && dayIndex < daysSchedule.length) ? daysSchedule[dayIndex].programList : null;
		return programList == null ? 0 : programList.length;
	}

	/**
	 * Returns null when "days" is absent. A day whose entry is not an array, or has a program
	 * lacking "h" or "v", is kept as a day without programs, so later days keep their positions.
	 */
	public static ThermoSchedule getInstanceFromJSON(JSONObject scheduleJson) {
		JSONArray jsonArrayDays = scheduleJson.optJSONArray("days");
		if(jsonArrayDays == null) {
			return null;
		}
		ThermoSchedule schedule = new ThermoSchedule();
		List<DaySchedule> listDaySchedule = new ArrayList<DaySchedule>();
		for(int i=0; i<jsonArrayDays.length(); i++) {
			try {
				// getJSONArray throws when the entry is not an array, which sends control to the
				// catch below.
				JSONArray jsonArrayProgram = jsonArrayDays.getJSONArray(i);
				if(jsonArrayProgram != null) {
					DaySchedule daySchedule = new DaySchedule();
					List<DaySchedule.ProgramSchedule> listProgramSchedule = new ArrayList<DaySchedule.ProgramSchedule>();
					for(int j=0; j<jsonArrayProgram.length(); j++) {
						JSONObject jsonProgram = jsonArrayProgram.getJSONObject(j);
						if(jsonProgram != null) {
							DaySchedule.ProgramSchedule ps = new DaySchedule.ProgramSchedule();
							// A missing "h" or "v" throws out of the inner loop, so programs
							// already read for this day are dropped along with it.
							ps.hour = jsonProgram.getInt("h");
							ps.tempValue = jsonProgram.getDouble("v");
							listProgramSchedule.add(ps);
						}
					}
					daySchedule.programList = listProgramSchedule.toArray(new DaySchedule.ProgramSchedule[listProgramSchedule.size()]);
					listDaySchedule.add(daySchedule);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				listDaySchedule.add(new DaySchedule());
			}
		}
		schedule.daysSchedule = listDaySchedule.toArray(new DaySchedule[listDaySchedule.size()]);
		return schedule;
	}

	public JSONObject encodeDescriptionAsJSON() {
		JSONObject scheduleJSON = new JSONObject();
		// A null or zero-length day array yields {} with no "days" key, which getInstanceFromJSON
		// reads back as null.
		if(daysSchedule != null && daysSchedule.length>0) {
			JSONArray jsonArrayDays = new JSONArray();
			try {
				for(int i=0; i<daysSchedule.length; i++) {
					JSONArray jsonArrayProgram = new JSONArray();
					// A day without programs is still written as an empty array, so later days
					// keep their positions.
					if(daysSchedule[i].programList != null && daysSchedule[i].programList.length>0) {
						for (int j = 0; j < daysSchedule[i].programList.length; j++) {
							JSONObject jsonProgram = new JSONObject();
							jsonProgram.put("h", daysSchedule[i].programList[j].hour);
							jsonProgram.put("v", daysSchedule[i].programList[j].tempValue);
							jsonArrayProgram.put(jsonProgram);
						}
					} else {
						Log.e(TAG, "encodeDescriptionAsJSON No programs for this day:"+i);
					}
					jsonArrayDays.put(jsonArrayProgram);
				}
				scheduleJSON.put("days", jsonArrayDays);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return scheduleJSON;
	}

	/**
	 * Edits the stored object itself, so a ProgramSchedule returned earlier by getProgram sees the
	 * new hour and value.
	 */
	public void changeProgram(int dayIndex, int programIndex, int hour, double tempValue) {
		if(daysSchedule != null) {
			if (dayIndex < daysSchedule.length && dayIndex >= 0) {
				if (daysSchedule[dayIndex].programList != null) {
					if (programIndex < daysSchedule[dayIndex].programList.length && programIndex >= 0) {
						daysSchedule[dayIndex].programList[programIndex].hour = hour;
						daysSchedule[dayIndex].programList[programIndex].tempValue = tempValue;
					} else {
						Log.e(TAG, "changeProgram Invalid programIndex:" + programIndex + "; length:" + daysSchedule[dayIndex].programList.length);
					}
				} else {
					Log.e(TAG, "changeProgram No programs for this day:" + dayIndex);
				}
			} else {
				Log.e(TAG, "changeProgram Invalid dayIndex:" + dayIndex + "; length:" + daysSchedule.length);
			}
		} else {
			Log.e(TAG, "changeProgram Thermo schedule is null");
		}
	}

	/**
	 * Copies in the direction copyFromIndex to currentIndex: copyFrom(2, 0) makes day 2 a copy of
	 * day 0. A source with a null list leaves the target unchanged.
	 */
	public void copyFrom(int currentIndex, int copyFromIndex) {
		if(daysSchedule != null) {
			if (currentIndex < daysSchedule.length && currentIndex >= 0 && copyFromIndex < daysSchedule.length && copyFromIndex >= 0) {
				if (daysSchedule[copyFromIndex].programList != null) {
					// The target day gets its own copy of the source day's programs.
					daysSchedule[currentIndex].programList = copyPrograms(daysSchedule[copyFromIndex].programList);
				} else {
					Log.e(TAG, "copyFrom No programs for this day, copyFromIndex:" + copyFromIndex);
				}
			} else {
				Log.e(TAG, "copyFrom Invalid indexs, currentIndex:" + currentIndex + "; copyFromIndex:" + copyFromIndex + "; length:" + daysSchedule.length);
			}
		} else {
			Log.e(TAG, "copyFrom Thermo schedule is null");
		}
	}

	/**
	 * Indexes arrive as strings. A non-numeric one makes parseInt throw out of this method after
	 * earlier targets were already set. Every target gets its own copy of the programs.
	 */
	public void copyTo(int currentIndex, String... copyToIndexes) {
		if(daysSchedule != null) {
			if (copyToIndexes.length > 0) {
				for (String ci : copyToIndexes) {
					int copyToIndex = Integer.parseInt(ci);
					// Both indexes are checked again for each target, so with seven days copyTo(0,
					// "1", "9") fills day 1 and only logs for "9".
					if (currentIndex < daysSchedule.length && currentIndex >= 0 && copyToIndex < daysSchedule.length && copyToIndex >= 0) {
						if (daysSchedule[currentIndex].programList != null) {
							daysSchedule[copyToIndex].programList = copyPrograms(daysSchedule[currentIndex].programList);
						} else {
							Log.e(TAG, "copyTo No programs for this day, currentIndex:" + currentIndex);
						}
					} else {
						Log.e(TAG, "copyTo Invalid indexs, currentIndex:" + currentIndex + "; copyToIndex:" + ci + "; length:" + daysSchedule.length);
					}
				}
			}
		} else {
			Log.e(TAG, "copyTo Thermo schedule is null");
		}
	}

	/**
	 * Builds new ProgramSchedule objects so that a later changeProgram on one day never alters the
	 * day it was copied from or to.
	 */
	private static DaySchedule.ProgramSchedule[] copyPrograms(DaySchedule.ProgramSchedule[] source) {
		DaySchedule.ProgramSchedule[] copy = new DaySchedule.ProgramSchedule[source.length];
		for (int k = 0; k < source.length; k++) {
			copy[k] = new DaySchedule.ProgramSchedule();
			copy[k].hour = source[k].hour;
			copy[k].tempValue = source[k].tempValue;
		}
		return copy;
	}

	private ThermoSchedule() {
		super();
	}

	/**
	 * Returns the stored object rather than a copy, so changes to it alter the schedule. Returns
	 * null for any bad index or null list, and logs nothing when daysSchedule itself is null.
	 */
	public DaySchedule.ProgramSchedule getProgram(int dayIndex, int programIndex) {
		if (daysSchedule != null) {
			if (dayIndex < daysSchedule.length && dayIndex >= 0) {
				if (daysSchedule[dayIndex].programList != null) {
					if (programIndex < daysSchedule[dayIndex].programList.length && programIndex >= 0) {
						return daysSchedule[dayIndex].programList[programIndex];
					} else {
						Log.e(TAG, "getProgram Invalid index,  programIndex:" + programIndex + "; length:" + daysSchedule[dayIndex].programList.length);
					}
				} else {
					Log.e(TAG, "getProgram programList is null dayIndex:" + dayIndex + "; length:" + daysSchedule.length);
				}
			} else {
				Log.e(TAG, "getProgram Invalid index, dayIndex:" + dayIndex + "; length:" + daysSchedule.length);
			}
		}
		return null;
	}
}
