/*
 * Stand-in for what the gateway of the native gateware engine reaches, which cannot be had here:
 * the devices in range (Wi-Fi/BLE plugs, shutters, thermostats and sensors, radio (DIO1) and
 * Zigbee (Z3) accessories, Tuya devices, bridges on the local network) and the Wi-Fi networks
 * around them. A run puts them there (place, network). A device carries the resources its model
 * has in the app's device catalogue, with the readings the run gives it; it runs as a device does
 * (a shutter moves over time and times its calibration, a bridge waits for its link button, a
 * device in pairing mode joins) and reports every change to the gateway (CGWHandler).
 */
package com.melmelio.jawGateware;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.SensorDoor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Surroundings {

    private static final List<Device> DEVICES = new ArrayList<>();
    /** the Wi-Fi networks around: {"ssid", "auth", "rssi"} and the password */
    private static final Map<String, JSONObject> NETWORKS = new LinkedHashMap<>();
    /** how long a device takes to scan the Wi-Fi networks around it, in ms */
    private static final long SCAN_TIME = 2000;
    /** how long a device takes to restart on the Wi-Fi it joined, in ms */
    private static final long RESTART_TIME = 200;
    /** how often a moving shutter reports its open level, in ms */
    private static final long MOVE_STEP = 1000;

    private Surroundings() {
    }

    /**
     * Puts a device in range.
     *
     * @param address its hardware (MAC) address
     * @param model   its model name in the app's catalogue
     */
    public static Device place(String address, String model) {
        Device device = new Device(address.toUpperCase(), model);
        synchronized (CGWHandler.class) {
            DEVICES.add(device);
            if ("lan".equals(device.kind())) {
                // a bridge on the local network: the gateway finds it
                CGWHandler.joined(device, device.provider() + "_" + device.address.replace(":", ""), null);
            }
        }
        return device;
    }

    /** A Wi-Fi network around the devices. */
    public static void network(String ssid, String password, int rssi) {
        try {
            JSONObject network = new JSONObject().put("ssid", ssid).put("auth", password.isEmpty() ? "OPEN" : "WPA2_PSK").put("rssi", rssi);
            synchronized (CGWHandler.class) {
                NETWORKS.put(ssid, network.put("password", password));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Nothing in range any more. */
    public static void reset() {
        synchronized (CGWHandler.class) {
            DEVICES.clear();
            NETWORKS.clear();
        }
    }

    static List<Device> devices() {
        return new ArrayList<>(DEVICES);
    }

    static Device find(String address) {
        for (Device device : DEVICES) {
            if (device.address.replace(":", "").equalsIgnoreCase(address.replace(":", ""))) {
                return device;
            }
        }
        return null;
    }

    /** The networks a device sees: ssid, auth and rssi. */
    static JSONArray networks() throws JSONException {
        JSONArray networks = new JSONArray();
        for (JSONObject network : NETWORKS.values()) {
            networks.put(new JSONObject(network.toString()).put("password", null));
        }
        return networks;
    }

    /**
     * Tuya pairing (EZ or access point): each Tuya device in pairing mode joins the network and
     * registers with the token on the gateway that gave it.
     */
    public static void tuyaPairing(String ssid, String password, String token) {
        synchronized (CGWHandler.class) {
            for (Device device : devices()) {
                if ("tuya".equals(device.kind()) && device.pairing && device.joinsWifi(ssid, password) < 0) {
                    CGWHandler.tuyaJoined(device, token);
                }
            }
        }
    }

    /** The Tuya device on the gateway with that uuid, or null. */
    public static Device tuya(String uuid) {
        synchronized (CGWHandler.class) {
            for (Device device : DEVICES) {
                if (device.id != null && device.id.endsWith("_" + uuid)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * A device in range. Before it joins a gateway, reports are its starting readings.
     */
    public static final class Device {
        public final String address;
        public final String model;
        final DeviceDescriptor descriptor;
        /** its resources by name, in the order the gateway lists them */
        final Map<String, JSONObject> resources = new LinkedHashMap<>();
        /** members of the device itself (e.g. "pts") */
        final JSONObject attributes = new JSONObject();
        String firmware = "";
        boolean pairing;
        boolean linkPressed;
        /** its id on the gateway once joined, and the href of the bridge it joined through */
        String id;
        String parent;
        /** the accessory model a radio bridge listens for while pairing, or null */
        String listeningFor;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private long mMoveStart;
        private final Runnable mMove = this::moveStep;

        Device(String address, String model) {
            this.address = address;
            this.model = model;
            descriptor = DeviceDescriptor.getDeviceDescriptor(model);
            try {
                build();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The resources of the model, as the app reads them; their values come from the
         * readings.
         */
        private void build() throws JSONException {
            if (isBridge()) {
                add("connection", "gw.r.connection").put("state", "disconnected");
                if (model.startsWith("Z3")) {
                    add("zigbee", "gw.r.zigbee.network").put("state", "down").put("open", 0);
                }
                return;
            }
            List<String> properties = descriptor != null ? descriptor.getProperties() : new ArrayList<String>();
            if (descriptor != null && descriptor.isSensor) {
                add(descriptor instanceof SensorDoor ? "door" : "sensor", descriptor instanceof SensorDoor ? "oic.r.door" : "oic.r.sensor");
            }
            if (properties.contains("battery_level")) {
                add("battery", "oic.r.energy.battery");
            }
            if (properties.contains("power_state") && !properties.contains("movement_linear")) {
                add("switch", "oic.r.switch.binary");
            }
            if (properties.contains("power_consumption_mesh")) {
                add("energy", "oic.r.energy.usage");
            }
            if (properties.contains("plug_mesh_schedule") || properties.contains("presence_simulator")) {
                // slots 0..6 (0..5 with a timer), the timer at 6, the presence simulation at 7
                JSONArray slots = new JSONArray();
                for (int slot = 0; slot < 8; slot++) {
                    slots.put(new JSONObject().put("id", slot).put("type", "empty").put("enabled", false).put("d", new JSONObject()));
                }
                add("schedules", "gw.r.schedules").put("maxSchedules", slots.length()).put("schedules", slots);
            }
            if (properties.contains("plug_led")) {
                add("quietmode", "gw.r.quietmode");
            }
            if (properties.contains("movement_linear")) {
                add("movement", "oic.r.movement.linear").put("movement", "stop");
                add("openlevel", "oic.r.openlevel");
                add("calibration", "gw.r.calibration");
            }
            if (properties.contains("thermostat_temperature")) {
                add("temperature", "oic.r.temperature").put("if", new JSONArray().put("oic.if.a").put("oic.if.baseline"));
                add("measured", "oic.r.temperature").put("if", new JSONArray().put("oic.if.s").put("oic.if.baseline"));
                add("mode", "gw.r.thermostat.mode");
                add("status", "gw.r.thermostat.status");
                add("config", "gw.r.thermostat.config");
                add("childlock", "gw.r.thermostat.childlock");
                add("weekprogram", "gw.r.thermostat.weekprogram");
            }
        }

        private JSONObject add(String name, String type) throws JSONException {
            JSONObject resource = new JSONObject().put("rt", type);
            resources.put(name, resource);
            return resource;
        }

        boolean isBridge() {
            return model.endsWith("Bridge") || model.startsWith("Z3BR");
        }

        /** How it joins a gateway: "lan", "tuya", "z3", "dio1", "esp" or "ble". */
        String kind() {
            if (isBridge()) {
                return "lan";
            } else if (descriptor == null) {
                return "";
            }
            return descriptor.isTuyaDevice ? "tuya" : descriptor.isZ3Device ? "z3" : descriptor.isDIO1Device && !descriptor.isWifiESPDevice ? "dio1"
                    : descriptor.isWifiESPDevice ? "esp" : "ble";
        }

        /** Its device type on the gateway. */
        String type() {
            if (isBridge()) {
                return "oic.d.bridge";
            }
            return resources.containsKey("movement") ? "oic.d.blind" : resources.containsKey("temperature") ? "oic.d.thermostat"
                    : descriptor != null && descriptor.isSensor ? "oic.d.sensor" : "oic.d.switch";
        }

        /** The provider it is known by on the gateway, e.g. "L4HActuator", "Z3Sensor". */
        String provider() {
            String kind = kind();
            String family = descriptor != null && descriptor.isSensor ? "Sensor" : "Actuator";
            return kind.equals("lan") ? model.replace("Bridge", "") : kind.equals("tuya") ? "Tuya"
                    : kind.equals("z3") ? "Z3" + family : kind.equals("dio1") ? "DIO1" + family : "L4H" + family;
        }

        // region What the run does

        /** Enters pairing mode; a radio or Zigbee accessory pairs with a bridge waiting for it. */
        public Device pairing() {
            synchronized (CGWHandler.class) {
                pairing = true;
                for (Device bridge : devices()) {
                    if (bridge.id != null && bridge.accepts(this)) {
                        CGWHandler.joined(this, provider() + "_" + address.replace(":", ""), bridge);
                        break;
                    }
                }
            }
            return this;
        }

        public Device firmware(String version) {
            firmware = version;
            return this;
        }

        /** The Wi-Fi access point it opens in pairing mode. */
        public String accessPoint() {
            return "APConfig_" + address.replace(":", "").substring(8);
        }

        /** The link button of a bridge is pressed. */
        public void pressLink() {
            linkPressed = true;
        }

        /**
         * What the device reports: a change of one of its resources. Before it joins a gateway,
         * its readings.
         */
        public Device reports(String resource, JSONObject change) {
            synchronized (CGWHandler.class) {
                try {
                    if (!resources.containsKey(resource)) {
                        throw new JSONException(model + " has no " + resource);
                    }
                    merge(resources.get(resource), change);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                CGWHandler.changed(this, !"battery".equals(resource));
            }
            return this;
        }

        /** The device is on the gateway under that id, as an earlier install left it. */
        public Device installed(String id) {
            synchronized (CGWHandler.class) {
                CGWHandler.joined(this, id, null);
            }
            return this;
        }

        // endregion

        // region What the device does

        /**
         * Joins a Wi-Fi network. Returns -1 once on it, or why not as a provisioning error code:
         * 8 no such network, 10 wrong password.
         */
        int joinsWifi(String ssid, String password) {
            JSONObject network = NETWORKS.get(ssid);
            if (network == null) {
                return 8;
            } else if (!network.optString("password").equals(password)) {
                return 10;
            }
            return -1;
        }

        /** Whether this bridge takes that accessory now: a Zigbee network open, or radio pairing. */
        private boolean accepts(Device accessory) {
            JSONObject zigbee = resources.get("zigbee");
            if ("z3".equals(accessory.kind())) {
                return zigbee != null && "up".equals(zigbee.optString("state")) && zigbee.optInt("open") > 0;
            }
            return "dio1".equals(accessory.kind()) && accessory.model.equals(listeningFor);
        }

        /** Radio pairing of the accessories of that model, through this bridge. */
        void listen(String accessoryModel) {
            listeningFor = accessoryModel;
            for (Device accessory : devices()) {
                if (accessory.pairing && accessory.id == null && accepts(accessory)) {
                    accessory.pairing();
                }
            }
        }

        /**
         * Answers a frame written to it over BLE, after the time it takes: {"op": "scan"} with the
         * networks it sees, {"op": "wifi", "ssid", "password"} with whether it joined that network
         * and its address; null when it closes the link.
         */
        public void ble(byte[] written, final Consumer<byte[]> notify) {
            try {
                JSONObject frame = new JSONObject(new String(written, StandardCharsets.UTF_8));
                JSONObject answer;
                synchronized (CGWHandler.class) {
                    if ("scan".equals(frame.optString("op"))) {
                        answer = new JSONObject().put("networks", networks());
                    } else {
                        int refused = joinsWifi(frame.optString("ssid"), frame.optString("password"));
                        answer = new JSONObject().put("connected", refused < 0).put("reason_val", refused).put("mac", address);
                    }
                }
                final byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
                mHandler.postDelayed(() -> notify.accept(reply), "scan".equals(frame.optString("op")) ? SCAN_TIME : 0);
                if (answer.optBoolean("connected")) {
                    // it restarts on the Wi-Fi, closing its BLE link
                    mHandler.postDelayed(() -> notify.accept(null), RESTART_TIME);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Takes a write of the app (through the gateway, or Tuya's LAN transport). A table keyed by
         * id changes entry by entry. Returns the resource, or throws with the reason the device
         * refuses.
         */
        public JSONObject write(String name, JSONObject body) throws JSONException {
            JSONObject resource = resources.get(name);
            if (resource == null) {
                throw new JSONException(name + " not found");
            }
            if ("connection".equals(name) && "connected".equals(body.optString("state"))
                    && model.endsWith("Bridge") && !linkPressed) {
                resource.put("state", "presslink");
                throw new JSONException("presslink: press the link button of the bridge");
            }
            JSONObject calibration = resources.get("calibration");
            int calibrating = calibration != null ? calibration.optInt("state") : 0;
            // an open level asked for is where the shutter goes, not where it is
            merge(resource, "openlevel".equals(name) ? new JSONObject().put("target", body.optInt("openLevel")) : body);
            if ("movement".equals(name) || "openlevel".equals(name)) {
                move(calibrating);
            } else if ("zigbee".equals(name) && resource.optInt("open") > 0) {
                for (Device accessory : devices()) {
                    if (accessory.pairing && accessory.id == null && accepts(accessory)) {
                        accessory.pairing();
                    }
                }
            }
            return resource;
        }

        /**
         * A shutter starts or stops: while its calibration times a travel (state -2 down, 1 up),
         * a stop ends that timing; otherwise it moves at the pace of its travel times.
         */
        private void move(int calibrating) throws JSONException {
            JSONObject movement = resources.get("movement");
            JSONObject calibration = resources.get("calibration");
            String direction = movement.optString("movement");
            long now = SystemClock.uptimeMillis();
            if ((calibrating == -2 || calibrating == 1) && direction.equals("stop") && mMoveStart > 0) {
                if (calibrating == -2) {
                    calibration.put("state", 1).put("downTime", now - mMoveStart);
                } else {
                    calibration.put("state", 0).put("upTime", now - mMoveStart).put("reset", false);
                }
                resources.get("openlevel").put("openLevel", calibrating == -2 ? 0 : 100);
            }
            mMoveStart = direction.equals("stop") ? 0 : now;
            mHandler.removeCallbacks(mMove);
            if (!direction.equals("stop") || resources.get("openlevel").has("target")) {
                mHandler.postDelayed(mMove, MOVE_STEP);
            }
        }

        /** One step of a moving shutter; it stops at the end of its travel or at its target. */
        private void moveStep() {
            synchronized (CGWHandler.class) {
                try {
                    JSONObject level = resources.get("openlevel");
                    JSONObject calibration = resources.get("calibration");
                    String direction = resources.get("movement").optString("movement");
                    int target = level.optInt("target", -1);
                    if (target >= 0 && direction.equals("stop")) {
                        direction = target > level.optInt("openLevel") ? "up" : "down";
                    }
                    long travel = calibration.optLong(direction.equals("up") ? "upTime" : "downTime");
                    if (calibration.optBoolean("reset") || travel <= 0 || direction.equals("stop")) {
                        level.remove("target");
                        return;
                    }
                    double step = 100.0 * MOVE_STEP / travel * (direction.equals("up") ? 1 : -1);
                    int end = target >= 0 ? target : direction.equals("up") ? 100 : 0;
                    double next = level.optDouble("openLevel", 0) + step;
                    boolean reached = direction.equals("up") ? next >= end : next <= end;
                    level.put("openLevel", reached ? end : (int) Math.round(next));
                    if (reached) {
                        level.remove("target");
                        resources.get("movement").put("movement", "stop");
                    } else {
                        resources.get("movement").put("movement", direction);
                        mHandler.postDelayed(mMove, MOVE_STEP);
                    }
                    CGWHandler.changed(this, true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        // endregion
    }

    /**
     * JSON merge patch (objects merge member by member, null removes), except that an array of
     * objects with an "id" changes entry by entry: an entry replaces the one with its id, or is
     * added.
     */
    static void merge(JSONObject target, JSONObject patch) throws JSONException {
        Iterator<String> keys = patch.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = patch.get(key);
            JSONArray table = target.optJSONArray(key);
            if (value == JSONObject.NULL) {
                target.remove(key);
            } else if (value instanceof JSONObject && target.optJSONObject(key) != null) {
                merge(target.getJSONObject(key), (JSONObject) value);
            } else if (value instanceof JSONArray && table != null && isTable((JSONArray) value) && isTable(table)) {
                JSONArray entries = (JSONArray) value;
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    int at = table.length();
                    for (int j = 0; j < table.length(); j++) {
                        if (table.getJSONObject(j).opt("id").toString().equals(entry.opt("id").toString())) {
                            at = j;
                        }
                    }
                    table.put(at, entry);
                }
            } else {
                target.put(key, value);
            }
        }
    }

    private static boolean isTable(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null || !entry.has("id")) {
                return false;
            }
        }
        return array.length() > 0;
    }
}
