package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.GWResourceFactory;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.provisioning.L4HLANResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every device. A device is made by a module from the "state" of an add event:
 * <pre>
 * {"href": "/v1/devices/L4HActuator_1234",  reference of the device
 *  "rt": "oic.d.switch",                    device type, picks the module
 *  "id": "L4HActuator_1234", "n": "Plug", "provider": "L4HActuator",
 *  "reachable": true,                       optional, true when missing
 *  "parent": "/v1/devices/Bridge_1",        optional, the device this one is reached through
 *  "links": [{"href": "/v1/devices/L4HActuator_1234/switch", "rt": "oic.r.switch.binary", "value": false}, ...]}
 * </pre>
 * and from the optional routes {"path": "local", "ip": "127.0.0.1"}. Each link becomes a resource
 * (see GWResourceFactory). A device also holds, in its resource list, the devices linked to it
 * by the manager: its children, and its parent.
 * <p>
 * The resource list is changed on the main thread (update events), under the device's lock.
 */
public class GWDevice implements IGWDevice, IGWResource {

    private static final String TAG = "AGWDevice";

    protected JSONObject mMessage;
    protected JSONObject mRoutes;
    protected final GatewareManagerInterface mGatewareManager;
    private IGWDevice mParentDevice;
    private final Map<String, IGWResource> mResourceList = new LinkedHashMap<>();

    public GWDevice(JSONObject configuration, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        this(configuration, null, parent, gatewareManager);
    }

    public GWDevice(JSONObject configuration, JSONObject routes, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        mMessage = configuration != null ? configuration : new JSONObject();
        mRoutes = routes != null ? routes : new JSONObject();
        mParentDevice = parent;
        mGatewareManager = gatewareManager;
        // Subclasses see their resources in handleResource while this constructor runs.
        updateResources(mMessage.optJSONArray("links"));
    }

    @Override
    public String getID() {
        return mMessage.optString("id");
    }

    @Override
    public String getReference() {
        return mMessage.optString("href");
    }

    @Override
    public String getHref() {
        return getReference();
    }

    @Override
    public String getResourceType() {
        return mMessage.optString("rt");
    }

    @Override
    public String getName() {
        return mMessage.optString("n");
    }

    @Override
    public String getProvider() {
        return mMessage.optString("provider");
    }

    @Override
    public boolean isReachable() {
        return mMessage.optBoolean("reachable", true);
    }

    @Override
    public IGWDevice getParentDevice() {
        return mParentDevice;
    }

    /**
     * @return the reference of the device this one is reached through, or ""
     */
    public String getParentReference() {
        return mMessage.optString("parent");
    }

    @Override
    public JSONObject getMessage() {
        return mMessage;
    }

    @Override
    public Map<String, IGWResource> getResourceList() {
        return mResourceList;
    }

    @Override
    public Collection<IGWResource> getResources() {
        return mResourceList.values();
    }

    @Override
    public String getIpAddress() {
        return mRoutes.optString("ip");
    }

    @Override
    public String getRoutePath() {
        return mRoutes.optString("path");
    }

    @Override
    public void setPTS(String pts, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put("pts", pts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }

    /**
     * @return the LAN provisioning information the device exposes, or null
     */
    public synchronized L4HLANResource getProvisioningInfo() {
        for (IGWResource resource : mResourceList.values()) {
            if (resource instanceof L4HLANResource) {
                return (L4HLANResource) resource;
            }
        }
        return null;
    }

    /**
     * Takes in a new state from an update event: resources still linked are updated, new ones made,
     * and those no longer linked dropped.
     *
     * @param state  the new device state
     * @param routes the new routes, or null to keep the current ones
     */
    public synchronized void update(JSONObject state, JSONObject routes) {
        if (state == null) {
            return;
        }
        mMessage = state;
        if (routes != null) {
            mRoutes = routes;
        }
        updateResources(state.optJSONArray("links"));
    }

    /**
     * Drops a resource or linked device from the resource list.
     *
     * @param reference the key or href of the entry
     */
    public synchronized void onResourceRemoved(String reference) {
        Iterator<Map.Entry<String, IGWResource>> iterator = mResourceList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IGWResource> entry = iterator.next();
            if (entry.getKey().equals(reference) || reference.equals(entry.getValue().getHref())) {
                iterator.remove();
                if (entry.getValue() == mParentDevice) {
                    mParentDevice = null;
                }
            }
        }
    }

    /**
     * Links this device to the device it is reached through; the parent also joins the resource
     * list (a light finds its bridge there).
     */
    public synchronized void setParentDevice(IGWDevice parent) {
        if (mParentDevice != null) {
            onResourceRemoved(mParentDevice.getReference());
        }
        mParentDevice = parent;
        if (parent instanceof IGWResource) {
            mResourceList.put(parent.getReference(), (IGWResource) parent);
        }
    }

    /**
     * Adds a device reached through this one to the resource list (a bridge lists its devices
     * from there).
     */
    public synchronized void addChildDevice(GWDevice child) {
        mResourceList.put(child.getReference(), child);
    }

    /**
     * Called for each resource the device gets. Subclasses keep the resources they use directly.
     */
    protected void handleResource(IGWResource resource) {
    }

    /**
     * Non-blockable method. Sends a change of the device itself (its href).
     */
    protected void sendPut(String payload, GWListener listener) {
        if (mGatewareManager instanceof GatewareManager) {
            ((GatewareManager) mGatewareManager).sendRequest("PUT", getReference(), payload, listener);
        } else if (listener != null) {
            listener.onError(GatewareManager.ERROR_NOT_STARTED, "PUT " + getReference() + ": no gateware manager");
        }
    }

    private void updateResources(JSONArray links) {
        List<String> linked = new ArrayList<>();
        if (links != null) {
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.optJSONObject(i);
                if (link == null) {
                    continue;
                }
                String href = link.optString("href");
                linked.add(href);
                GWResource resource = findResource(href);
                if (resource != null) {
                    resource.update(resource.getMessage(), link);
                } else {
                    resource = GWResourceFactory.create(link, this, mGatewareManager);
                    // Keyed by type; a second resource of a type already held is keyed by href.
                    String type = resource.getResourceType();
                    mResourceList.put(mResourceList.containsKey(type) ? href : type, resource);
                    handleResource(resource);
                }
            }
        }
        List<String> dropped = new ArrayList<>();
        for (IGWResource resource : mResourceList.values()) {
            if (resource instanceof GWResource && !linked.contains(resource.getHref())) {
                dropped.add(resource.getHref());
            }
        }
        for (String href : dropped) {
            Log.d(TAG, "resource removed " + href + " from " + getReference());
            onResourceRemoved(href);
        }
    }

    private GWResource findResource(String href) {
        for (IGWResource resource : mResourceList.values()) {
            if (resource instanceof GWResource && href.equals(resource.getHref())) {
                return (GWResource) resource;
            }
        }
        return null;
    }
}
