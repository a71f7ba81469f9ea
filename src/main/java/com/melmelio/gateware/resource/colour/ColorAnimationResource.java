package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ColorAnimationResource</b> plays colour sequences on a light ("gw.r.colour.animation").
 * Either a list of colours is sent, {"colors": [[r, g, b], ...], "loops": n, "time": ms}, or one
 * of the sequences the light holds, {"sequence": index, "time": ms, "loops": n}.
 */
public class ColorAnimationResource extends GWResource implements IColorAnimationResource {

    private static final String TAG = "AGWColorAnimationResource"; //$NON-NLS-1$
    static final String COLORS = "colors"; //$NON-NLS-1$
    static final String SEQUENCE = "sequence"; //$NON-NLS-1$
    static final String LOOPS = "loops"; //$NON-NLS-1$
    static final String TIME = "time"; //$NON-NLS-1$

    public ColorAnimationResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Non-blockable method. Plays the given colours in turn.
     *
     * @param colors   the colours as ARGB; alpha is ignored
     * @param nbLoop   how many times the sequence is played
     * @param timeMs   the time given to the sequence, in milliseconds
     * @param listener the listener notified with the result of the requested operation.
     */
    public void setColorAnimation(int[] colors, int nbLoop, int timeMs, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (int color : colors) {
                list.put(ColourRGBResource.toRGB(color));
            }
            content.put(COLORS, list);
            content.put(LOOPS, nbLoop);
            content.put(TIME, timeMs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }

    /**
     * Non-blockable method. Plays one of the sequences the light holds.
     *
     * @param sleepMs   the index of the sequence
     * @param delayMs   the time given to the sequence, in milliseconds
     * @param elapsedMs how many times the sequence is played
     * @param listener  the listener notified with the result of the requested operation.
     */
    public void setColorAnimationWifiLight(int sleepMs, int delayMs, int elapsedMs, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(SEQUENCE, sleepMs);
            content.put(TIME, delayMs);
            content.put(LOOPS, elapsedMs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
