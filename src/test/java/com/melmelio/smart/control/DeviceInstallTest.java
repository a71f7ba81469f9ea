/*
 * Runs the device install flow end to end in simulated surroundings. Surroundings holds Wi-Fi
 * networks and placed devices, GatewareHome.bleLink ties a placed device to a BLE address, and
 * LocalHome.advertise makes that address show up in scans. setUp clears the surroundings and
 * creates the account, and tearDown clears LocalHome. The tests go through the scanner screens,
 * build the wizard from the intent a scanner started, and press next through its fragments, with
 * LocalHome.idle letting timed scans and device exchanges finish. The shared wifiSetup helper then
 * checks the result both in the gateway manager and in the devices table.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.gateware.bridge.BridgeDevice;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.jawGateware.Surroundings;
import com.melmelio.smart.control.gateware.BridgeWizardActivity;
import com.melmelio.smart.control.gateware.GatewareActivity;
import com.melmelio.smart.control.gateware.GatewareScannerActivity;
import com.melmelio.smart.control.installwizard.CongratulationsFragment;
import com.melmelio.smart.control.installwizard.ConnexionStateFragment;
import com.melmelio.smart.control.installwizard.DisplayNameFragment;
import com.melmelio.smart.control.installwizard.ImageFragment;
import com.melmelio.smart.control.installwizard.NewDeviceFoundFragment;
import com.melmelio.smart.control.installwizard.RoomFragment;
import com.melmelio.smart.control.installwizard.WifiPasswordFragment;
import com.melmelio.smart.control.installwizard.WifiProvisioningFragment;
import com.melmelio.smart.control.installwizard.WifiSelectionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Adding a device found by the BLE scan: the scanner screens list the new devices, and the install
 * wizard names the device and puts it in a room before its Wi-Fi setup. In this build (with
 * cameras) the BLE scan takes the Wi-Fi/BLE devices: bridge plugs and sensors.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInstallTest {

    /**
     * Passed to LocalHome.bridgeData together with PLUG_MAC to build the plug's advertising
     * payload.
     */
    private static final byte[] PLUG_ID = {0x00, (byte) 0x9C};
    /**
     * The same address that plugInRange places and the stored-plug tests use, so the advertisement
     * and the placed device are one plug.
     */
    private static final byte[] PLUG_MAC = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x00, 0x00, 0x01};
    /**
     * Matches the door row that scanners_doNotOfferDevicesAlreadyInstalled stores as already
     * installed.
     */
    private static final byte[] SENSOR_MAC = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x00, 0x00, 0x02};

    @Before
    public void setUp() {
        // Surroundings is shared across tests, so networks and devices placed by an earlier test
        // are cleared first.
        Surroundings.reset();
        LocalHome.account();
    }

    @After
    public void tearDown() {
        LocalHome.tearDown();
    }

    private static void advertisePlug() {
        byte[] data = LocalHome.bridgeData(PLUG_ID, PLUG_MAC);
        // its mesh firmware (bytes 10-12) reads 1.5.0, current
        data[10] = 1;
        data[11] = 5;
        // Advertised from the 24:0A:C4:00:00:01 BLE address, the one that plugInRange links to the
        // placed plug.
        LocalHome.advertise("24:0A:C4:00:00:01", "SMPWBm10FRb", data);
    }

    /** The plug in range, on BLE, and the Wi-Fi networks around it. */
    private static Surroundings.Device plugInRange() {
        // wifiSetup expects "Home" listed before "Neighbour", and "secret" as the password of
        // "Home".
        Surroundings.network("Home", "secret", -50);
        Surroundings.network("Neighbour", "other", -80);
        Surroundings.Device plug = Surroundings.place("AA:BB:CC:00:00:01", "SMPWBm10FRb");
        // Links the placed plug to the BLE address that advertisePlug uses, so the wizard's BLE
        // exchange reaches this device.
        GatewareHome.bleLink(plug, "24:0A:C4:00:00:01");
        return plug;
    }

    private static RecyclerView list(android.app.Activity activity) {
        // Lays the list out so that its rows can be clicked by child index.
        return LocalHome.layout((RecyclerView) activity.findViewById(android.R.id.list));
    }

    private static void next(DeviceWizardActivity wizard) {
        Button next = wizard.findViewById(R.id.next);
        // Asserting first makes a disabled button fail the test instead of being clicked with no
        // effect; the idle that follows lets the next fragment load.
        assertTrue(next.isEnabled());
        next.performClick();
        LocalHome.idle();
    }

    @Test
    public void bridgePlugAndDoorSensorFoundOverBle_areNamedPutInARoomAndInstalledOnTheGateway() {
        LocalHome.signIn();
        plugInRange();
        advertisePlug();
        DeviceScannerActivity scanner = Robolectric.buildActivity(DeviceScannerActivity.class).setup().get();
        // One second of scanning is enough for the plug's advertisement to be listed.
        LocalHome.idle(1000);
        RecyclerView list = list(scanner);
        // "Plug plus" reappears in the wizard's welcome text below, so it is the name the wizard
        // shows for the found plug.
        assertEquals(Arrays.asList("Wi-Fi bridge plug", "Plug plus"), LocalHome.texts(list));

        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(DeviceWizardActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scanner starts the wizard for a result, with request code 1.
        assertEquals(1, started.requestCode);
        // The wizard is built from the exact intent the scanner started, so it gets the scanned
        // device.
        DeviceWizardActivity wizard = Robolectric.buildActivity(DeviceWizardActivity.class, started.intent).setup().get();
        LocalHome.idle();

        assertEquals(ConnexionStateFragment.class, wizard.getCurrentFragment().getClass());
        assertEquals(wizard.getString(R.string.wizard_welcome_format, "Plug plus"), LocalHome.texts(wizard.getCurrentFragment().getView()).get(0));
        next(wizard);
        assertEquals(ImageFragment.class, wizard.getCurrentFragment().getClass());
        next(wizard);
        assertEquals(DisplayNameFragment.class, wizard.getCurrentFragment().getClass());
        EditText name = wizard.getCurrentFragment().getView().findViewById(R.id.display_name_text_view);
        name.setText("Hall plug");
        next(wizard);
        // A new room, the first suggestion, is chosen
        assertEquals(RoomFragment.class, wizard.getCurrentFragment().getClass());
        // next is pressed without choosing a room, so the wizard keeps its first suggestion.
        next(wizard);

        // then its Wi-Fi setup, which waits for the networks the plug reports
        assertEquals(WifiSelectionFragment.class, wizard.getCurrentFragment().getClass());
        // next stays disabled until the plug has reported the networks it sees.
        assertFalse(((Button) wizard.findViewById(R.id.next)).isEnabled());
        // The plug's uuid is derived from its MAC, the same as in the other tests.
        String uuid = HardwareUtils.getUuid("AA:BB:CC:00:00:01");
        assertEquals(uuid, wizard.getValues().getAsString("uuid"));
        assertEquals("Hall plug", wizard.getValues().getAsString("displayName"));
        assertEquals("SMPWBm10FRb", wizard.getValues().getAsString("modelName"));
        // The rooms table must hold the room the wizard created, and its uuid must equal the
        // wizard's roomUuid value.
        Cursor rooms = LocalHome.db().query("rooms", new String[]{"uuid", "displayName", "type"}, null, null, null);
        assertTrue(rooms.moveToFirst());
        assertEquals("Living room", rooms.getString(1));
        assertEquals(1, rooms.getInt(2));
        assertEquals(rooms.getString(0), wizard.getValues().getAsString("roomUuid"));
        rooms.close();

        // The gateway id is the prefix, an underscore and the uuid; wifiSetup takes the part after
        // the underscore to find the devices row.
        wifiSetup(wizard, "L4HActuator_" + uuid, "Hall plug");

        // then a door sensor, from the sensors page's "add"
        Surroundings.Device door = Surroundings.place("AA:BB:CC:00:00:03", "SSns-D");
        GatewareHome.bleLink(door, "24:0A:C4:00:00:03");
        // The sensor advertises with zero bytes where the plug puts PLUG_ID, and with its own
        // ...03 MAC.
        LocalHome.advertise("24:0A:C4:00:00:03", "SSns-D", LocalHome.bridgeData(new byte[]{0, 0}, new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x00, 0x00, 0x03}));
        // The home screen opens on the sensors page because of the "fragment" extra; that page's
        // add menu leads to the sensor scanner.
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class,
                new Intent().putExtra("fragment", SensorsFragment.class.getName())).setup().get();
        shadowOf(home).clickMenuItem(R.id.add);
        // The scanner is built from the intent the add menu started.
        SensorScannerActivity sensors = Robolectric.buildActivity(SensorScannerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The sensor scanner is given 8000 ms, as in the scanners test, before its first row is
        // clicked.
        LocalHome.idle(8000);
        list(sensors).getChildAt(0).performClick();
        wizard = Robolectric.buildActivity(DeviceWizardActivity.class, shadowOf(sensors).getNextStartedActivityForResult().intent).setup().get();
        LocalHome.idle();
        // The same four steps as for the plug: connection state, image, display name (filled in
        // after the second step), and room.
        next(wizard);
        next(wizard);
        ((EditText) wizard.getCurrentFragment().getView().findViewById(R.id.display_name_text_view)).setText("Front door");
        next(wizard);
        next(wizard);
        // This second call runs after the plug's, so the password field may already hold the one
        // kept from the first install.
        wifiSetup(wizard, "L4HSensor_" + HardwareUtils.getUuid("AA:BB:CC:00:00:03"), "Front door");
    }

    /**
     * The Wi-Fi steps of the wizard: the device answers over BLE with the networks it sees, the
     * user picks the home one and gives its password (kept from an earlier install, else typed);
     * the device joins it, registers on the gateway under that id, and leaves BLE for the Wi-Fi.
     */
    private static void wifiSetup(DeviceWizardActivity wizard, String id, String name) {
        assertEquals(WifiSelectionFragment.class, wizard.getCurrentFragment().getClass());
        // Three seconds let the device's network list arrive; the progress bar then hides and the
        // list is filled.
        LocalHome.idle(3000);
        assertEquals(View.GONE, wizard.findViewById(R.id.loading_wifis_progress_bar).getVisibility());
        RecyclerView networks = LocalHome.layout((RecyclerView) wizard.findViewById(R.id.wifis));
        assertEquals(Arrays.asList("Home", "Neighbour"), LocalHome.texts(networks));
        // The first row is "Home", as the list check above shows.
        networks.getChildAt(0).performClick();
        next(wizard);
        assertEquals(WifiPasswordFragment.class, wizard.getCurrentFragment().getClass());
        LocalHome.idle(3000);
        EditText password = wizard.getCurrentFragment().getView().findViewById(R.id.wifi_password);
        // The field is typed in only when no password was kept from an earlier install; either way
        // it must read "secret".
        if (password.getText().length() == 0) {
            password.setText("secret");
        }
        assertEquals("secret", password.getText().toString());
        next(wizard);

        assertEquals(WifiProvisioningFragment.class, wizard.getCurrentFragment().getClass());
        // Three seconds of provisioning end on the congratulations page, with no interruption
        // toast shown.
        LocalHome.idle(3000);
        assertEquals(CongratulationsFragment.class, wizard.getCurrentFragment().getClass());
        assertFalse(ShadowToast.showedToast(wizard.getString(R.string.popup_connection_interrupted)));
        // The device is registered on the gateway under "/v1/devices/" followed by the id.
        assertTrue(DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().getDeviceList().containsKey("/v1/devices/" + id));
        // The devices row is looked up by the text after the first underscore, for example
        // "L4HActuator_<uuid>" gives "<uuid>".
        Cursor row = LocalHome.db().query("devices", new String[]{"displayName"}, "uuid = ?", new String[]{id.substring(id.indexOf('_') + 1)}, null);
        assertTrue(row.moveToFirst());
        assertEquals(name, row.getString(0));
        row.close();
        next(wizard);
        // The last next closes the wizard.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void devicesPage_opensTheWizardOnceForANewDeviceInRange() {
        // The plug is advertised but not placed, so only the wizard's opening pages are reached
        // here.
        advertisePlug();
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class, LocalHome.signIn()).setup().get();
        LocalHome.idle(1000);

        // The home screen itself starts the wizard, for a result, once the plug's advertisement
        // has been seen.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(DeviceWizardActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra(DeviceWizardActivity.EXTRA_IS_AUTO_DISCOVERY_ASSISTANT, false));
        assertEquals("SMPWBm10FRb", ((Device) started.intent.getParcelableExtra("device")).modelName);
        // the next advertisements open nothing more
        LocalHome.idle(8000);
        // Eight more seconds of advertisements start no further wizard.
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        DeviceWizardActivity wizard = Robolectric.buildActivity(DeviceWizardActivity.class, started.intent).setup().get();
        LocalHome.idle();
        assertEquals(NewDeviceFoundFragment.class, wizard.getCurrentFragment().getClass());
        // In auto-discovery the first page is NewDeviceFoundFragment, and its previous button
        // reads as skip.
        assertEquals(wizard.getString(R.string.wizard_skip), ((Button) wizard.findViewById(R.id.previous)).getText().toString());
        next(wizard);
        // Going forward leads to ConnexionStateFragment, the first page of the scanner-started
        // flow.
        assertEquals(ConnexionStateFragment.class, wizard.getCurrentFragment().getClass());
    }

    @Test
    public void scanners_doNotOfferDevicesAlreadyInstalled() {
        // Both devices are stored under uuids derived from the same MACs that are advertised
        // below.
        LocalHome.device(HardwareUtils.getUuid("AA:BB:CC:00:00:01"), "SMPWBm10FRb", "Plug", "Living room", "aa:bb:cc:00:00:01", "");
        LocalHome.device(HardwareUtils.getUuid("AA:BB:CC:00:00:02"), "SSns-D", "Door", "Living room", "aa:bb:cc:00:00:02", "");
        LocalHome.signIn();
        advertisePlug();
        LocalHome.advertise("24:0A:C4:00:00:02", "SSns-D", LocalHome.bridgeData(new byte[]{0, 0}, SENSOR_MAC));
        // a new sensor
        LocalHome.advertise("24:0A:C4:00:00:03", "SSns-W", LocalHome.bridgeData(new byte[]{0, 0},
                new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x00, 0x00, 0x03}));

        DeviceScannerActivity devices = Robolectric.buildActivity(DeviceScannerActivity.class).setup().get();
        LocalHome.idle(1000);
        // The installed plug is filtered out, so the device scanner lists nothing.
        assertEquals(0, list(devices).getAdapter().getItemCount());
        // Finished before the sensor scanner is built, so only one scanner screen is running.
        devices.finish();

        SensorScannerActivity sensors = Robolectric.buildActivity(SensorScannerActivity.class).setup().get();
        LocalHome.idle(8000);
        assertEquals(1, list(sensors).getAdapter().getItemCount());
        // Only the new SSns-W sensor at ...03 is offered; the installed door sensor is left out.
        assertEquals(HardwareUtils.getUuid("AA:BB:CC:00:00:03"), ((DeviceScannerAdapter) list(sensors).getAdapter()).getItem(0).uuid);
    }

    @Test
    public void hueBridgeOnTheLocalNetwork_isLinkedWithItsButtonFromTheBridgeSettings() {
        LocalHome.signIn();
        // The bridge is placed without bleLink, and the bridge scanner below still lists it.
        Surroundings.Device hue = Surroundings.place("AA:BB:CC:00:50:01", "HueBridge");
        LocalHome.idle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen holds a platform PreferenceFragment, so it is found through
        // getFragmentManager rather than the support manager.
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        Preference bridges = preferences.findPreference("manage_bridges");
        // Calls the preference's click listener directly to start the bridges screen.
        bridges.getOnPreferenceClickListener().onPreferenceClick(bridges);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        GatewareActivity installed = Robolectric.buildActivity(GatewareActivity.class, intent).setup().get();
        shadowOf(installed).clickMenuItem(R.id.add);
        GatewareScannerActivity scanner = Robolectric.buildActivity(GatewareScannerActivity.class, shadowOf(installed).getNextStartedActivity()).setup().get();
        LocalHome.idle();
        RecyclerView found = list(scanner);
        // The placed bridge is the only one listed.
        assertEquals(1, found.getAdapter().getItemCount());
        found.getChildAt(0).performClick();
        BridgeWizardActivity wizard = Robolectric.buildActivity(BridgeWizardActivity.class, shadowOf(scanner).getNextStartedActivity()).setup().get();
        LocalHome.idle();

        // the bridge waits for its link button
        Button next = wizard.findViewById(R.id.next);
        // Five seconds with no link press leave next disabled.
        LocalHome.idle(5000);
        assertFalse(next.isEnabled());
        hue.pressLink();
        // After pressLink, next is enabled within three seconds.
        LocalHome.idle(3000);
        assertTrue(next.isEnabled());
        next.performClick();
        LocalHome.idle();
        next.performClick();
        // Two next clicks finish the bridge wizard.
        assertTrue(wizard.isFinishing());
        // The gateway reference is "Hue_" followed by the bridge's MAC without colons, the same
        // string the devices row uses as its uuid.
        BridgeDevice linked = (BridgeDevice) DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().getDeviceByReference("/v1/devices/Hue_AABBCC005001");
        assertEquals(ConnectionState.Connected, linked.getConnectionState());
        Cursor row = LocalHome.db().query("devices", new String[]{"modelName"}, "uuid = ?", new String[]{"AABBCC005001"}, null);
        assertTrue(row.moveToFirst());
        // The linked bridge is stored on the phone with the HueBridge model.
        assertEquals("HueBridge", row.getString(0));
        row.close();
    }
}
