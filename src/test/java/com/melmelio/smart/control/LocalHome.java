package com.melmelio.smart.control;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.cloud.CloudJobs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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

    private LocalHome() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process with empty database, scanners and device manager; Bluetooth on, location
     * granted; an account made and verified outside the app, whose user starts the app from its
     * launcher and signs in (CloudJobs.launchAndSignIn). Returns the home screen that the sign-in
     * hands on to, which each test starts itself.
     */
    public static Intent setUp() {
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
        try {
            CloudJobs.createVerifiedUser(sEmail, "Ada", "Lovelace");
            return CloudJobs.launchAndSignIn(sEmail);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A test of a job in the home: each test begins in a home that its user signed in to, and
     * leaves it.
     */
    public abstract static class JobTest {
        @Before
        public void setUp() {
            LocalHome.setUp();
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

    public static String room(String name, int type) {
        String uuid = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("displayName", name);
        values.put("address", 32768 + type);
        values.put("type", type);
        db().insert("rooms", values);
        return uuid;
    }

    public static String device(String modelName, String displayName, String room, String macAddress) {
        return device(UUID.randomUUID().toString(), modelName, displayName, room, macAddress);
    }

    public static String device(String uuid, String modelName, String displayName, String room, String macAddress) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("friendlyName", modelName);
        values.put("modelName", modelName);
        values.put("displayName", displayName);
        values.put("room", room);
        values.put("roomUuid", RoomUtils.getRoomUuid(app(), room));
        values.put("macAddress", macAddress);
        db().insert("devices", values);
        return uuid;
    }

    public static String group(String name, int address, String... deviceUuids) {
        String uuid = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("displayName", name);
        values.put("address", address);
        db().insert("groups", values);
        for (String device : deviceUuids) {
            ContentValues link = new ContentValues();
            link.put("device_uuid", device);
            link.put("group_uuid", uuid);
            db().insert("devices_groups", link);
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
