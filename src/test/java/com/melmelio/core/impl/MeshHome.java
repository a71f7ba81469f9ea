package com.melmelio.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.meshradio.MeshRadio;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A home mesh for the tests: its credentials in the app's mesh preferences, the mesh switched on
 * in the settings, and nodes in range of the radio stand-in. The BLE scanner of this build
 * (INCLUDE_CAMERA) passes on Wi-Fi/BLE bridge devices only, so a node is handed to DeviceManager
 * here as the scanner hands over a scanned mesh device: made from its advertising, put with
 * addToControllerMap, then update() picks the mesh entry point and connects it.
 */
public final class MeshHome {

    public static final String NAME = "a1b2c3d4";
    public static final String PASSWORD = "p4ssw0rd";

    private MeshHome() {
    }

    public static Context context() {
        return SingletonApplication.INSTANCE.getApplicationContext();
    }

    /**
     * A signed-in user, Bluetooth on, no node, no controller, no entry point, an empty database,
     * the home credentials stored and the mesh forced on. The app's singletons outlive a test, so
     * they are made again for this test's application.
     */
    public static void setUp() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceScanner.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BluetoothManagerCompat.class, "mBluetoothAdapter", null);
        ReflectionHelpers.setStaticField(BluetoothLeScannerCompat.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BluetoothGattManager.class, "sInstance", null);
        DelayedMeshOperationManager.clearOperations();
        MeshRadio.getInstance().reset();
        DatabaseHelper.getInstance(context()).clear();
        signIn();
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(context());
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        context().getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Mesh.PREF_MESH_NAME, NAME)
                .putString(Mesh.PREF_MESH_PASSWORD, PASSWORD)
                .putString(Mesh.PREF_LONG_TERM_KEY, "l0ngt3rm")
                .commit();
        assertTrue(MeshUtils.forceActivateMesh(context()));
    }

    public static void tearDown() {
        DeviceManager.getInstance().reset();
        MeshRadio.getInstance().reset();
        signOut();
    }

    /**
     * A node of the home mesh in range, and the device the app makes of its advertising (as
     * BluetoothScanner.createDevice does), firmware 1.3.5.
     */
    public static Device add(String address, String modelName, int meshAddress) {
        MeshRadio.getInstance().addNode(address, NAME, PASSWORD, meshAddress);
        byte[] productId = DeviceDescriptor.getDeviceDescriptor(modelName).getProductId().clone();
        byte[] scanRecord = advertising(address, productId, meshAddress, new int[]{1, 3, 5});
        Device device = new Device(HardwareUtils.getUuid(address), NAME, Device.getModelNameFromProductId(productId),
                address, null, -50, scanRecord, productId, AdvertisingPacket.getMeshId(scanRecord));
        assertEquals(modelName, device.modelName);
        assertEquals(address, ManufacturerSpecificData.getHardwareAddress(AdvertisingPacket.from(scanRecord, (byte) 0xFF).data, null));
        assertEquals(meshAddress, device.meshId);
        DeviceManager.getInstance().addToControllerMap(device, NAME);
        return device;
    }

    /**
     * What a node advertises: its mesh name, and 29 bytes of manufacturer data (vendor, product id
     * low first, the last four bytes of its address reversed, firmware, mesh address, status,
     * hardware version 2.0).
     */
    static byte[] advertising(String address, byte[] productId, int meshAddress, int[] firmware) {
        byte[] mac = HardwareUtils.getAddress(address);
        byte[] data = new byte[29];
        data[0] = 0x60;
        data[1] = 0x01;
        data[2] = productId[1];
        data[3] = productId[0];
        for (int i = 0; i < 4; i++) {
            data[4 + i] = mac[5 - i];
        }
        for (int i = 0; i < 3; i++) {
            data[8 + i] = (byte) firmware[i];
        }
        data[11] = (byte) meshAddress;
        data[12] = (byte) (meshAddress >> 8);
        data[14] = 2;
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(2 + name.length + 2 + data.length);
        record.put((byte) (1 + name.length)).put((byte) 0x09).put(name);
        record.put((byte) (1 + data.length)).put((byte) 0xFF).put(data);
        return record.array();
    }

    /**
     * DeviceManager makes the device the mesh entry point and connects it; returns once logged in.
     */
    public static TelinkMeshController entryPoint(Device device) throws InterruptedException {
        DeviceManager.getInstance().update(device, NAME);
        for (int i = 0; i < 400 && !DeviceManager.getInstance().isConnectedToMeshEntryPoint(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("entry point not connected", DeviceManager.getInstance().isConnectedToMeshEntryPoint());
        ShadowLooper.idleMainLooper();
        return DeviceManager.getInstance().getConnectedController();
    }

    /**
     * The user the screens ask Parse for; set as Parse keeps it after a login.
     */
    private static void signIn() {
        ParseUser user = ParseObject.createWithoutData(ParseUser.class, NAME + "xyz");
        setCurrentUser(user);
    }

    private static void signOut() {
        setCurrentUser(null);
    }

    private static void setCurrentUser(ParseUser user) {
        Object plugins = ReflectionHelpers.callStaticMethod(ParseUser.class.getClassLoader(), "com.parse.ParseCorePlugins", "getInstance");
        Object controller = ReflectionHelpers.callInstanceMethod(plugins, "getCurrentUserController");
        ReflectionHelpers.setField(controller, "currentUser", user);
        ReflectionHelpers.setField(controller, "currentUserMatchesDisk", true);
    }

    /**
     * Records what a controller tells its listeners.
     */
    public static class Events implements DeviceController.DeviceListener {
        public final List<String> log = new ArrayList<>();
        public final List<Object[]> reads = new ArrayList<>();
        public int[] disconnectStatus;

        @Override
        public void onConnected(DeviceController controller) {
            log.add("connected");
        }

        @Override
        public void onDisconnected(DeviceController controller, int... status) {
            log.add("disconnected");
            disconnectStatus = status;
        }

        @Override
        public void onWrite(DeviceController controller, String property, Object... values) {
            log.add("write " + property);
        }

        @Override
        public void onRead(DeviceController controller, String property, Object... values) {
            log.add("read " + property);
            reads.add(new Object[]{property, values[0]});
        }

        @Override
        public void onChange(DeviceController controller, String property, Object... values) {
            log.add("change " + property);
        }

        @Override
        public void onMtuChanged(int mtu, int status) {
        }

        public Object read(String property) {
            Object value = null;
            for (Object[] read : reads) {
                if (read[0].equals(property)) {
                    value = read[1];
                }
            }
            return value;
        }
    }
}
