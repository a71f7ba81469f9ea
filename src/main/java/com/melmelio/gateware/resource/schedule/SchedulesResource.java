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
 * <b>Schedule Resources</b> class is used for getting the corresponding schedule JSON 
 * object and for setting the Schedule using AGWSchedulesResource.
 */
public class SchedulesResource extends GWResource {
	private static final String TAG = "AGWSchedulesResource"; //$NON-NLS-1$
    
	/**
	 * Only a starting value: the constructor replaces it, and optInt gives 0 when "maxSchedules"
	 * is missing.
	 */
	int maxSchedule = 5;
	JSONArray scheduleArray;

	/**
	 * Construct the Schedule resource. Called by the GWResourceFactory.
	 * 
	 * @param message
	 *            the JSON message send by the gateway for the resource.
	 * @param device
	 *            the parent device of the resource. See {@link IGWDevice}.
	 */
	public SchedulesResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
		super(message, device, gwMng);
		maxSchedule = mMessage.optInt("maxSchedules"); //$NON-NLS-1$
		scheduleArray = mMessage.optJSONArray("schedules"); //$NON-NLS-1$
	}
	
	public JSONArray getSchedulesArray() {
		return scheduleArray;
	}
	
	@Override
	public void update(JSONObject oldMessage, JSONObject newMessage) {
		super.update(oldMessage, newMessage);
		
		maxSchedule = mMessage.optInt("maxSchedules"); //$NON-NLS-1$
		scheduleArray = mMessage.optJSONArray("schedules"); //$NON-NLS-1$
	}
	
	/**
	 * Returns null when the array is missing, shorter than the slot, or the slot is not an object.
	 */
	public JSONObject getSchedule(String type) {
		int idx = getScheduleIdFromType(type);
		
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
	 * Maps type names to fixed slots, and slot 5 is never used. Unknown or null types give 0, the
	 * same slot as "timer".
	 */
	private int getScheduleIdFromType (String type) {
		int idx = 0;
		if ("timer".equals(type)) { //$NON-NLS-1$
			idx = 0;
		} else if ("nightlight".equals(type)) { //$NON-NLS-1$
			idx = 1;
		} else if ("dawn".equals(type)) { //$NON-NLS-1$
			idx = 2;
		} else if ("presence".equals(type)) { //$NON-NLS-1$
			idx = 3;
		} else if ("program".equals(type)) { //$NON-NLS-1$
			idx = 4;
		} else if ("switchtimer".equals(type)) { //$NON-NLS-1$
			idx = 6;
		} else if ("switchpresence".equals(type)) { //$NON-NLS-1$
			idx = 7;
		}
		return idx;	
	}

	public void setSchedule(String type, boolean enable, JSONObject data, GWListener listener) {
		
		JSONObject content = new JSONObject();
		JSONArray contentSch;
		JSONObject obj;

		try {
			obj = new JSONObject();
			// This format sends the type name, a boolean "enabled" and the whole data object as
			// "d". Schedules2Resource sends numeric t, e and d instead.
			obj.put("id", getScheduleIdFromType(type)); //$NON-NLS-1$
			obj.put("type", type); //$NON-NLS-1$
			obj.put("enabled", enable); //$NON-NLS-1$
			obj.put("d", data); //$NON-NLS-1$
			
			contentSch = new JSONArray();
			contentSch.put(obj);
			content.put("schedules", contentSch); //$NON-NLS-1$
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		sendPut(content.toString(), listener);
	}

	/**
	 * The id is sent as given, with no check against maxSchedule.
	 */
	public void setPlugSchedule(int id, boolean enable, JSONObject data, GWListener listener) {

		JSONObject content = new JSONObject();
		JSONArray contentSch;
		JSONObject obj;

		try {
			obj = new JSONObject();
			obj.put("id", id); //$NON-NLS-1$
			obj.put("type", data.length() > 0 ? "switchonoff" : "empty"); //$NON-NLS-1$ //$NON-NLS-2$
			obj.put("enabled", enable); //$NON-NLS-1$
			obj.put("d", data); //$NON-NLS-1$ //$NON-NLS-2$
			
			contentSch = new JSONArray();
			contentSch.put(obj);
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
