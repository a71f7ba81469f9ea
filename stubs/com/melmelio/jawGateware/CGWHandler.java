/*
 * Stand-in for the native gateware engine (the JNI library behind com.melmelio.jawGateware,
 * handler of CGWRequest/GWRequestResponse), which cannot be had. It reaches no radio, cloud or
 * broker: it keeps one JSON object per href in memory and answers GET/PUT/POST/DELETE from them,
 * makes and removes devices when provisioning actions ask for it, and tells the observers of every
 * change. What a request returns comes only from what was started, put, posted or provisioned
 * before.
 */
package com.melmelio.jawGateware;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.ini4j.Profile;
import org.ini4j.Wini;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine. Start it with the ConfigPath.ini file; it reads the Gateware.ini named there
 * ([path] config) and announces the framework resources of its [resources] section, and of
 * [resources.&lt;profile&gt;], as "resource type = href".
 * <ul>
 * <li>Devices live at /v1/devices/&lt;id&gt;; their resources are the hrefs under them. A device is
 * told to observers as {"state": device with "links": [resources], "routes": {...}}; a change of
 * one of its resources as an update of the device.</li>
 * <li>GET answers the JSON at the href, or the array of the hrefs right under it.</li>
 * <li>PUT merges into the JSON at the href (JSON merge patch). Under a framework resource a new
 * href is made; elsewhere an unknown href is not found.</li>
 * <li>POST {"action": ..., "parameters": {...}} on a framework resource runs the action; any other
 * POST makes a child href (its "id", or a number).</li>
 * <li>DELETE removes the href (a device with its resources).</li>
 * </ul>
 * The store is kept per config file while the process lives, so a framework started again finds
 * its devices.
 */
public class CGWHandler {

    private static final String DEVICES = "/v1/devices/";
    private static final String ROUTES = "{\"path\": \"local\", \"ip\": \"127.0.0.1\"}";
    /**
     * Resources a device gets when it is provisioned, by device type: name under the device href
     * = representation.
     */
    private static final Map<String, String> DEVICE_RESOURCES = new HashMap<>();

    static {
        DEVICE_RESOURCES.put("oic.d.switch", "{\"switch\": {\"rt\": \"oic.r.switch.binary\", \"value\": false}}");
        DEVICE_RESOURCES.put("oic.d.light", "{\"switch\": {\"rt\": \"oic.r.switch.binary\", \"value\": false},"
                + " \"brightness\": {\"rt\": \"oic.r.light.brightness\", \"brightness\": 100}}");
        DEVICE_RESOURCES.put("oic.d.sensor", "{\"sensor\": {\"rt\": \"oic.r.sensor\", \"value\": false},"
                + " \"battery\": {\"rt\": \"oic.r.energy.battery\", \"charge\": 100}}");
        DEVICE_RESOURCES.put("oic.d.blind", "{\"movement\": {\"rt\": \"oic.r.movement.linear\", \"movement\": \"stop\"},"
                + " \"openlevel\": {\"rt\": \"oic.r.openlevel\", \"openLevel\": 0},"
                + " \"calibration\": {\"rt\": \"gw.r.calibration\", \"state\": 0, \"reset\": true, \"downTime\": 0, \"upTime\": 0}}");
        DEVICE_RESOURCES.put("oic.d.thermostat", "{\"temperature\": {\"rt\": \"oic.r.temperature\", \"if\": [\"oic.if.a\", \"oic.if.baseline\"],"
                + " \"temperature\": 20, \"range\": [5, 35], \"step\": 0.5},"
                + " \"measured\": {\"rt\": \"oic.r.temperature\", \"if\": [\"oic.if.s\", \"oic.if.baseline\"], \"temperature\": 19.5},"
                + " \"mode\": {\"rt\": \"gw.r.thermostat.mode\", \"mode\": \"manual\"},"
                + " \"status\": {\"rt\": \"gw.r.thermostat.status\", \"status\": \"heating\"},"
                + " \"config\": {\"rt\": \"gw.r.thermostat.config\", \"config\": \"heat\"},"
                + " \"childlock\": {\"rt\": \"gw.r.thermostat.childlock\", \"locked\": false},"
                + " \"weekprogram\": {\"rt\": \"gw.r.thermostat.weekprogram\"}}");
    }

    private static final Map<String, Store> STORES = new HashMap<>();

    private static class Store {
        final Map<String, JSONObject> resources = new LinkedHashMap<>();
        /** href of each framework resource, with its resource type */
        final Map<String, String> framework = new LinkedHashMap<>();
        final List<String> devices = new ArrayList<>();
        final List<CGWObserver> observers = new ArrayList<>();
        /** the provisioning under way: {"method": ..., "parameters": {...}}, or null */
        JSONObject session;
        int nextId = 1;
    }

    private Store mStore;
    private CGWObserver mObserver;

    /**
     * @param configPathFile the ConfigPath.ini file
     * @param profile        which extra [resources.&lt;profile&gt;] section to announce
     * @param observer       told of every change, starting with the framework resources and the
     *                       devices already there
     * @return RESULT_OK, or RESULT_BAD_REQUEST when the config cannot be read
     */
    public int Start(String configPathFile, String profile, CGWObserver observer) {
        File configPath = new File(configPathFile);
        Wini config;
        try {
            String configName = new Wini(configPath).get("path", "config");
            if (configName == null) {
                return GWRequestResponse.RESULT_BAD_REQUEST;
            }
            config = new Wini(new File(configPath.getParentFile(), configName));
        } catch (IOException e) {
            return GWRequestResponse.RESULT_BAD_REQUEST;
        }
        Store store;
        synchronized (STORES) {
            store = STORES.get(configPath.getAbsolutePath());
            if (store == null) {
                store = new Store();
                STORES.put(configPath.getAbsolutePath(), store);
            }
        }
        synchronized (store) {
            Stop();
            mStore = store;
            mObserver = observer;
            store.observers.add(observer);
            announce(config.get("resources"));
            announce(config.get("resources." + profile));
            try {
                for (String device : store.devices) {
                    observer.ObserveCallback("add", device, deviceMessage(device).toString());
                }
            } catch (JSONException e) {
                return GWRequestResponse.RESULT_BAD_REQUEST;
            }
        }
        return GWRequestResponse.RESULT_OK;
    }

    public void Stop() {
        Store store = mStore;
        if (store != null) {
            synchronized (store) {
                store.observers.remove(mObserver);
            }
        }
        mStore = null;
        mObserver = null;
    }

    public void RequestGET(String href, CGWRequest request) {
        answer(request, "GET", href, null);
    }

    public void RequestPUT(String href, String payload, CGWRequest request) {
        answer(request, "PUT", href, payload);
    }

    public void RequestPOST(String href, String payload, CGWRequest request) {
        answer(request, "POST", href, payload);
    }

    public void RequestDELETE(String href, CGWRequest request) {
        answer(request, "DELETE", href, null);
    }

    private void answer(CGWRequest request, String method, String href, String payload) {
        GWRequestResponse response;
        Store store = mStore;
        if (store == null) {
            response = error(GWRequestResponse.RESULT_NOT_STARTED, "gateware not started");
        } else {
            synchronized (store) {
                response = handle(store, method, href, payload);
            }
        }
        if (request != null) {
            request.RequestCallback(response);
        }
    }

    private GWRequestResponse handle(Store store, String method, String href, String payload) {
        int query = href.indexOf('?');
        String path = query >= 0 ? href.substring(0, query) : href;
        try {
            JSONObject body = null;
            if ("PUT".equals(method) || "POST".equals(method)) {
                if (payload == null) {
                    return error(GWRequestResponse.RESULT_BAD_REQUEST, method + " " + path + ": no payload");
                }
                body = new JSONObject(payload);
            }
            switch (method) {
                case "GET":
                    return get(store, path);
                case "PUT":
                    return put(store, path, body);
                case "POST":
                    return post(store, path, body);
                default:
                    return delete(store, path);
            }
        } catch (JSONException e) {
            return error(GWRequestResponse.RESULT_BAD_REQUEST, method + " " + path + ": " + e.getMessage());
        }
    }

    // region Methods

    private GWRequestResponse get(Store store, String path) throws JSONException {
        if (store.devices.contains(path)) {
            return ok(expandDevice(path));
        }
        JSONObject resource = store.resources.get(path);
        if (resource != null) {
            return ok(resource);
        }
        JSONArray children = new JSONArray();
        for (String child : children(path)) {
            children.put(store.resources.get(child));
        }
        if (children.length() > 0) {
            return new GWRequestResponse(GWRequestResponse.RESULT_OK, "OK", children.toString());
        }
        return notFound(path);
    }

    private GWRequestResponse put(Store store, String path, JSONObject body) throws JSONException {
        JSONObject resource = store.resources.get(path);
        if (resource == null) {
            if (frameworkResourceAbove(path) == null) {
                return notFound(path);
            }
            store.resources.put(path, body);
            changed("add", path);
            return ok(body);
        }
        merge(resource, body);
        changed("update", path);
        return ok(store.devices.contains(path) ? expandDevice(path) : resource);
    }

    private GWRequestResponse post(Store store, String path, JSONObject body) throws JSONException {
        String type = store.framework.get(path);
        if (type != null && body.has("action")) {
            JSONObject parameters = body.optJSONObject("parameters");
            return action(type, path, body.getString("action"), parameters != null ? parameters : new JSONObject(), body.optString("method"));
        }
        if (!store.resources.containsKey(path) && frameworkResourceAbove(path) == null) {
            return notFound(path);
        }
        String id = body.optString("id");
        if (id.isEmpty()) {
            id = String.valueOf(store.nextId++);
            body.put("id", id);
        }
        String child = path + "/" + id;
        if (store.resources.containsKey(child)) {
            return error(GWRequestResponse.RESULT_BAD_REQUEST, child + " already exists");
        }
        store.resources.put(child, body);
        changed("add", child);
        return ok(body);
    }

    private GWRequestResponse delete(Store store, String path) throws JSONException {
        if (store.devices.contains(path)) {
            removeDevice(path);
            return ok(new JSONObject());
        }
        if (store.resources.remove(path) == null) {
            return notFound(path);
        }
        changed("remove", path);
        return ok(new JSONObject());
    }

    // endregion

    // region Actions on framework resources

    private GWRequestResponse action(String type, String href, String action, JSONObject parameters, String method) throws JSONException {
        switch (type + " " + action) {
            case "gw.r.l4h.cloud connect":
                return setState(href, new JSONObject().put("connected", true).put("account_type", parameters.optString("account_type")));
            case "gw.r.l4h.cloud disconnect":
                return setState(href, new JSONObject().put("connected", false));
            case "gw.r.l4h.mqtt provision":
                return setState(href, new JSONObject().put("provisioned", true).put("connected", true)
                        .put("account_type", parameters.optString("account_type")));
            case "gw.r.l4h.mqtt unprovision":
                return setState(href, new JSONObject().put("provisioned", false).put("connected", false).put("account_type", ""));
            case "gw.r.dio1 provision":
                return pairDIO1(parameters.optString("device_id"), parameters.optString("mode"));
            case "gw.r.provisioning.tuya gettoken":
                // a one-time pairing token, kept on the resource
                return setState(href, new JSONObject().put("token", UUID.randomUUID().toString().replace("-", "")));
            default:
                break;
        }
        if ("gw.r.provisioning.device".equals(type)) {
            GWRequestResponse response = provisioningStep(action, parameters, method);
            if (response != null) {
                return response;
            }
        }
        switch (action) {
            case "unprovision":
                return unprovision(parameters);
            case "scan":
                JSONArray ids = new JSONArray();
                for (String device : mStore.devices) {
                    ids.put(mStore.resources.get(device).optString("id"));
                }
                return ok(new JSONObject().put("devices", ids));
            default:
                return error(GWRequestResponse.RESULT_BAD_REQUEST, href + ": action " + action + " not supported");
        }
    }

    private GWRequestResponse setState(String href, JSONObject state) throws JSONException {
        merge(mStore.resources.get(href), state);
        changed("update", href);
        return ok(mStore.resources.get(href));
    }

    /**
     * Steps of BLE ("ble") and ESP ("esp") provisioning. "start" opens a session with the
     * parameters. In BLE, each reply of the device (a read/write result) is answered with the
     * Wi-Fi networks it sees ("wifi_list"; this engine has no radio, so the list is empty), and the
     * Wi-Fi credentials close the session ("done"). In ESP a sleep/network result closes it.
     * Closing makes the devices named in parameters.csr_info.devices_ids; a result with success
     * false cancels it.
     *
     * @return the answer, or null for an action that is not a provisioning step
     */
    private GWRequestResponse provisioningStep(String action, JSONObject parameters, String method) throws JSONException {
        JSONObject session = mStore.session;
        switch (action) {
            case "start":
                mStore.session = new JSONObject().put("method", method).put("parameters", parameters);
                return step("esp".equals(method) ? "sleep" : "wait", 1, null);
            case "wifi_set":
                if (session == null) {
                    return noSession(action);
                }
                return parameters.optString("ssid").isEmpty() ? step("wait", 2, null) : completeSession();
            case "read_result":
            case "write_result":
                if (session == null) {
                    return noSession(action);
                }
                if (!parameters.optBoolean("success")) {
                    return done(false, "cancelled", 0, null);
                }
                return step("wifi_list", 2, new JSONObject().put("wifi_aps", new JSONArray()));
            case "sleep_result":
            case "network_result":
                if (session == null) {
                    return noSession(action);
                }
                return parameters.optBoolean("success") ? completeSession() : done(false, "cancelled", 0, null);
            case "push_uri":
                return pushUri(parameters.optString("uri"));
            case "diagnostic":
                return ok(new JSONObject().put("type", parameters.optString("type"))
                        .put("devices", mStore.devices.size()).put("resources", mStore.resources.size())
                        .put("provisioning", session != null));
            default:
                return null;
        }
    }

    private GWRequestResponse completeSession() throws JSONException {
        JSONObject csrInfo = mStore.session.getJSONObject("parameters").optJSONObject("csr_info");
        if (csrInfo == null) {
            csrInfo = new JSONObject();
        }
        String ids = csrInfo.optString("devices_ids");
        if (ids.isEmpty()) {
            return done(false, "no device to provision", 1, null);
        }
        for (String id : ids.split(",")) {
            if (mStore.devices.contains(DEVICES + id.trim())) {
                return done(false, id.trim() + " already provisioned", 4, null);
            }
        }
        for (String id : ids.split(",")) {
            provision(id.trim(), csrInfo.optString("devices_model"), csrInfo.optString("device_fwversion"));
        }
        String gatewareId = csrInfo.optString("device_id", ids);
        String mac = gatewareId.substring(gatewareId.indexOf('_') + 1);
        return done(true, null, -1, new JSONObject().put("mac", mac).put("devices_ids", ids));
    }

    private GWRequestResponse noSession(String action) {
        return error(GWRequestResponse.RESULT_BAD_REQUEST, action + ": no provisioning started");
    }

    private static GWRequestResponse step(String action, int current, JSONObject parameters) throws JSONException {
        JSONObject answer = new JSONObject().put("action", action)
                .put("step", new JSONObject().put("current", String.valueOf(current)).put("total", "3"));
        if (parameters != null) {
            answer.put("parameters", parameters);
        }
        return ok(answer);
    }

    private GWRequestResponse done(boolean success, String reason, int reasonValue, JSONObject extra) throws JSONException {
        mStore.session = null;
        JSONObject parameters = extra != null ? extra : new JSONObject();
        parameters.put("success", success);
        if (!success) {
            parameters.put("reason", reason).put("reason_val", reasonValue);
        }
        return step("done", 3, parameters);
    }

    /**
     * Makes a device: provider and type come from the id ("L4HSensor_1234" is a sensor of provider
     * L4HSensor, "..Light_.." a light, "..Shutter_.." a blind, "..Thermostat_.." a thermostat,
     * anything else a switch).
     */
    private GWRequestResponse provision(String id, String model, String firmware) throws JSONException {
        if (id.isEmpty()) {
            return error(GWRequestResponse.RESULT_BAD_REQUEST, "provision: no device_id");
        }
        if (mStore.devices.contains(DEVICES + id)) {
            return error(GWRequestResponse.RESULT_BAD_REQUEST, id + " already provisioned");
        }
        int separator = id.indexOf('_');
        String provider = separator > 0 ? id.substring(0, separator) : "Gateware";
        String type = provider.endsWith("Sensor") ? "oic.d.sensor" : provider.endsWith("Light") ? "oic.d.light"
                : provider.endsWith("Shutter") ? "oic.d.blind" : provider.endsWith("Thermostat") ? "oic.d.thermostat" : "oic.d.switch";
        return ok(addDevice(id, type, provider, model, firmware, new JSONObject(DEVICE_RESOURCES.get(type))));
    }

    /**
     * Pairs a DIO1 device in the given mode ("pairing" of its state), making it when it is new.
     */
    private GWRequestResponse pairDIO1(String id, String mode) throws JSONException {
        String device = DEVICES + id;
        if (!mStore.devices.contains(device)) {
            GWRequestResponse made = provision(id, "", "");
            if (made.getResultCode() != GWRequestResponse.RESULT_OK) {
                return made;
            }
        }
        merge(mStore.resources.get(device), new JSONObject().put("pairing", mode));
        changed("update", device);
        return ok(expandDevice(device));
    }

    /**
     * Makes a discovered device from a URI such as "coap://127.0.0.1:5683", with its "uri" resource.
     */
    private GWRequestResponse pushUri(String uri) throws JSONException {
        URI parsed;
        try {
            parsed = new URI(uri);
        } catch (URISyntaxException e) {
            return error(GWRequestResponse.RESULT_BAD_REQUEST, "push_uri: " + e.getMessage());
        }
        if (parsed.getHost() == null) {
            return error(GWRequestResponse.RESULT_BAD_REQUEST, "push_uri: no host in " + uri);
        }
        String port = parsed.getPort() >= 0 ? String.valueOf(parsed.getPort()) : "";
        String id = "Discoverable_" + parsed.getHost() + (port.isEmpty() ? "" : "_" + port);
        if (mStore.devices.contains(DEVICES + id)) {
            return ok(expandDevice(DEVICES + id));
        }
        JSONObject resources = new JSONObject().put("uri", new JSONObject().put("rt", "gw.r.uri")
                .put("ip", parsed.getHost()).put("port", port).put("messagePort", port));
        return ok(addDevice(id, "oic.wk.res", "Discoverable", "", "", resources));
    }

    private JSONObject addDevice(String id, String type, String provider, String model, String firmware, JSONObject resources) throws JSONException {
        String href = DEVICES + id;
        JSONObject device = new JSONObject().put("href", href).put("rt", type).put("id", id)
                .put("n", model.isEmpty() ? id : model).put("provider", provider).put("reachable", true)
                .put("model", model).put("firmware", firmware);
        mStore.resources.put(href, device);
        Iterator<String> names = resources.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject resource = resources.getJSONObject(name);
            resource.put("href", href + "/" + name);
            mStore.resources.put(href + "/" + name, resource);
        }
        mStore.devices.add(href);
        notifyObservers("add", href, deviceMessage(href));
        return expandDevice(href);
    }

    private GWRequestResponse unprovision(JSONObject parameters) throws JSONException {
        String href = parameters.optString("href");
        String id = parameters.optString("device_id");
        if (href.isEmpty()) {
            href = DEVICES + id;
        }
        if (!mStore.devices.contains(href)) {
            return notFound(href);
        }
        removeDevice(href);
        return ok(new JSONObject().put("success", true).put("device_id", id));
    }

    private void removeDevice(String href) throws JSONException {
        JSONObject last = deviceMessage(href);
        mStore.resources.keySet().removeAll(descendants(href));
        mStore.resources.remove(href);
        mStore.devices.remove(href);
        notifyObservers("remove", href, last);
    }

    // endregion

    // region Store helpers

    private void announce(Profile.Section section) {
        if (section == null) {
            return;
        }
        for (Map.Entry<String, String> entry : section.entrySet()) {
            String type = entry.getKey();
            String href = entry.getValue();
            mStore.framework.put(href, type);
            JSONObject resource = mStore.resources.get(href);
            try {
                if (resource == null) {
                    resource = new JSONObject().put("href", href).put("rt", type);
                    mStore.resources.put(href, resource);
                }
                mObserver.ObserveCallback("add", href, new JSONObject().put("state", resource).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the observers of a change at path: as an update of its device when it is a device or
     * lies under one, as is otherwise.
     */
    private void changed(String event, String path) throws JSONException {
        for (String device : mStore.devices) {
            if (path.equals(device) || path.startsWith(device + "/")) {
                notifyObservers("update", device, deviceMessage(device));
                return;
            }
        }
        JSONObject resource = mStore.resources.get(path);
        notifyObservers(event, path, new JSONObject().put("state", resource != null ? resource : new JSONObject()));
    }

    private void notifyObservers(String event, String href, JSONObject message) {
        for (CGWObserver observer : new ArrayList<>(mStore.observers)) {
            observer.ObserveCallback(event, href, message.toString());
        }
    }

    private JSONObject deviceMessage(String href) throws JSONException {
        return new JSONObject().put("state", expandDevice(href)).put("routes", new JSONObject(ROUTES));
    }

    private JSONObject expandDevice(String href) throws JSONException {
        JSONObject device = new JSONObject(mStore.resources.get(href).toString());
        JSONArray links = new JSONArray();
        for (String child : children(href)) {
            links.put(new JSONObject(mStore.resources.get(child).toString()));
        }
        return device.put("links", links);
    }

    private List<String> children(String path) {
        List<String> children = new ArrayList<>();
        for (String href : descendants(path)) {
            if (href.indexOf('/', path.length() + 1) < 0) {
                children.add(href);
            }
        }
        return children;
    }

    private List<String> descendants(String path) {
        List<String> descendants = new ArrayList<>();
        for (String href : mStore.resources.keySet()) {
            if (href.startsWith(path + "/")) {
                descendants.add(href);
            }
        }
        return descendants;
    }

    private String frameworkResourceAbove(String path) {
        for (String href : mStore.framework.keySet()) {
            if (path.startsWith(href + "/")) {
                return href;
            }
        }
        return null;
    }

    /**
     * JSON merge patch: objects merge member by member, null removes, anything else replaces.
     */
    private static void merge(JSONObject target, JSONObject patch) throws JSONException {
        Iterator<String> keys = patch.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = patch.get(key);
            if (value == JSONObject.NULL) {
                target.remove(key);
            } else if (value instanceof JSONObject && target.optJSONObject(key) != null) {
                merge(target.getJSONObject(key), (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }

    private static GWRequestResponse ok(JSONObject answer) {
        return new GWRequestResponse(GWRequestResponse.RESULT_OK, "OK", answer.toString());
    }

    private static GWRequestResponse notFound(String href) {
        return error(GWRequestResponse.RESULT_NOT_FOUND, href + " not found");
    }

    private static GWRequestResponse error(int code, String message) {
        return new GWRequestResponse(code, message, "");
    }

    // endregion
}
