/*
 * Stand-in for the native gateware engine (the JNI library behind com.melmelio.jawGateware,
 * handler of CGWRequest/GWRequestResponse) and the L4H cloud behind it, which cannot be had. It
 * reaches the devices of Surroundings (the devices in range, which a run puts there) instead of a
 * radio, keeps its own resources and the cloud's data as JSON by href, runs the provisioning
 * exchanges with the devices, and tells the observers of every change. What a request returns
 * comes only from what the run and the app gave it.
 */
package com.melmelio.jawGateware;

import android.os.SystemClock;

import com.tuya.sdk.hardware.api.ITransferResultCallback;
import com.tuya.sdk.hardware.api.TuyaHardwareService;
import com.tuya.smart.android.hardware.bean.HgwBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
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
 * <li>Devices that joined the gateway live at /v1/devices/&lt;id&gt;, their resources under it. A
 * device is told to observers as {"state": device with "links": [resources], "routes": {...}}; a
 * change of one of its resources as an update of the device.</li>
 * <li>GET answers the JSON at the href, or the array of the hrefs right under it (empty under a
 * framework resource); "?deviceId=" keeps the rules that device triggers.</li>
 * <li>PUT on a device resource is a write the device takes (a Tuya device through Tuya's LAN
 * transport); elsewhere it merges into the JSON, or makes it under a framework resource.</li>
 * <li>POST {"action": ..., "parameters": {...}} on a framework resource runs the action; any other
 * POST makes a child href (its "id", or a number).</li>
 * <li>DELETE removes the href; a device leaves the gateway.</li>
 * </ul>
 * The cloud records each change of a device's state as its history (a battery report is none),
 * and a plug's power as its consumption by hour. The store is kept per config file while the process lives.
 */
public class CGWHandler {

    private static final String DEVICES = "/v1/devices/";
    private static final String ROUTES = "{\"path\": \"local\", \"ip\": \"127.0.0.1\"}";
    private static final long HOUR = 3600000L;
    /** the cloud's clock: the wall clock, moving on with the elapsed time */
    private static final long WALL = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    private static final Map<String, Store> STORES = new HashMap<>();
    /** the engines started, told of the devices' changes */
    private static final List<CGWHandler> RUNNING = new ArrayList<>();

    private static class Store {
        final Map<String, JSONObject> resources = new LinkedHashMap<>();
        /** href of each framework resource, with its resource type */
        final Map<String, String> framework = new LinkedHashMap<>();
        /** the provisioning under way: {"method": ..., "parameters": {...}}, or null */
        JSONObject session;
        int nextId = 1;
        /** per device id: the power drawn last (tenths of W) and since when; the energy by hour */
        final Map<String, long[]> power = new HashMap<>();
        final Map<String, TreeMap<Long, Double>> energy = new HashMap<>();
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
        synchronized (CGWHandler.class) {
            Stop();
            mStore = STORES.get(configPath.getAbsolutePath());
            if (mStore == null) {
                mStore = new Store();
                STORES.put(configPath.getAbsolutePath(), mStore);
            }
            mObserver = observer;
            RUNNING.add(this);
            announce(config.get("resources"));
            announce(config.get("resources." + profile));
            try {
                for (Surroundings.Device device : Surroundings.devices()) {
                    if (device.id != null) {
                        observer.ObserveCallback("add", DEVICES + device.id, deviceMessage(device).toString());
                        record(device, false);
                    }
                }
            } catch (JSONException e) {
                return GWRequestResponse.RESULT_BAD_REQUEST;
            }
        }
        return GWRequestResponse.RESULT_OK;
    }

    public void Stop() {
        synchronized (CGWHandler.class) {
            RUNNING.remove(this);
            mStore = null;
            mObserver = null;
        }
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
        synchronized (CGWHandler.class) {
            response = mStore == null ? error(GWRequestResponse.RESULT_NOT_STARTED, "gateware not started")
                    : handle(method, href, payload);
        }
        if (request != null) {
            request.RequestCallback(response);
        }
    }

    private GWRequestResponse handle(String method, String href, String payload) {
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
                    return get(path, query >= 0 ? href.substring(query + 1) : "");
                case "PUT":
                    return put(path, body);
                case "POST":
                    return post(path, body);
                default:
                    return delete(path);
            }
        } catch (JSONException e) {
            return error(GWRequestResponse.RESULT_BAD_REQUEST, method + " " + path + ": " + e.getMessage());
        }
    }

    // region Methods

    private GWRequestResponse get(String path, String query) throws JSONException {
        Surroundings.Device device = deviceAt(path);
        if (device != null) {
            String name = resourceName(device, path);
            if (name == null) {
                return ok(expandDevice(device));
            }
            return device.resources.containsKey(name) ? ok(link(device, name)) : notFound(path);
        }
        String cloud = hrefOf("gw.r.l4h.cloud");
        if (cloud != null && path.startsWith(cloud + "/consumption/")) {
            return ok(consumption(path.substring(cloud.length() + "/consumption/".length()).split("/")[0]));
        }
        JSONObject resource = mStore.resources.get(path);
        if (resource != null) {
            return ok(resource);
        }
        String deviceId = query.startsWith("deviceId=") ? query.substring(9).split("&")[0] : null;
        JSONArray children = new JSONArray();
        for (String child : children(path)) {
            JSONObject entry = mStore.resources.get(child);
            if (deviceId == null || deviceId.equals(entry.optString("deviceIdTrigger"))) {
                children.put(entry);
            }
        }
        if (children.length() == 0 && frameworkResourceAbove(path) == null && !mStore.framework.containsKey(path)) {
            return notFound(path);
        }
        return new GWRequestResponse(GWRequestResponse.RESULT_OK, "OK", children.toString());
    }

    private GWRequestResponse put(String path, JSONObject body) throws JSONException {
        Surroundings.Device device = deviceAt(path);
        if (device != null) {
            String name = resourceName(device, path);
            if (name == null) {
                Surroundings.merge(device.attributes, body);
            } else if ("tuya".equals(device.kind())) {
                String failed = tuyaControl(device, name, body);
                if (failed != null) {
                    return error(GWRequestResponse.RESULT_BAD_REQUEST, failed);
                }
            } else {
                device.write(name, body);
            }
            changed(device, true);
            return ok(name == null ? expandDevice(device) : link(device, name));
        }
        JSONObject resource = mStore.resources.get(path);
        if (resource == null) {
            if (frameworkResourceAbove(path) == null) {
                return notFound(path);
            }
            mStore.resources.put(path, body);
            notifyObservers("add", path, new JSONObject().put("state", body));
            return ok(body);
        }
        Surroundings.merge(resource, body);
        notifyObservers("update", path, new JSONObject().put("state", resource));
        return ok(resource);
    }

    private GWRequestResponse post(String path, JSONObject body) throws JSONException {
        String type = mStore.framework.get(path);
        if (type != null && body.has("action")) {
            JSONObject parameters = body.optJSONObject("parameters");
            return action(type, path, body.getString("action"), parameters != null ? parameters : new JSONObject(), body.optString("method"));
        }
        if (!mStore.resources.containsKey(path) && frameworkResourceAbove(path) == null) {
            return notFound(path);
        }
        String id = body.optString("id");
        if (id.isEmpty()) {
            id = String.valueOf(mStore.nextId++);
            body.put("id", id);
        }
        String child = path + "/" + id;
        if (mStore.resources.containsKey(child)) {
            return error(GWRequestResponse.RESULT_BAD_REQUEST, child + " already exists");
        }
        mStore.resources.put(child, body);
        notifyObservers("add", child, new JSONObject().put("state", body));
        return ok(body);
    }

    private GWRequestResponse delete(String path) throws JSONException {
        Surroundings.Device device = deviceAt(path);
        if (device != null && resourceName(device, path) == null) {
            left(device);
            return ok(new JSONObject());
        }
        if (mStore.resources.remove(path) == null) {
            return notFound(path);
        }
        notifyObservers("remove", path, new JSONObject().put("state", new JSONObject()));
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
            case "gw.r.provisioning.tuya gettoken":
                // a one-time pairing token, kept on the resource
                return setState(href, new JSONObject().put("token", UUID.randomUUID().toString().replace("-", "")));
            case "gw.r.dio1 provision":
                // the bridge pairs the radio accessories of that model that are in pairing mode
                Surroundings.Device bridge = joinedDevice(parameters.optString("device_id"));
                if (bridge == null) {
                    return notFound(DEVICES + parameters.optString("device_id"));
                }
                bridge.listen(parameters.optString("mode"));
                return ok(expandDevice(bridge));
            case "gw.r.z3ws scan":
                JSONArray found = new JSONArray();
                for (Surroundings.Device device : Surroundings.devices()) {
                    if ("z3".equals(device.kind()) && device.pairing && device.id == null) {
                        found.put(device.provider() + "_" + device.address.replace(":", ""));
                    }
                }
                return ok(new JSONObject().put("devices", found));
            case "gw.r.provisioning.device start":
                mStore.session = new JSONObject().put("method", method).put("parameters", parameters);
                return "esp".equals(method) ? step("sleep", 1, null) : write(new JSONObject().put("op", "scan"), 1);
            case "gw.r.provisioning.device wifi_set":
                if (mStore.session == null) {
                    return noSession(action);
                }
                if (parameters.optString("ssid").isEmpty()) {
                    return write(new JSONObject().put("op", "scan"), 2);
                }
                return write(new JSONObject().put("op", "wifi").put("ssid", parameters.optString("ssid"))
                        .put("password", parameters.optString("password")), 5);
            case "gw.r.provisioning.device write_result":
            case "gw.r.provisioning.device read_result":
            case "gw.r.provisioning.device sleep_result":
            case "gw.r.provisioning.device network_result":
                if (mStore.session == null) {
                    return noSession(action);
                }
                if (!parameters.optBoolean("success")) {
                    return done(false, "cancelled", 0, null);
                }
                return action.equals("write_result") ? step("wait", mStore.session.optInt("step"), null)
                        : action.equals("read_result") ? deviceAnswered(parameters.optString("data"))
                        : action.equals("network_result") ? backOnTheNetwork() : lookForDevice();
            default:
                break;
        }
        if (action.equals("unprovision")) {
            String id = parameters.optString("device_id");
            Surroundings.Device device = parameters.has("href") ? deviceAt(parameters.optString("href")) : joinedDevice(id);
            if (device == null) {
                return notFound(parameters.has("href") ? parameters.optString("href") : DEVICES + id);
            }
            left(device);
            return ok(new JSONObject().put("success", true).put("device_id", id));
        }
        return error(GWRequestResponse.RESULT_BAD_REQUEST, href + ": action " + action + " not supported");
    }

    private GWRequestResponse setState(String href, JSONObject state) throws JSONException {
        Surroundings.merge(mStore.resources.get(href), state);
        notifyObservers("update", href, new JSONObject().put("state", mStore.resources.get(href)));
        return ok(mStore.resources.get(href));
    }

    /** Asks the app to write a frame to the device over BLE. */
    private GWRequestResponse write(JSONObject frame, int current) throws JSONException {
        mStore.session.put("step", current);
        String data = Base64.getEncoder().encodeToString(frame.toString().getBytes(StandardCharsets.UTF_8));
        return step("write", current, new JSONObject().put("data", data));
    }

    /**
     * The device's answer over BLE: the networks it sees, or whether it joined the Wi-Fi (and its
     * MAC address); once it did, it joins the gateway under the id the app gave
     * (csr_info.devices_ids).
     */
    private GWRequestResponse deviceAnswered(String data) throws JSONException {
        JSONObject answer = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        if (answer.has("networks")) {
            return step("wifi_list", 2, new JSONObject().put("wifi_aps", answer.getJSONArray("networks")));
        } else if (!answer.optBoolean("connected")) {
            return done(false, "cannot join the network", answer.optInt("reason_val"), null);
        }
        JSONObject csrInfo = mStore.session.getJSONObject("parameters").optJSONObject("csr_info");
        if (csrInfo == null) {
            // a device of the gateway moved to another network
            return done(true, null, -1, null);
        }
        Surroundings.Device device = Surroundings.find(answer.optString("mac"));
        if (device == null || csrInfo.optString("devices_ids").isEmpty()) {
            return done(false, "no device to provision", 1, null);
        } else if (joinedDevice(csrInfo.optString("devices_ids")) != null) {
            return done(false, csrInfo.optString("devices_ids") + " already provisioned", 4, null);
        }
        if (!csrInfo.optString("device_fwversion").isEmpty()) {
            device.firmware(csrInfo.optString("device_fwversion"));
        }
        joined(device, csrInfo.optString("devices_ids"), null);
        return done(true, null, -1, new JSONObject().put("mac", device.address.replace(":", "")).put("devices_ids", device.id));
    }

    /**
     * ESP touch or access point: a device in pairing mode joins the Wi-Fi the app gives, and shows
     * on the local network with its provisioning information ("lan"), while the app is asked to
     * wait. With that information back ("awoxconfig"), the device is registered with the cloud.
     */
    private GWRequestResponse lookForDevice() throws JSONException {
        JSONObject parameters = mStore.session.getJSONObject("parameters");
        JSONObject softap = parameters.optJSONObject("softap");
        JSONObject wifi = softap != null ? softap : parameters.optJSONObject("etouch");
        String deviceInfo = parameters.has("awoxconfig") ? parameters.getJSONObject("awoxconfig").optString("device_info") : null;
        for (Surroundings.Device device : Surroundings.devices()) {
            JSONObject lan = device.resources.get("lan");
            if (deviceInfo != null && lan != null && deviceInfo.equals(lan.optString("blob"))) {
                device.resources.remove("lan");
                changed(device, true);
                return done(true, null, -1, new JSONObject().put("mac", device.address.replace(":", "")).put("devices_ids", device.id));
            } else if (deviceInfo == null && "esp".equals(device.kind()) && device.pairing && device.id == null && wifi != null
                    && (softap == null || device.accessPoint().equals(softap.optString("device_ssid")))) {
                int refused = device.joinsWifi(wifi.optString("ssid"), wifi.optString("password"));
                if (refused >= 0) {
                    return done(false, "cannot join " + wifi.optString("ssid"), refused, null);
                }
                mStore.session.put("found", device.address);
                // through its access point, the phone is off the network until it is back
                return softap != null ? step("network", 6, null) : backOnTheNetwork();
            }
        }
        return step("sleep", 2, null);
    }

    /**
     * The device found shows on the local network, with its provisioning information; the search
     * goes on for more devices until the app stops it.
     */
    private GWRequestResponse backOnTheNetwork() throws JSONException {
        Surroundings.Device device = Surroundings.find(mStore.session.optString("found"));
        if (device != null && device.id == null) {
            device.resources.put("lan", new JSONObject().put("rt", "gw.r.l4h.lan").put("blob", device.address + " " + device.model));
            joined(device, device.provider() + "_" + device.address.replace(":", ""), null);
        }
        return step("sleep", 7, null);
    }

    private GWRequestResponse noSession(String action) {
        return error(GWRequestResponse.RESULT_BAD_REQUEST, action + ": no provisioning started");
    }

    private static GWRequestResponse step(String action, int current, JSONObject parameters) throws JSONException {
        JSONObject answer = new JSONObject().put("action", action)
                .put("step", new JSONObject().put("current", String.valueOf(current)).put("total", "10"));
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
        return step("done", success ? 10 : 0, parameters);
    }

    /** Sends a write to a Tuya device through Tuya's LAN transport; the reason it failed, or null. */
    private static String tuyaControl(Surroundings.Device device, String name, JSONObject body) throws JSONException {
        final String[] failed = {null};
        byte[] data = new JSONObject().put("resource", name).put("state", body).toString().getBytes(StandardCharsets.UTF_8);
        TuyaHardwareService.getInstance().control(device.id.substring(device.id.indexOf('_') + 1), 0, data, new ITransferResultCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String code, String error) {
                failed[0] = code + " " + error;
            }
        });
        return failed[0];
    }

    // endregion

    // region Devices joining, changing and leaving

    /** A device joins the gateway under that id (through a bridge, or directly). */
    static void joined(Surroundings.Device device, String id, Surroundings.Device bridge) {
        device.id = id;
        device.parent = bridge != null ? DEVICES + bridge.id : null;
        device.pairing = false;
        if ("tuya".equals(device.kind())) {
            TuyaHardwareService.getInstance().addHgw(new HgwBean(), id.substring(id.indexOf('_') + 1));
        }
        tell("add", device);
        recordAll(device, false);
    }

    /** A Tuya device joined the Wi-Fi with the token a gateway gave. */
    static void tuyaJoined(Surroundings.Device device, String token) {
        for (CGWHandler handler : RUNNING) {
            String tuya = handler.hrefOf("gw.r.provisioning.tuya");
            if (tuya != null && token.equals(handler.mStore.resources.get(tuya).optString("token"))) {
                joined(device, device.provider() + "_" + device.address.replace(":", ""), null);
                return;
            }
        }
    }

    private static void left(Surroundings.Device device) {
        tell("remove", device);
        if ("tuya".equals(device.kind())) {
            TuyaHardwareService.getInstance().deleteDev(device.id.substring(device.id.indexOf('_') + 1));
        }
        device.id = null;
        device.parent = null;
    }

    /** A device reported a change: observers are told, the cloud records it. */
    static void changed(Surroundings.Device device, boolean state) {
        if (device.id == null) {
            return;
        }
        tell("update", device);
        recordAll(device, state);
    }

    private static void recordAll(Surroundings.Device device, boolean change) {
        Set<Store> stores = new LinkedHashSet<>();
        for (CGWHandler handler : RUNNING) {
            if (stores.add(handler.mStore)) {
                handler.record(device, change);
            }
        }
    }

    private static void tell(String event, Surroundings.Device device) {
        try {
            JSONObject message = deviceMessage(device);
            for (CGWHandler handler : new ArrayList<>(RUNNING)) {
                handler.mObserver.ObserveCallback(event, DEVICES + device.id, message.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The cloud records the state the device reported (a change), and the energy a plug drew. */
    private void record(Surroundings.Device device, boolean change) {
        String cloud = hrefOf("gw.r.l4h.cloud");
        if (cloud == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            if (change) {
                JSONObject entry = new JSONObject().put("date", format.format(new Date(now()))).put("state", expandDevice(device));
                mStore.resources.put(cloud + "/history/" + device.id + "/list/" + mStore.nextId++, entry);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONObject energy = device.resources.get("energy");
        if (energy != null) {
            long[] last = mStore.power.get(device.id);
            TreeMap<Long, Double> hours = mStore.energy.get(device.id);
            if (hours == null) {
                hours = new TreeMap<>();
                mStore.energy.put(device.id, hours);
            }
            if (last != null) {
                drawn(hours, last[0], last[1], now());
            }
            mStore.power.put(device.id, new long[]{energy.optLong("power"), now()});
        }
    }

    /** Adds the energy drawn at that power (tenths of W) between two times, hour by hour. */
    private static void drawn(TreeMap<Long, Double> hours, long power, long from, long to) {
        while (from < to) {
            long hour = from / HOUR;
            long end = Math.min(to, (hour + 1) * HOUR);
            Double sum = hours.get(hour);
            hours.put(hour, (sum != null ? sum : 0) + power * (double) (end - from) / HOUR);
            from = end;
        }
    }

    /**
     * {"data": [[energy of each hour of the day, in tenths of Wh], ...]}, one array a day from the
     * first day recorded, up to the current hour.
     */
    private JSONObject consumption(String deviceId) throws JSONException {
        JSONArray days = new JSONArray();
        TreeMap<Long, Double> hours = mStore.energy.get(deviceId);
        if (hours != null) {
            hours = new TreeMap<>(hours);
            long[] last = mStore.power.get(deviceId);
            drawn(hours, last[0], last[1], now());
            long current = now() / HOUR;
            for (long day = hours.isEmpty() ? current / 24 * 24 : hours.firstKey() / 24 * 24; day <= current; day += 24) {
                JSONArray values = new JSONArray();
                for (long hour = day; hour < day + 24 && hour <= current; hour++) {
                    Double value = hours.get(hour);
                    values.put(value != null ? Math.round(value) : 0);
                }
                days.put(values);
            }
        }
        return new JSONObject().put("data", days);
    }

    private static long now() {
        return WALL + SystemClock.elapsedRealtime();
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

    private void notifyObservers(String event, String href, JSONObject message) {
        mObserver.ObserveCallback(event, href, message.toString());
    }

    /** The joined device at that href or whose resource it names, or null. */
    private static Surroundings.Device deviceAt(String path) {
        if (!path.startsWith(DEVICES)) {
            return null;
        }
        String rest = path.substring(DEVICES.length());
        return joinedDevice(rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
    }

    private static Surroundings.Device joinedDevice(String id) {
        for (Surroundings.Device device : Surroundings.devices()) {
            if (id.equals(device.id)) {
                return device;
            }
        }
        return null;
    }

    private static String resourceName(Surroundings.Device device, String path) {
        String href = DEVICES + device.id;
        return path.length() > href.length() ? path.substring(href.length() + 1) : null;
    }

    private static JSONObject deviceMessage(Surroundings.Device device) throws JSONException {
        return new JSONObject().put("state", expandDevice(device)).put("routes", new JSONObject(ROUTES));
    }

    private static JSONObject expandDevice(Surroundings.Device device) throws JSONException {
        JSONObject state = new JSONObject(device.attributes.toString()).put("href", DEVICES + device.id).put("rt", device.type())
                .put("id", device.id).put("n", device.model).put("provider", device.provider()).put("reachable", true)
                .put("model", device.model).put("firmware", device.firmware).put("parent", device.parent);
        JSONArray links = new JSONArray();
        for (String name : device.resources.keySet()) {
            links.put(link(device, name));
        }
        return state.put("links", links);
    }

    private static JSONObject link(Surroundings.Device device, String name) throws JSONException {
        return new JSONObject(device.resources.get(name).toString()).put("href", DEVICES + device.id + "/" + name);
    }

    private String hrefOf(String type) {
        for (Map.Entry<String, String> entry : mStore.framework.entrySet()) {
            if (entry.getValue().equals(type)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private List<String> children(String path) {
        List<String> children = new ArrayList<>();
        for (String href : mStore.resources.keySet()) {
            if (href.startsWith(path + "/") && href.indexOf('/', path.length() + 1) < 0) {
                children.add(href);
            }
        }
        return children;
    }

    private String frameworkResourceAbove(String path) {
        for (String href : mStore.framework.keySet()) {
            if (path.startsWith(href + "/")) {
                return href;
            }
        }
        return null;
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
