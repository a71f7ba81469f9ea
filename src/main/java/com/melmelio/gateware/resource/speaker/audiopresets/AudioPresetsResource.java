package com.melmelio.gateware.resource.speaker.audiopresets;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>AGWAudioPresetsResource</b> represent an audio preset resource (e.g. which
 * associate input channel to speaker). It allows to store or get or set the
 * audio preset.
 * 
 */
public class AudioPresetsResource extends GWResource implements IAudioPresetsResource{

    private static final String TAG = "AGWAudioPresetsResource"; //$NON-NLS-1$
	/**
	 * "presets" is read from the gateway message, while "set" and "play" are written in PUT
	 * requests.
	 */
	static final String GET_PRESSET = "presets"; //$NON-NLS-1$
	static final String SET_PRESSET = "set"; //$NON-NLS-1$
	static final String PLAY_PRESSET = "play"; //$NON-NLS-1$
	

	/**
	 * Construct the AGWAudioPresetsResource resource. Called by the
	 * GWResourceFactory.
	 * 
	 * @param message
	 *            the JSON message send by the gateway for the resource.
	 * @param device
	 *            the parent device of the resource. See {@link IGWDevice}.
	 */
	public AudioPresetsResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
		super(message, device, gwMng);
	}

	/**
	 * Non-blockable method. Store the current audio settings of the associated
	 * device into the preset at the given index.
	 * 
	 * @param idx
	 *            the preset index.
	 * @param listener
	 *            the listener notified with the result of the requested operation.
	 */
	public void storePreset(int idx, GWListener listener) {
		// Sends {"set": idx}. The index is not checked here against the presets held.
		JSONObject content = new JSONObject();

		try {
			content.put(SET_PRESSET, idx);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendPut(content.toString(), listener);
	}

	/**
	 * Non-blockable method. Play the preset at the given index on the
	 * associated device.
	 * 
	 * @param idx
	 *            the preset index.
	 * @param listener
	 *            the listener notified with the result of the requested operation.
	 */
	public void playPreset(int idx, GWListener listener) {
		// Sends {"play": idx}. The index is not checked here.
		JSONObject content = new JSONObject();

		try {
			content.put(PLAY_PRESSET, idx);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendPut(content.toString(), listener);
	}
	
	/**
	 * Get the JSON array of the audio presets.
	 * @return Return the JSON array of the audio presets object. If no presets were defined it returns null.
	 */
	public JSONArray getAudioPresets() {
		// Returns null when "presets" is missing or is not an array.
		return mMessage.optJSONArray(GET_PRESSET);
	}

}
