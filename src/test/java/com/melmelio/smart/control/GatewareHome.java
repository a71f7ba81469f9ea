package com.melmelio.smart.control;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.jawGateware.Surroundings;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A home on the gateway that another phone of the account installed: its devices in range and on
 * the gateway, and in the cloud. The user signs in from the launcher, which starts the gateware
 * scan that hands the devices to DeviceManager; the home screen lists them and connects the L4H
 * cloud, and their rows open their control screens.
 */
public final class GatewareHome {

    private static final AtomicInteger sNextId = new AtomicInteger((int) (System.nanoTime() % 100000) * 10);
    private static final Map<String, Surroundings.Device> sInRange = new HashMap<>();

    private GatewareHome() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An account that nobody signed in to yet (LocalHome.account), with nothing in range.
     */
    public static void setUp() {
        Surroundings.reset();
        sInRange.clear();
        LocalHome.account();
    }

    /**
     * The user signs in from the launcher, which starts the gateware scan; the home screen, once
     * it has connected the L4H cloud behind the gateway for the Wi-Fi devices it lists.
     */
    public static SmartControlActivity home() {
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class, LocalHome.signIn()).setup().get();
        assertTrue("gateware started", manager().isStarted());
        MiscJobs.idleUntil("the L4H cloud connected", () -> manager().isL4HCloudConnected());
        return home;
    }

    /**
     * @return the GatewareManager of the gateware scan that the sign-in started
     */
    public static GatewareManager manager() {
        GatewareManager manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
        assertNotNull("gateware scan started", manager);
        return manager;
    }

    /**
     * Leaves the home after a test: the gateware stopped, the account removed, nobody signed in.
     */
    public static void leave() {
        if (DeviceScanner.getInstance().getGatewareScanner() != null) {
            DeviceScanner.getInstance().getGatewareScanner().deinit();
        }
        LocalHome.tearDown();
    }

    /**
     * A test of a job on the gateway: each test begins with an account that nobody signed in to
     * yet, and leaves it.
     */
    public abstract static class JobTest {
        protected GatewareManager mManager;

        @Before
        public void setUp() {
            GatewareHome.setUp();
        }

        /** The home screen (GatewareHome.home), and the gateway's manager. */
        protected SmartControlActivity home() {
            SmartControlActivity home = GatewareHome.home();
            mManager = manager();
            return home;
        }

        @After
        public void tearDown() {
            leave();
        }
    }

    /**
     * @param provider e.g. "L4HActuator", "L4HShutter", "L4HThermostat", "L4HSensor"
     * @return a new device id of that provider
     */
    public static String newDeviceId(String provider) {
        return provider + "_" + sNextId.incrementAndGet();
    }

    /**
     * A device of the model in range with its readings by resource ({"switch": {"value": true},
     * ...}), installed on the gateway under that id by another phone of the account, whose sync
     * saved it in the cloud under the name in the room; returns its uuid.
     */
    public static String provision(String deviceId, String model, String name, String room, JSONObject readings) throws Exception {
        int number = sNextId.incrementAndGet();
        Surroundings.Device inRange = Surroundings.place(String.format("AA:BB:CC:%02X:%02X:%02X", number >> 16 & 0xFF, number >> 8 & 0xFF, number & 0xFF), model);
        for (java.util.Iterator<String> names = readings.keys(); names.hasNext(); ) {
            String resource = names.next();
            inRange.reports(resource, readings.getJSONObject(resource));
        }
        sInRange.put(deviceId, inRange.installed(deviceId));
        return LocalHome.device(deviceId.substring(deviceId.indexOf('_') + 1), model, name, room, null, "");
    }

    /**
     * A plug of the model, switched off, installed as above.
     */
    public static String provision(String deviceId, String model, String name, String room) throws Exception {
        return provision(deviceId, model, name, room, new JSONObject().put("switch", new JSONObject().put("value", false)));
    }

    /**
     * What the device itself reports: a change of one of its resources.
     */
    public static void deviceReports(String deviceId, String resource, JSONObject state) {
        sInRange.get(deviceId).reports(resource, state);
        idle();
    }

    /**
     * @return what the device holds in one of its resources, as the gateway reads it
     */
    public static JSONObject resource(GatewareManager manager, String deviceId, String resource) {
        Answer answer = new Answer();
        manager.sendRequest("GET", "/v1/devices/" + deviceId + "/" + resource, null, answer);
        idle();
        assertNotNull(answer.errorMessage, answer.result);
        return answer.result;
    }

    /**
     * The BLE side of a device in range, as the phone's radio reaches it at that address: the
     * BluFi service of the GATT the app opens, what the device answers to the app's writes, and its
     * link closed once it left for the Wi-Fi.
     */
    public static void bleLink(Surroundings.Device device, String bleAddress) {
        ShadowBluetoothDevice radio = shadowOf(LocalHome.adapter().getRemoteDevice(bleAddress));
        radio.setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(BluefiController.BLUEFI_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluefiController.BLUEFI_WRITE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluefiController.BLUEFI_NOTIFIED_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            link.addDiscoverableService(service);
            link.allowCharacteristicNotification(notify);
            BluetoothGattCallback app = link.getGattCallback();
            link.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                    byte[] written = characteristic.getValue().clone();
                    app.onCharacteristicWrite(g, characteristic, status);
                    device.ble(written, reply -> {
                        if (reply == null) {
                            link.notifyDisconnection(bleAddress);
                        } else {
                            notify.setValue(reply);
                            app.onCharacteristicChanged(g, notify);
                        }
                    });
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    app.onMtuChanged(g, mtu, status);
                }
            });
            new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(bleAddress));
        });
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
     * Opens the device's control screen from its row on the home screen.
     */
    public static DeviceControlActivity openControl(SmartControlActivity home, String name) {
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class, LocalHome.tapDevice(home, name)).setup().get();
        // the pages hear of the connected controllers a moment after they attach
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeviceControlActivity.SEND_CONNECTED_DELAY));
        idle();
        return activity;
    }

    /**
     * The home screen's sensors page, opened from the drawer; returns its list.
     */
    public static ListView sensors(SmartControlActivity home) {
        LocalHome.drawer(home, 2);
        idle();
        return home.findViewById(android.R.id.list);
    }

    /**
     * @return the position of the (last) sensor's row in the sensors page's list
     */
    public static int sensorRow(ListView list) {
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof DeviceItem) {
                position = i;
            }
        }
        return position;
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
