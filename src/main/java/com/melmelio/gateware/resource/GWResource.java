package com.melmelio.gateware.resource;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.device.IGWDevice;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every resource of a device. A typed resource extends it, reads its state from
 * {@link #mMessage} (the JSON representation the framework sent: "href", "rt" and the resource's
 * own properties) and sends changes with {@link #sendPut(String, GWListener)}. Resources are made by
 * GWResourceFactory from the "links" of a device, and kept up to date by the device through
 * {@link #update(JSONObject, JSONObject)}.
 */
public class GWResource implements IGWResource {

    private static final String TAG = "AGWResource"; //$NON-NLS-1$

    /**
     * Last representation of the resource. Never null; replaced, not changed in place, on update.
     */
    protected JSONObject mMessage;
    protected final IGWDevice mDevice;
    protected final GatewareManagerInterface mGatewareManager;

    /**
     * @param message the JSON representation of the resource
     * @param device  the device that holds the resource, or null for a resource of the framework
     *                itself (provisioning, cloud)
     * @param gwMng   the manager requests go through
     */
    public GWResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        mMessage = message != null ? message : new JSONObject();
        mDevice = device;
        mGatewareManager = gwMng;
    }

    @Override
    public String getHref() {
        return mMessage.optString("href"); //$NON-NLS-1$
    }

    @Override
    public String getResourceType() {
        return mMessage.optString("rt"); //$NON-NLS-1$
    }

    /**
     * @return the href to send requests to: the href itself when absolute, otherwise the href
     * under the device's reference
     */
    public String getFullHref() {
        String href = getHref();
        if (href.startsWith("/") || mDevice == null) { //$NON-NLS-1$
            return href;
        }
        return mDevice.getReference() + "/" + href; //$NON-NLS-1$
    }

    public IGWDevice getDevice() {
        return mDevice;
    }

    public JSONObject getMessage() {
        return mMessage;
    }

    /**
     * Takes in a new representation. The properties of newMessage replace those of the same name,
     * the others are kept. Subclasses that cache values read them again after calling super.
     *
     * @param oldMessage the representation before the change
     * @param newMessage the new representation, or the changed part of it
     */
    public void update(JSONObject oldMessage, JSONObject newMessage) {
        if (newMessage == null) {
            return;
        }
        JSONObject merged = new JSONObject();
        try {
            copy(mMessage, merged);
            copy(newMessage, merged);
        } catch (JSONException e) {
            Log.e(TAG, "update " + getHref() + ": " + e.getMessage());
            return;
        }
        mMessage = merged;
    }

    /**
     * Non-blockable method. Reads the resource again from the framework.
     *
     * @param listener notified with the new representation, may be null
     */
    public void refresh(GWListener listener) {
        send("GET", null, listener); //$NON-NLS-1$
    }

    /**
     * Non-blockable method. Sends a change of the resource. On success the answer is taken in
     * (see {@link #update(JSONObject, JSONObject)}) before the listener is told.
     *
     * @param payload  JSON text of the properties to change
     * @param listener notified with the result, may be null
     */
    protected void sendPut(String payload, GWListener listener) {
        send("PUT", payload, listener); //$NON-NLS-1$
    }

    private void send(String method, String payload, final GWListener listener) {
        if (!(mGatewareManager instanceof GatewareManager)) {
            if (listener != null) {
                listener.onError(GatewareManager.ERROR_NOT_STARTED, method + " " + getHref() + ": no gateware manager");
            }
            return;
        }
        ((GatewareManager) mGatewareManager).sendRequest(method, getFullHref(), payload, new GWListener() {
            @Override
            public void onSuccess(JSONObject result) {
                update(mMessage, result);
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "request on " + getFullHref() + " failed: " + errorCode + " " + errorMessage);
                if (listener != null) {
                    listener.onError(errorCode, errorMessage);
                }
            }
        });
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
