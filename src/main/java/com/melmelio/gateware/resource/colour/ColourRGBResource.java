package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ColourRGBResource</b> represents the colour of a light ("oic.r.colour.rgb"). The resource
 * has one attribute, "rgbValue": [red, green, blue], each 0 to 255. The app handles colours as
 * ARGB ints; the alpha byte is not sent and reads back as 0xff.
 */
public class ColourRGBResource extends GWResource implements IColourRGBResource {

    private static final String TAG = "AGWColourRGBResource"; //$NON-NLS-1$
    static final String RGB_VALUE = "rgbValue"; //$NON-NLS-1$
    /**
     * Colour read when the resource gives no valid "rgbValue": opaque red.
     */
    static final int DEFAULT_COLOR = 0xffff0000;

    public ColourRGBResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the colour of the resource.
     *
     * @return the colour as ARGB with alpha 0xff, e.g. [0, 128, 255] gives 0xff0080ff;
     * {@link #DEFAULT_COLOR} when "rgbValue" is missing or not three numbers
     */
    public int getColor() {
        JSONArray rgb = mMessage.optJSONArray(RGB_VALUE);
        if (rgb == null || rgb.length() != 3) {
            return DEFAULT_COLOR;
        }
        int color = 0xff;
        for (int i = 0; i < 3; i++) {
            int channel = rgb.optInt(i, -1);
            if (channel < 0 || channel > 255) {
                return DEFAULT_COLOR;
            }
            color = (color << 8) | channel;
        }
        return color;
    }

    /**
     * Non-blockable method. Sends {"rgbValue": [red, green, blue]} taken from the ARGB colour.
     *
     * @param argb     the colour; its alpha byte is ignored
     * @param listener the listener notified with the result of the requested operation.
     */
    public void setColor(int argb, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(RGB_VALUE, toRGB(argb));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }

    /**
     * @return [red, green, blue] of an ARGB colour
     */
    static JSONArray toRGB(int argb) {
        JSONArray rgb = new JSONArray();
        rgb.put((argb >> 16) & 0xff);
        rgb.put((argb >> 8) & 0xff);
        rgb.put(argb & 0xff);
        return rgb;
    }
}
