package com.melmelio.smart.control;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.cloud.CloudJobs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A home as the app keeps it locally (rooms, devices, groups in its database) once its user signed
 * in from the launcher, and the BLE advertisements around the phone. The app's singletons outlive a
 * test, so they are made again for each test's application.
 */
public final class LocalHome {

    private static String sEmail;
    /** What the account holds in the cloud, by uuid (and a room by its name too). */
    private static final Map<String, JSONObject> sCloud = new HashMap<>();
    /** The account's user, as another phone logged in. */
    private static JSONObject sUser;

    private LocalHome() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process with empty database, scanners and device manager; Bluetooth on, location
     * granted; an account made and verified outside the app, nobody signed in yet. What another
     * phone of the account saved (room, device, group) goes to the cloud before the sign-in.
     */
    public static void account() {
        CloudJobs.freshProcess();
        ReflectionHelpers.setStaticField(BluetoothManagerCompat.class, "mBluetoothAdapter", null);
        ReflectionHelpers.setStaticField(BluetoothLeScannerCompat.class, "sInstance", null);
        DelayedMeshOperationManager.clearOperations();
        MeshRadio.getInstance().reset();
        DatabaseHelper.getInstance(app()).clear();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
        // nothing advertises yet, and no scan of an earlier test goes on
        ShadowBluetoothLeScanner air = shadowOf(adapter().getBluetoothLeScanner());
        ReflectionHelpers.<Set<?>>getField(air, "scanResults").clear();
        ReflectionHelpers.<List<?>>getField(air, "activeScanParams").clear();
        sEmail = CloudJobs.uniqueEmail();
        sCloud.clear();
        sUser = null;
        try {
            CloudJobs.createVerifiedUser(sEmail, "Ada", "Lovelace");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The account's user starts the app from its launcher and signs in
     * (CloudJobs.launchAndSignIn); its first sync brings what the cloud holds. Returns the home
     * screen that the sign-in hands on to, which each test starts itself.
     */
    public static Intent signIn() {
        try {
            return CloudJobs.launchAndSignIn(sEmail);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An account with nothing in the cloud, signed in: account(), then signIn().
     */
    public static Intent setUp() {
        account();
        return signIn();
    }

    /**
     * Taps (or long-presses) the row that shows the name in the home screen's device list;
     * returns the screen it asks for.
     */
    public static Intent tapDevice(SmartControlActivity home, String name, boolean... longPress) {
        RecyclerView devices = layout((RecyclerView) home.findViewById(R.id.list_devices));
        View row = null;
        for (int i = 0; i < devices.getChildCount(); i++) {
            row = texts(devices.getChildAt(i)).contains(name) ? devices.getChildAt(i) : row;
        }
        assertNotNull("no row " + name, row);
        if (longPress.length > 0) {
            row.performLongClick();
        } else {
            row.performClick();
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(name + " out of range", intent);
        return intent;
    }

    /**
     * Opens the page of the drawer's item (0 devices, 1 groups, 2 sensors, 3 cameras) on the home
     * screen.
     */
    public static void drawer(SmartControlActivity home, int item) {
        ListView drawer = home.findViewById(R.id.drawer_list);
        int position = drawer.getHeaderViewsCount() + item;
        drawer.performItemClick(drawer.getChildAt(position), position, position);
    }

    /**
     * A test of a job in the home: each test begins with an account that nobody signed in to yet,
     * and leaves it.
     */
    public abstract static class JobTest {
        @Before
        public void setUp() {
            account();
        }

        @After
        public void tearDown() {
            LocalHome.tearDown();
        }
    }

    /**
     * Nobody signed in, the account gone from the cloud, no mesh link left open: the state the
     * next test starts from.
     */
    public static void tearDown() {
        DeviceManager.getInstance().reset();
        MeshRadio.getInstance().reset();
        CloudJobs.leave(sEmail);
        sEmail = null;
    }

    public static BluetoothAdapter adapter() {
        return BluetoothManagerCompat.getAdapter(app());
    }

    public static DatabaseHelper db() {
        return DatabaseHelper.getInstance(app());
    }

    /**
     * @return the account's user as another phone logged in (CloudJobs.login): objectId, sessionToken
     */
    public static JSONObject user() {
        if (sUser == null) {
            sUser = CloudJobs.login(sEmail);
        }
        return sUser;
    }

    /**
     * Saves an object of the account in the cloud, as another phone's sync saves it (over the
     * cloud's REST API, leaving this phone's session alone); returns its pointer.
     */
    public static JSONObject save(String className, Object... fields) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                object.putOpt((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        JSONObject saved = CloudJobs.save(user(), className, object);
        sCloud.put(object.optString("uuid"), saved);
        return saved;
    }

    /**
     * A room of the account in the cloud; returns its uuid.
     */
    public static String room(String name, int type) {
        String uuid = UUID.randomUUID().toString();
        sCloud.put(name, save("Room", "uuid", uuid, "displayName", name, "address", String.valueOf(32768 + type), "type", type));
        return uuid;
    }

    public static String device(String modelName, String displayName, String room, String macAddress) {
        return device(UUID.randomUUID().toString(), modelName, displayName, room, macAddress, "");
    }

    /**
     * A device of the account in the cloud, in the room of that name, at its mesh address ("" for
     * none), with its firmware and hardware versions where given; returns its uuid.
     */
    public static String device(String uuid, String modelName, String displayName, String room, String macAddress, String address, String... versions) {
        save("Device", "uuid", uuid, "friendlyName", modelName, "modelName", modelName, "displayName", displayName, "room", room,
                "typedRoom", sCloud.get(room), "syncable", true, "macAddress", macAddress, "address", address,
                "version", versions.length > 0 ? versions[0] : null, "hardwareVersion", versions.length > 1 ? versions[1] : null);
        return uuid;
    }

    /**
     * A group of the account in the cloud, with its devices; returns its uuid.
     */
    public static String group(String name, int address, String... deviceUuids) {
        String uuid = UUID.randomUUID().toString();
        JSONArray devices = new JSONArray();
        for (String device : deviceUuids) {
            devices.put(sCloud.get(device));
        }
        try {
            save("Group", "uuid", uuid, "displayName", name, "address", String.valueOf(address),
                    "devices", new JSONObject().put("__op", "AddRelation").put("objects", devices));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return uuid;
    }

    /**
     * A device advertising: name and manufacturer data, as the BLE scan sees them from its next
     * scan on.
     */
    public static void advertise(String bleAddress, String name, byte[] manufacturerData) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(manufacturerData.length + 1);
        record.write(0xFF);
        record.write(manufacturerData, 0, manufacturerData.length);
        BluetoothDevice device = adapter().getRemoteDevice(bleAddress);
        shadowOf(device).setName(name);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0));
    }

    /**
     * A Wi-Fi/BLE bridge plug in range: its mesh chip advertises the mesh it is in, its
     * Wi-Fi/BLE chip its model name.
     *
     * @return the BLE address of its mesh chip
     */
    public static String advertiseBridgePlug(byte[] hardwareAddress, String meshName, int meshAddress) {
        byte[] productId = {0x00, (byte) 0x9C};
        String suffix = String.format("%02X", hardwareAddress[5]);
        advertise("24:0A:C4:00:00:" + suffix, "SMPWBm10FRb", bridgeData(productId, hardwareAddress));
        advertise("A4:C1:38:00:00:" + suffix, meshName, meshData(productId, hardwareAddress, meshAddress));
        return "A4:C1:38:00:00:" + suffix;
    }

    /**
     * Advertising data of the mesh chip of a device: product id and hardware address (reversed)
     * after the vendor id, the mesh address at bytes 11-12.
     */
    public static byte[] meshData(byte[] productId, byte[] hardwareAddress, int meshAddress) {
        byte[] data = new byte[20];
        data[0] = 0x60;
        data[1] = 0x01;
        for (int i = 0; i < 6; i++) {
            data[2 + i] = hardwareAddress[5 - i];
        }
        data[8] = productId[1];
        data[9] = productId[0];
        data[11] = (byte) meshAddress;
        data[12] = (byte) (meshAddress >> 8);
        return data;
    }

    /**
     * Advertising data of a Wi-Fi/BLE bridge device: product id at bytes 2-3, hardware address at
     * bytes 4-9, provisioned flag in byte 13, firmware at bytes 14-16.
     */
    public static byte[] bridgeData(byte[] productId, byte[] hardwareAddress) {
        byte[] data = new byte[20];
        data[0] = 0x60;
        data[1] = 0x01;
        data[2] = productId[0];
        data[3] = productId[1];
        System.arraycopy(hardwareAddress, 0, data, 4, 6);
        data[14] = 1;
        data[15] = 2;
        data[16] = 3;
        return data;
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lays a list out so its rows exist, as on a screen.
     */
    public static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * The texts a view shows, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
