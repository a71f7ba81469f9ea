package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A home on the gateway as the app builds it: a user signed in on the cloud, the gateware scan
 * started the way the sign-in starts it (LoginActivity.nextActivity), and devices provisioned in
 * the gateware engine, which the scan hands to DeviceManager.
 */
public final class GatewareHome {

    private static final AtomicInteger sNextId = new AtomicInteger((int) (System.nanoTime() % 100000) * 10);

    private GatewareHome() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs a new user up on the app's cloud (the local Parse Server).
     */
    public static ParseUser signIn() throws ParseException {
        ParseUser user = new ParseUser();
        String name = "gw" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        user.setUsername(name + "@example.com");
        user.setEmail(name + "@example.com");
        user.setPassword("Secret-" + name);
        user.signUp();
        return user;
    }

    /**
     * Starts the gateware scan as the sign-in hands on to the home screen, on a fresh scanner.
     */
    public static GatewareManager startGatewareScan() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The singletons outlive a test; the scanner is made again for this application.
        forgetScanner();
        context.getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", 0).edit()
                .putBoolean("room_migration", true).commit();

        // called by the sign-in screen once signed in
        Activity signIn = Robolectric.buildActivity(Activity.class).create().get();
        LoginActivity.nextActivity(signIn, false);
        idle();

        GatewareManager manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
        assertNotNull("gateware scan started", manager);
        assertTrue("gateware started", manager.isStarted());
        return manager;
    }

    /**
     * Leaves the home after a test: the gateware stopped, the scanner forgotten, the user signed
     * out (the cloud's current user and the scanner outlive a test).
     */
    public static void leave() throws Exception {
        if (DeviceScanner.getInstance().getGatewareScanner() != null) {
            DeviceScanner.getInstance().getGatewareScanner().deinit();
        }
        forgetScanner();
        ParseUser.logOut();
    }

    private static void forgetScanner() throws Exception {
        Field instance = DeviceScanner.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Provisions the user on the L4H cloud behind the gateway and connects to it, as the home
     * screen's check does once it lists a Wi-Fi device.
     */
    public static void connectCloud(GatewareManager manager) {
        new L4HConnectionChecker(SmartControlApplication.getCloudType(), new Timer()).run();
        idle();
        assertTrue("L4H cloud connected", manager.isL4HCloudConnected());
    }

    /**
     * @param provider e.g. "L4HActuator", "L4HShutter", "L4HThermostat", "L4HSensor"
     * @return a new device id of that provider
     */
    public static String newDeviceId(String provider) {
        return provider + "_" + sNextId.incrementAndGet();
    }

    /**
     * Provisions a device of the model in the gateware (BLE provisioning: START, then the Wi-Fi
     * credentials) and returns it as the scan put it in DeviceManager.
     */
    public static Device provision(GatewareManager manager, String deviceId, String model) throws Exception {
        JSONObject credentials = new JSONObject()
                .put("cloud", "l4h")
                .put("csr_info", new JSONObject().put("devices_ids", deviceId).put("device_id", deviceId)
                        .put("devices_model", model))
                .put("user_info", new JSONObject().put("token", "t"));
        Answer start = new Answer();
        manager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START, credentials, start);
        idle();
        Answer wifi = new Answer();
        manager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.WIFI_SET,
                new JSONObject().put("ssid", "home").put("password", "secret"), wifi);
        idle();
        assertNotNull(wifi.errorMessage, wifi.result);
        assertTrue(wifi.result.getJSONObject("parameters").getBoolean("success"));

        Device device = DeviceManager.getInstance().getDeviceByUUID(deviceId.substring(deviceId.indexOf('_') + 1));
        assertNotNull(deviceId + " in DeviceManager", device);
        assertEquals(model, device.modelName);
        return device;
    }

    /**
     * What the device itself reports: a change of one of its resources in the gateware.
     */
    public static void deviceReports(GatewareManager manager, String deviceId, String resource, String state) {
        Answer answer = new Answer();
        manager.sendRequest("PUT", "/v1/devices/" + deviceId + "/" + resource, state, answer);
        idle();
        assertNotNull(answer.errorMessage, answer.result);
    }

    /**
     * Gives the device a resource the engine did not make with it.
     */
    public static void deviceHas(GatewareManager manager, String deviceId, String resource, JSONObject state) throws Exception {
        Answer answer = new Answer();
        String device = "/v1/devices/" + deviceId;
        manager.sendRequest("POST", device, state.put("id", resource).put("href", device + "/" + resource).toString(), answer);
        idle();
        assertNotNull(answer.errorMessage, answer.result);
    }

    /**
     * @return the representation of a device resource in the gateware
     */
    public static JSONObject resource(GatewareManager manager, String deviceId, String resource) {
        Answer answer = new Answer();
        manager.sendRequest("GET", "/v1/devices/" + deviceId + "/" + resource, null, answer);
        idle();
        assertNotNull(answer.errorMessage, answer.result);
        return answer.result;
    }

    /**
     * Puts a member in the cloud's store behind the gateway (rules, history...).
     */
    public static void cloudHas(GatewareManager manager, String path, JSONObject value) {
        Answer answer = new Answer();
        manager.sendRequest("PUT", "/gw/l4h/cloud/" + path, value.toString(), answer);
        idle();
        assertNotNull(answer.errorMessage, answer.result);
    }

    /**
     * @return a member of the cloud's store behind the gateway
     */
    public static JSONObject cloud(GatewareManager manager, String path) {
        Answer answer = new Answer();
        manager.sendRequest("GET", "/gw/l4h/cloud/" + path, null, answer);
        idle();
        assertNotNull(answer.errorMessage, answer.result);
        return answer.result;
    }

    /**
     * Keeps the device in the home's device table, as the install wizard does.
     */
    public static void installInHome(Device device, String displayName, String room) {
        ContentValues row = new ContentValues();
        row.put("uuid", device.uuid);
        row.put("modelName", device.modelName);
        row.put("friendlyName", device.friendlyName);
        row.put("displayName", displayName);
        row.put("room", room);
        row.put("syncable", true);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("devices", row);
    }

    /**
     * Opens the device's control screen as the devices list does: with its item.
     */
    public static DeviceControlActivity openControl(Device device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class);
        intent.putExtra("item", new DeviceItem(device));
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        // the pages hear of the connected controllers a moment after they attach
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeviceControlActivity.SEND_CONNECTED_DELAY));
        idle();
        return activity;
    }

    /**
     * @return the page of the control screen of that type
     */
    public static <T extends Fragment> T page(DeviceControlActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Opens a screen with the intent that starts it, and lets it settle.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Keeps the one answer of a request.
     */
    public static class Answer implements GWListener {
        public JSONObject result;
        public int errorCode;
        public String errorMessage;

        @Override
        public void onSuccess(JSONObject result) {
            this.result = result;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }
}
