package com.melmelio.gateware.resource.schedule;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Schedule2s</b> resource representation.
 */
public class Schedules2Resource extends GWResource {
	private static final String TAG = "AGWSchedules2Resource"; //$NON-NLS-1$
    
	/**
	 * Only a starting value: the constructor replaces it, and optInt gives 0 when "maxSchedules"
	 * is missing.
	 */
	int maxSchedule = 32;
	JSONArray typeArray, scheduleArray;

	/**
	 * Construct the Schedule2s resource. Called by the GWResourceFactory.
	 * 
	 * @param message
	 *            the JSON message send by the gateway for the resource.
	 * @param device
	 *            the parent device of the resource. See {@link IGWDevice}.
	 */
	public Schedules2Resource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
		super(message, device, gwMng);
		maxSchedule = mMessage.optInt("maxSchedules"); //$NON-NLS-1$
		typeArray = mMessage.optJSONArray("types"); //$NON-NLS-1$
		scheduleArray = mMessage.optJSONArray("schedules"); //$NON-NLS-1$
	}
	
	public JSONArray getSchedulesArray() {
		return scheduleArray;
	}
	
	@Override
	public void update(JSONObject oldMessage, JSONObject newMessage) {
		super.update(oldMessage, newMessage);
		
		maxSchedule = mMessage.optInt("maxSchedules"); //$NON-NLS-1$
		typeArray = mMessage.optJSONArray("types"); //$NON-NLS-1$
		scheduleArray = mMessage.optJSONArray("schedules"); //$NON-NLS-1$
	}
	
	/**
	 * Slots are fixed: "switchtimer" is 0, "switchpresence" is 1, and any other type is 2. Returns
	 * null when the array is missing, too short, or the slot is not an object.
	 */
	public JSONObject getSchedule(String type) {
		int idx;
		if (type.equals("switchtimer")) {
			idx = 0;
		} else if (type.equals("switchpresence")){
			idx = 1;
		} else {
			idx = 2;
		}
		if (scheduleArray != null && scheduleArray.length() > idx)
			try {
				JSONObject schedule = scheduleArray.getJSONObject(idx);
				
				return schedule;
			} catch (JSONException e) {
				Log.e(getClass().getName()," Error occured while accessing Schedule JSON array for type :"+ type);
				e.printStackTrace();
			}
		else
			Log.e(getClass().getName()," Schedule not found for type :"+ type); //$NON-NLS-1$ //$NON-NLS-2$
			
		return null;
	}
	
	/**
	 * Returns the position of type in the "types" array, or -1 when it is not there or an entry
	 * cannot be read.
	 */
	public int getTypeIndex (String type) {
		int idx = 0, out;
		String str;
		
		if (typeArray == null)
			return -1;
		try {
			while (idx < typeArray.length()) {
				str = typeArray.getString(idx);
				if (str.equals(type))
					break;
				idx++;
			}
			if (idx >= typeArray.length())
				idx = -1;
			out = idx;
		} catch (JSONException e) {
			out = -1;
			e.printStackTrace();
		}
		return out;	
	}

	public void setSchedule(String type, boolean enable,
			JSONObject data, GWListener listener) {

		JSONObject content = new JSONObject();
		JSONArray contentSch;
		JSONObject obj;

		try {
			obj = new JSONObject();
			obj.put("id", type.equals("switchpresence") ? 1 : 0); //$NON-NLS-1$ //$NON-NLS-2$
			// "t" is one-based, so an unknown type is sent as 0. For example, a type at position 2
			// is sent as 3.
			obj.put("t", (getTypeIndex(type)+1)); //$NON-NLS-1$
			obj.put("e", enable ? 1:0); //$NON-NLS-1$
			// optLong gives 0 when "d" is missing or not numeric.
			obj.put("d", data.optLong("d")); //$NON-NLS-1$ //$NON-NLS-2$
			contentSch = new JSONArray();
			contentSch.put(obj);
			content.put("schedules", contentSch); //$NON-NLS-1$
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		sendPut(content.toString(), listener);
	}

	public void setPlugSchedule(int idx, boolean enable,
			JSONObject data/*Bytes encoded schedule d*/, GWListener listener) {

		JSONObject content = new JSONObject();
		JSONArray contentSch;
		JSONObject obj;

		try {
			obj = new JSONObject();
			// An idx of -1 means append: with 3 schedules held, the new id is 3. An idx at or
			// above maxSchedule is only logged, and the request is still sent.
			if(idx == -1) {
				idx = getSchedulesArray().length();
			}
			if(idx >= maxSchedule)  {
				Log.e("AGWSchedules2Resource", "setPlugSchedule() index out of range = " + idx);
			}
			obj.put("id", idx); //$NON-NLS-1$ //$NON-NLS-2$
			obj.put("t", (getTypeIndex("switchonoff")+1)); //$NON-NLS-1$
			obj.put("e", enable ? 1:0); //$NON-NLS-1$
			obj.put("d", data.optLong("d")); //$NON-NLS-1$ //$NON-NLS-2$
			
			contentSch = new JSONArray();
			contentSch.put(obj);
			content.put("schedules", contentSch); //$NON-NLS-1$
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		sendPut(content.toString(), listener);
	}
	
	/**
	 * Moves every entry after index down one place and ends with an empty entry. For example,
	 * deleting 2 of 5 sends old entries 3 and 4 as ids 2 and 3, then slot 4 emptied.
	 */
	public void deleteSchedule(int index, GWListener listener) {
		Log.e("AGWSchedules2Resource", "deletePlugSchedule() at index = " + index);

		JSONObject content = new JSONObject();
		try {
			JSONArray contentSch = new JSONArray();
			JSONArray schedules = getSchedulesArray();
			for(int i = index + 1; schedules != null && i < schedules.length(); i++) {
				JSONObject oldSchedule = schedules.getJSONObject(i);
				// This changes the id of the held entry itself, before the gateway replies.
				oldSchedule.put("id", i - 1);
				contentSch.put(oldSchedule);
			}
			JSONObject emptySchedule = new JSONObject();
			// The old last slot, whose entry has moved down one place.
			emptySchedule.put("id", schedules != null ? schedules.length() - 1 : index);
			emptySchedule.put("t", 0);
			emptySchedule.put("e", 0);
			emptySchedule.put("d", 0);
			contentSch.put(emptySchedule);
			
			content.put("schedules", contentSch); //$NON-NLS-1$
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		sendPut(content.toString(), listener);
	}
	
	public int getMaxSchedule() {
		return maxSchedule;
	}
	
}
