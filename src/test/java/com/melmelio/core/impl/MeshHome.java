package com.melmelio.core.impl;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.SmartControlActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A home mesh that another phone of the account made: the mesh credentials, rooms and devices
 * (with their mesh addresses) in the cloud, and the devices' mesh nodes in range of the radio
 * stand-in, carrying those credentials. This phone's user signs in, the first sync brings the home,
 * and the mesh is switched on as the settings do. The BLE scan
 * of this build (INCLUDE_CAMERA) passes only the bridge plug, whose mesh chip advertises under the
 * account's mesh name: the app makes it its mesh entry point and joins the nodes answering through
 * it.
 */
public final class MeshHome {

    /**
     * Hardware address of the home's bridge plug; its mesh chip is A4:C1:38:00:00:01.
     */
    public static final String PLUG = "AA:BB:CC:00:00:01";
    public static final String PLUG_CHIP = "A4:C1:38:00:00:01";
    public static final int PLUG_MESH_ADDRESS = 5;

    private MeshHome() {
    }

    public static Context context() {
        return SingletonApplication.INSTANCE.getApplicationContext();
    }

    private static String sName;
    private static String sPassword;

    /**
     * An account (LocalHome.account) with its mesh (meshOfTheAccount).
     */
    public static void setUp() {
        LocalHome.account();
        meshOfTheAccount();
    }

    /**
     * The mesh that another phone of the account made: its credentials in the cloud as that
     * phone's first sync saved them, the mesh named after the user's id.
     */
    public static void meshOfTheAccount() {
        sName = LocalHome.user().optString("objectId").substring(0, 8);
        sPassword = UUID.randomUUID().toString().substring(0, 8);
        LocalHome.save("Credential", "service", "mesh", "client_id", sName, "access_token", sPassword,
                "refresh_token", UUID.randomUUID().toString().substring(0, 8), "expires", 0);
    }

    /**
     * The mesh switched on in the settings.
     */
    public static void switchOn() {
        // The settings screen: automatic mesh off, mesh on, then activateMesh as it is left.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("pref_auto_mesh", false).putBoolean("pref_enable_mesh", true).commit();
        assertTrue(MeshUtils.activateMesh(context()));
    }

    public static void tearDown() {
        LocalHome.tearDown();
    }

    /**
     * @return the mesh name that the app keeps after the sign-in
     */
    public static String name() {
        return MeshCredentialsUtils.getCredentialsFromLocalPreferences(context()).get(MeshCredentialsUtils.KEY_MESH_NAME);
    }

    /**
     * The home's bridge plug (SMPWBm10FRb) in the room, in range: its mesh chip's node.
     */
    public static MeshRadio.Node bridgePlug(String room) {
        row(PLUG, "SMPWBm10FRb", "Plug", room, PLUG_MESH_ADDRESS);
        byte[] hardwareAddress = HardwareUtils.getAddress(PLUG);
        byte[] productId = {0x00, (byte) 0x9C};
        LocalHome.advertise("24:0A:C4:00:00:01", "SMPWBm10FRb", LocalHome.bridgeData(productId, hardwareAddress));
        // Its mesh firmware (bytes 10-12) reads 1.5.0, the mesh address sharing its last bytes.
        byte[] meshData = LocalHome.meshData(productId, hardwareAddress, PLUG_MESH_ADDRESS);
        meshData[10] = 1;
        LocalHome.advertise(PLUG_CHIP, sName, meshData);
        return node(PLUG_CHIP, "SMPWBm10FRb", PLUG_MESH_ADDRESS);
    }

    /**
     * A mesh device of the home at its mesh address, with its firmware and hardware versions where
     * given, and its node in range.
     */
    public static MeshRadio.Node device(String modelName, String displayName, String room, String macAddress, int meshAddress, String... versions) {
        row(macAddress, modelName, displayName, room, meshAddress, versions);
        return node(macAddress, modelName, meshAddress);
    }

    /**
     * The device as the cloud holds it, with its mesh address.
     */
    private static void row(String macAddress, String modelName, String displayName, String room, int meshAddress, String... versions) {
        LocalHome.device(HardwareUtils.getUuid(macAddress), modelName, displayName, room, macAddress.toLowerCase(), String.valueOf(meshAddress), versions);
    }

    private static MeshRadio.Node node(String macAddress, String modelName, int meshAddress) {
        return MeshRadio.getInstance().addNode(macAddress, modelName, sName, sPassword, meshAddress);
    }

    /**
     * The user signs in (LocalHome.signIn) and switches the mesh on; the home screen, once the app
     * is logged in to the plug's mesh chip and has joined the given nodes answering through it.
     */
    public static ActivityController<SmartControlActivity> home(String... joined) throws InterruptedException {
        Intent signedIn = LocalHome.signIn();
        switchOn();
        ActivityController<SmartControlActivity> home = Robolectric.buildActivity(SmartControlActivity.class, signedIn).setup();
        for (int i = 0; i < 200 && !(DeviceManager.getInstance().isConnectedToMeshEntryPoint() && linked(joined)); i++) {
            Thread.sleep(10);
            LocalHome.idle(100);
        }
        assertTrue("not logged in to the mesh", DeviceManager.getInstance().isConnectedToMeshEntryPoint());
        assertTrue("nodes not joined", linked(joined));
        LocalHome.idle();
        return home;
    }

    private static boolean linked(String... macAddresses) {
        for (String macAddress : macAddresses) {
            Device device = device(macAddress);
            if (device == null || !device.getLinkedByMesh()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The device the app keeps for this hardware address.
     */
    public static Device device(String macAddress) {
        return DeviceManager.getInstance().getDeviceByUUID(HardwareUtils.getUuid(macAddress));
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
