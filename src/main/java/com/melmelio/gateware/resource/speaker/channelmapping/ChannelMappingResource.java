package com.melmelio.gateware.resource.speaker.channelmapping;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>AGWChannelMappingResource</b> represent an input channel resource (e.g.
 * which input channel corresponds to which speaker). It allows to set and get
 * the input channel mapping.
 * 
 */
public class ChannelMappingResource extends GWResource implements IChannelMappingResource {

    private static final String TAG = "AGWChMappingResource"; //$NON-NLS-1$

	static final String	CHANNEL_MAPPING	 = "mapping";				 //$NON-NLS-1$

	/**
	 * Construct the ChannelMapping resource. Called by the
	 * GWResourceFactory.
	 * 
	 * @param message
	 *            the JSON message sent by the gateway for the resource.
	 * @param device
	 *            the parent device of the resource. See {@link IGWDevice}.
	 */
	public ChannelMappingResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
		super(message, device, gwMng);
	}

	/**
	 * Non-blockable method. Set the channel mapping for the input channels.
	 * 
	 * @param mappings
	 *            the mapping entries to send, one per input channel.
	 * @param listener
	 *            the listener notified with the result of the requested operation.
	 * 
	 */
	public void setChannelMapping(String mappings[], GWListener listener) {
		// A null mappings array still sends a request, carrying an empty "mapping" array.
		JSONObject content = new JSONObject();
		JSONArray array = new JSONArray();
		
		if(mappings != null) {
			for(int i=0; i<mappings.length; ++i) {
				array.put(mappings[i]);
			}
		}

		try {
			content.put(CHANNEL_MAPPING, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendPut(content.toString(), listener);
	}

	/**
	 * Non-Blockable method. Get the channel mapping. The channel mapping is the
	 * speaker number corresponding to an input channel.
	 * 
	 * @return the speaker number corresponding to the input channel, at the
	 *         {@link #refresh(com.melmelio.gateware.resource.GWListener)} call.
	 */
	public String[] getChannelMapping() {
		// Returns null when "mapping" is missing or not an array. Each entry is lower-cased.
		JSONArray array = mMessage.optJSONArray(CHANNEL_MAPPING);
		if(array != null) {
			String mapping[] = new String[array.length()];
			for(int i=0; i < array.length(); ++i) {
				try {
					mapping[i] = array.getString(i).toLowerCase();
				} catch(JSONException e) {
					// If an entry cannot be read as a string, the array is returned as filled so
					// far, with the later slots left null.
					return mapping;
				}
			}
			return mapping;
		} else {
			return null;
		}
	}

}
