package com.melmelio.gateware;

import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IGWDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parent class for all modules.
 */
public class Module implements ModuleInterface{

    // Map of all devices registered in the module. Key is the resource reference
    protected Map<String, IGWDevice> devices = new HashMap<>();

    // Resource type to be processed (must be one of the root resource types)
    protected String mResourceType = "";
    protected String TAG = "AGWModule";

    /**
     * Must be a GatewareManager before a remove is handled, because removeDevice casts it.
     */
    protected GatewareManagerInterface mGatewareManager = null;

    // List of resource types to be processed if special resource type filtering is needed
    // Doesn't need to include mResourceType as it will be automatically accepted
    protected ArrayList<String> resourceTypeList = new ArrayList<>();

    /**
     * @see ModuleInterface#dispatchResponse(JSONObject)
     */
	@Override
    public void dispatchResponse(JSONObject response) {
        // optString yields "" for a missing key. An event without "event" matches no branch and is
        // dropped.
        String event = response.optString("event");
        String href = response.optString("href");

        if ("add".equals(event)) {
            JSONObject message = response.optJSONObject("message");
            // A response without "message" passes null state, which handleEventAdd logs and
            // ignores.
            handleEventAdd(href, message != null ? message.optJSONObject("state") : null,
                    message != null ? message.optJSONObject("routes") : null);
        } else if ("update".equals(event)) {
            JSONObject message = response.optJSONObject("message");
            handleEventUpdate(href, message != null ? message.optJSONObject("state") : null,
                    message != null ? message.optJSONObject("routes") : null);
        } else if ("remove".equals(event)) {
            // Removal has no resource type check. Any module whose map holds the href removes it.
            handleEventRemove(href);
        }
    }

    /**
     * @see ModuleInterface#setManager(GatewareManagerInterface)
     */
    @Override
    public void setManager(GatewareManagerInterface manager) {
        mGatewareManager = manager;
    }

    private void handleEventRemove(String href) {
        removeDevice(href);
    }

    /**
     * A device is only created when its state's "rt" is handled by this module. Other types are
     * left for other modules.
     */
    private void handleEventAdd(String href, JSONObject message, JSONObject routes) {
        if (message == null) {
            Log.e(TAG, "response doesn't contain message.");
        } else {
            String rt = getResourceType(message);
            if (isResourceHandled(rt)) {
                try {
                    // toString(4) pretty-prints with an indent of 4. If it throws, the compact
                    // form is logged instead and handling goes on.
                    Log.v(TAG, "handle event add " + href + "message = " + message.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.v(TAG, "handle event add " + href + "message = " + message);
                }
                addDevice(message, routes);
            }
        }
    }

    private void handleEventUpdate(String href, JSONObject message, JSONObject routes) {
        if (message == null) {
            Log.e(TAG, "response doesn't contain message.");
        } else {
            String rt = getResourceType(message);
            if (isResourceHandled(rt)) {
                try {
                    Log.v(TAG, "handle event update " + href + "message = " + message.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.v(TAG, "handle event update " + href + "message = " + message);
                }
                // The cast assumes every stored device is a GWDevice. An update for an unknown
                // href registers the device as if it were an add.
                GWDevice current = (GWDevice)devices.get(href);
                if (current == null) {
                    // Unknown device: register it
                    addDevice(message, routes);
                }
                else {
                    current.update(message, routes);
                }
            }
        }
    }

    /**
     * Checks if the resource type is handled by the module
     * @param type Resource type
     * @return True if resource type is handled
     */
    private boolean isResourceHandled(String type) {
        return mResourceType.contentEquals(type) || resourceTypeList.contains(type);
    }

    /**
     * Method for adding devices. Should be overriden by child modules if they apply special treatment.
     * @param data Device data
     * @param routes Device routes
     */
    protected void addDevice(JSONObject data, JSONObject routes) {
        // By default the routes are dropped and only the state is used.
        addDevice(data);
    }

    /**
     * Method for adding devices.
     * Override this method only if specific routes treatment isn't needed
     * @param data Device data
     */
    protected void addDevice(JSONObject data) {}

    private void removeDevice(String reference) {
        // The map entry is removed first, so a repeated remove for the same reference finds
        // nothing and does nothing.
        IGWDevice device = devices.remove(reference);
        if (device != null) {
            Log.d(TAG, "handle event remove " + reference);
            // The parent is notified before the manager drops the device.
            if (device.getParentDevice() != null) {
                ((GWDevice)device.getParentDevice()).onResourceRemoved(reference);
            }
            ((GatewareManager)mGatewareManager).removeDevice(reference);
        }
    }

    /**
     * Returns resource type of the given device state
     * @param data JSONObject containing device state
     * @return the device resource type. If the device is empty, then an empty string is returned.
     */
    protected static String getResourceType(JSONObject data) {
        // A null state gives "" rather than null, so callers can compare it without a null check.
        if (data != null) {
            return data.optString("rt");
        } else {
            return "";
        }
    }
}
