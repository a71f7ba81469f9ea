/*
 * Drives a BLE wall switch through its settings screen. The test registers a light in the local
 * home and hands the screen a scanned switch. When the screen opens its GATT connection, the test
 * gives that connection the switch's service and reports it connected. Tapping the light on the
 * pairing page must write the light's address into the switch's first group characteristic, read
 * back from the same service object, and a link timeout reported afterwards must close the screen
 * with a toast.
 */
package com.melmelio.smart.control.switches;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * J11: a BLE wall switch's settings, the lights it drives among them. The switch is a GATT device,
 * not a mesh node: Robolectric's GATT plays it, with the switch's service and characteristics.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchSettingsTest {

    /**
     * The light's address is also the six bytes expected in the switch's group.
     */
    private static final String SWITCH = "A4:C1:38:00:00:51";
    private static final String LIGHT = "A4:C1:38:00:00:52";
    /**
     * Each characteristic UUID keeps this UUID from its ninth character on, after a 002d prefix
     * and a four-character id.
     */
    private static final String SERVICE = "002d6643-2d65-6369-7672-6553586f7741";
    /**
     * The characteristic with id 0001, built by the same rule as in switchService(), where it
     * holds the light group.
     */
    private static final String GROUP_1 = "002d0001-2d65-6369-7672-6553586f7741";

    @Before
    public void setUp() {
        // Paired with tearDown below, so each test runs between MeshHome's setup and teardown.
        MeshHome.setUp();
    }

    @After
    public void tearDown() {
        MeshHome.tearDown();
    }

    /**
     * The switch's GATT table: its light group (8 addresses of 6 bytes, none yet), presets (none),
     * gesture bindings (one byte per gesture, 0 on) and command.
     */
    private static BluetoothGattService switchService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"0001", "0002", "0003", "000a", "000c"}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("002d" + id + SERVICE.substring(8)),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // All values start as zeros: 48 bytes for the group (8 slots of 6 bytes), 16 for 000a
            // and a single byte for each of the others.
            characteristic.setValue(new byte[id.equals("0001") ? 48 : id.equals("000a") ? 16 : 1]);
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    @Test
    public void aLightTappedOnThePairingPageJoinsTheSwitchGroup() {
        // The light is one of the home's devices.
        LocalHome.device(HardwareUtils.getUuid(LIGHT), "ESMLm-c9", "Porch light", "Entrance", LIGHT.toLowerCase(), "");
        LocalHome.signIn();
        // The switch as the BLE scanner hands it over.
        Device wallSwitch = new Device(HardwareUtils.getUuid(SWITCH), "SMS-M", "SMS-M", SWITCH, null, -60, null, new byte[]{0, 0});
        // Registering the scanned switch lets DeviceManager give it a controller, which must be an
        // AwoxSmartSwitchController.
        DeviceManager.getInstance().addToControllerMap(wallSwitch, MeshHome.name());
        assertTrue(DeviceManager.getInstance().getController(wallSwitch, false) instanceof AwoxSmartSwitchController);

        Intent intent = new Intent(MeshHome.context(), SwitchSettingsActivity.class).putExtra(SwitchSettingsActivity.EXTRA_DEVICE, wallSwitch);
        SwitchSettingsActivity activity = Robolectric.buildActivity(SwitchSettingsActivity.class, intent).setup().get();
        // Idling after setup() lets the screen start its connection, which the next lines look up.
        ShadowLooper.idleMainLooper();
        // The switch answers the connection.
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(MeshHome.context());
        // The GATT the app opened for the switch's address, found through the app's own manager;
        // null means the screen never tried to connect.
        BluetoothGatt gatt = BluetoothGattManager.getInstance(MeshHome.context()).getBluetoothGatt(adapter.getRemoteDevice(SWITCH));
        assertNotNull("no GATT connection", gatt);
        BluetoothGattService service = switchService();
        // The service is added before the connection is reported, so a service discovery run after
        // the connection can find it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(SWITCH);
        // One second of looper time lets the connection, discovery and reads go through before the
        // controller is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.getDeviceController().isConnected());

        // Pages: the lights it drives, its presets, its gestures.
        ViewPager pages = activity.findViewById(R.id.view_pager);
        assertEquals(3, pages.getAdapter().getCount());
        // The pairing page is found by type among the screen's fragments, and null fails the
        // assertion.
        PairingFragment pairing = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PairingFragment) {
                pairing = (PairingFragment) fragment;
            }
        }
        assertNotNull(pairing);
        RecyclerView list = pairing.getView().findViewById(android.R.id.list);
        View lightRow = null;
        // The light's row is found by its displayed name, among the rows the RecyclerView has laid
        // out.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text_view);
            if (name != null && "Porch light".contentEquals(name.getText())) {
                lightRow = list.getChildAt(i);
            }
        }
        assertNotNull("light not listed", lightRow);

        lightRow.findViewById(R.id.line).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The app writes into the same service object built above, so its value must be 48 bytes:
        // the light's address in slot 0 and the other 42 bytes, slots 1 to 7, still zero.
        byte[] group = service.getCharacteristic(UUID.fromString(GROUP_1)).getValue();
        assertEquals(48, group.length);
        assertArrayEquals(HardwareUtils.getAddress(LIGHT), Arrays.copyOf(group, 6));
        assertArrayEquals(new byte[42], Arrays.copyOfRange(group, 6, 48));
        assertEquals(1, PairingFragment.getDevicesCount());

        // The switch goes out of range: the stack reports a link timeout (status 8), the screen
        // says so and closes. (Robolectric's gatt would call back again from the app's own
        // disconnect, so the link is dropped first without a callback.)
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(null);
        shadowOf(gatt).notifyDisconnection(SWITCH);
        shadowOf(gatt).setGattCallback(callback);
        callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        // The screen must finish and show the connection-interrupted toast, and the controller
        // must report the link as down.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.popup_connection_interrupted), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getDeviceController().isConnected());
    }
}
