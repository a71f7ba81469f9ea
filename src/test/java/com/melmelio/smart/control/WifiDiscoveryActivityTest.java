/*
 * Robolectric tests drive the add-device activity through its step fragments by clicking views as
 * a user would, and check at each step the fragment shown, the activity's category and device
 * type, the texts and the action bar title. open, click and step carry every test: open builds the
 * activity and keeps its controller in mActivity, click presses a visible view and runs the main
 * looper, and step checks the fragment in the container. Tests that install a device first set up
 * a home and simulated devices, walk the selector, reset, blinking, credentials or bridge and
 * intro steps, then hand off to installsFoundDevice, which finishes the device wizard and checks
 * the gateway and the device table. tearDown destroys whatever controller mActivity holds.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.DIO1_Door_Sensor;
import com.melmelio.core.model.devices.ThermostatPlugFR;
import com.melmelio.core.model.devices.Z3Bridge;
import com.melmelio.core.model.devices.Z3DoorSensor;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_Chacon_Plidge_FR;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.jawGateware.Surroundings;
import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;
import com.melmelio.smart.control.installwizard.CongratulationsFragment;
import com.melmelio.smart.control.installwizard.DisplayNameFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The "add a device" wizard, opened as the app opens it: from the devices list's "add" item
 * (DevicesFragment) or after the login for a plug (LoginActivity). A category and a device type are
 * chosen on the selector screens, and the wizard goes on to the step the code picks for that type.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDiscoveryActivityTest {

    /**
     * The Robolectric application, used to build intents, read string resources and reach the
     * system services whose shadows the tests configure.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The intent of DevicesFragment's "add" menu item.
     */
    private Intent addDeviceIntent() {
        // No extras: the activity opens on the category selector with CATEGORY_NONE, as the first
        // checks of the plug test assert.
        return new Intent(context, WifiDiscoveryActivity.class);
    }

    /**
     * The intent LoginActivity starts after the login when a plug is to be installed.
     */
    private Intent plugDiscoveryIntent() {
        Intent intent = new Intent(context, WifiDiscoveryActivity.class);
        // With this extra set to true the activity skips the selectors and opens on the plug reset
        // step, as plugDiscoveryAfterLogin_startsAtThePlugResetStep checks.
        intent.putExtra("INTENT_PARAM_DO_PLUG_WIFI_DISCOVERY", true);
        return intent;
    }

    private WifiDiscoveryActivity open(Intent intent) {
        // setup() runs the lifecycle through resume; the controller is kept in mActivity so that
        // tearDown, recreate() and the polls that follow a recreated activity can reach it. A
        // second open overwrites it, so a test that opens twice destroys the first controller
        // itself beforehand.
        mActivity = Robolectric.buildActivity(WifiDiscoveryActivity.class, intent).setup();
        // Runs fragment transactions and other work posted during setup, so the first step is
        // already resumed when step() looks for it.
        ShadowLooper.idleMainLooper();
        return mActivity.get();
    }

    /**
     * Clicks like a user: the click listeners are debounced until the main looper runs again.
     */
    private static void click(View view) {
        // A hidden view is never clicked, so a step that hides the button fails here instead of
        // passing on a click no user could make.
        assertEquals(View.VISIBLE, view.getVisibility());
        // performClick returns true only when a click listener handled the click, so a view left
        // without a listener fails the test.
        assertTrue(view.performClick());
        // Running the looper lets the debounced listener act and its fragment transaction commit
        // before the next step() check.
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T step(WifiDiscoveryActivity activity, Class<T> type) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull("no step shown", fragment);
        // Exact class equality, not instanceof: a subclass of the expected step fails.
        assertEquals(type, fragment.getClass());
        // A fragment only added but not yet resumed fails, so a transaction still in flight is
        // caught.
        assertTrue(fragment.isResumed());
        return (T) fragment;
    }

    private static String title(WifiDiscoveryActivity activity) {
        // String.valueOf turns a null title into the text "null", so a missing title fails the
        // equality check instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /**
     * Controller of the activity under test; null until open() runs, and set back to null by a
     * test that destroys it itself so tearDown does not destroy it twice.
     */
    private ActivityController<WifiDiscoveryActivity> mActivity;

    @After
    public void tearDown() throws Exception {
        // the wizard's steps stop what they started as it goes
        if (mActivity != null) {
            // The steps of the wizard are taken down in the lifecycle order pause, stop, destroy.
            mActivity.pause().stop().destroy();
        }
        // Called after every test, including the ones that never called GatewareHome.setUp.
        GatewareHome.leave();
    }

    /**
     * A home on the gateway: an account (GatewareHome.setUp), then signedIn().
     */
    private GatewareManager homeOnTheGateway() throws Exception {
        // The account comes before the sign-in, which signedIn() performs.
        GatewareHome.setUp();
        return signedIn();
    }

    /**
     * The phone on the home Wi-Fi, with location on so that its name can be read, and the user
     * signed in from the launcher, which started the gateway scan.
     */
    private GatewareManager signedIn() {
        // The home network is registered with its password and a signal level of -50; its name is
        // what the credentials step shows as the selected network.
        Surroundings.network("Home", "secret", -50);
        phoneJoins("Home");
        DhcpInfo dhcp = new DhcpInfo();
        // Fixed address and netmask values are set on the DhcpInfo given to the Wi-Fi manager
        // shadow.
        dhcp.ipAddress = 0x0A01A8C0;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(context.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        // Permission and an enabled GPS provider are both set before signing in, so the network
        // name is readable from the first screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Signing in comes last, once the phone is on the home Wi-Fi and location is allowed.
        LocalHome.signIn();
        return GatewareHome.manager();
    }

    /**
     * The phone's Wi-Fi is now that network, as the system tells the app.
     */
    private void phoneJoins(String ssid) {
        // A fresh WifiInfo each call, so an earlier connection's fields never leak into the new
        // one.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setBSSID("AA:BB:CC:DD:EE:FF");
        // COMPLETED marks the association as finished, so the network counts as joined and not as
        // still connecting.
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // Receivers registered for the connectivity action learn of the new network; the broadcast
        // is only delivered when the main looper runs on the next line.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The user goes through the device wizard a step opened for a device it found: names the
     * device, keeps the room offered, and waits for the end; the wizard's result reaches the
     * activity that opened it, which is done. The device is on the gateway under that id, and in
     * the home's device table under that name.
     */
    private static void installsFoundDevice(WifiDiscoveryActivity activity, String name, GatewareManager manager, String id, String model) {
        // A one-element array lets the lambda below store the intent it finds, since a lambda can
        // only capture effectively final locals.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Polls until the activity has started an activity for a result; that intent is the device
        // wizard's, as the next line asserts.
        MiscJobs.idleUntil("the device wizard", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(DeviceWizardActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // Robolectric does not start the requested activity, so the wizard is built from the
        // captured intent.
        DeviceWizardActivity wizard = Robolectric.buildActivity(DeviceWizardActivity.class, started[0].intent).setup().get();
        ShadowLooper.idleMainLooper();
        // a discovery under way was stopped as the wizard opened
        ESPTouchFinder finder = activity.getEspTouchFinder();
        // The discovery counts as stopped when the finder's parameters JSON is null or empty.
        MiscJobs.idleUntil("the discovery stopped", () -> finder.getWifiDiscoveryParametersJSON() == null || finder.getWifiDiscoveryParametersJSON().length() == 0);
        Button next = wizard.findViewById(R.id.next);
        // Each pass handles one page until the congratulations page is shown; the name is typed
        // only on the display-name page, and the room page is left as offered.
        while (!(wizard.getCurrentFragment() instanceof CongratulationsFragment)) {
            if (wizard.getCurrentFragment() instanceof DisplayNameFragment) {
                ((EditText) wizard.getCurrentFragment().getView().findViewById(R.id.display_name_text_view)).setText(name);
            }
            Fragment page = wizard.getCurrentFragment();
            // Waits until next is enabled or the page has moved on by itself, whichever comes
            // first.
            MiscJobs.idleUntil("next on " + page.getClass().getSimpleName(), () -> next.isEnabled() || wizard.getCurrentFragment() != page);
            // Next is clicked only if the page is still the same one, so a page that advanced on
            // its own is not skipped by an extra click.
            if (wizard.getCurrentFragment() == page) {
                next.performClick();
                ShadowLooper.idleMainLooper();
            }
        }
        // The last click on the congratulations page finishes the wizard.
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(wizard.isFinishing());
        // Robolectric does not pass results between separately built activities, so the wizard's
        // result code and intent are given to the opener here.
        shadowOf(activity).receiveResult(started[0].intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // The gateway reference is "/v1/devices/" plus the id.
        assertNotNull(manager.getDeviceByReference("/v1/devices/" + id));
        // The uuid is everything after the first underscore: "L4HActuator_AABBCC001001" gives
        // "AABBCC001001". With no underscore indexOf gives -1, so the whole id is used.
        String uuid = id.substring(id.indexOf('_') + 1);
        Cursor row = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .query("devices", new String[]{"displayName", "modelName"}, "uuid = ?", new String[]{uuid}, null);
        // moveToFirst is false when no row has that uuid, which fails with the uuid as message.
        assertTrue(uuid + " in the home", row.moveToFirst());
        assertEquals(name, row.getString(0));
        assertEquals(model, row.getString(1));
        row.close();
    }

    @Test
    public void automationPlug_inDiscoveryMode_isInstalledOnTheGateway() throws Exception {
        GatewareManager manager = homeOnTheGateway();
        // the plug, reset, blinks: it is in pairing mode
        Surroundings.place("AA:BB:CC:00:10:01", WiFi_Chacon_Plidge_FR.MODEL_NAME).firmware("2.1.0").pairing();
        WifiDiscoveryActivity activity = open(addDeviceIntent());

        WifiDiscoverySelectorFragment categories = step(activity, WifiDiscoverySelectorFragment.class);
        assertEquals(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_NONE, activity.currentCategoryType);
        assertEquals(View.VISIBLE, categories.categories.getVisibility());
        assertEquals(View.GONE, categories.devices_automation.getVisibility());
        assertEquals(context.getString(R.string.add_device), title(activity));

        click(categories.category_automation);
        WifiDiscoverySelectorFragment automation = step(activity, WifiDiscoverySelectorFragment.class);
        // A category click shows a new selector fragment instance, not the same one reconfigured.
        assertNotSame(categories, automation);
        assertEquals(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_AUTOMATION, activity.currentCategoryType);
        assertEquals(View.GONE, automation.categories.getVisibility());
        assertEquals(View.VISIBLE, automation.devices_automation.getVisibility());
        assertEquals(context.getString(R.string.wifi_discovery_category_automation), title(activity));

        // A Wi-Fi plug: first the reset step
        click(automation.add_plug_dio1);
        WifiDiscoveryResetFragment reset = step(activity, WifiDiscoveryResetFragment.class);
        assertEquals(WifiDiscoveryActivity.DEVICE_TYPE.PLUG, activity.getCurrentDeviceType());
        assertEquals(context.getString(R.string.wifi_discovery_reset_intro_plug), reset.wifi_discovery_reset_intro.getText().toString());
        assertEquals(View.VISIBLE, reset.press_device.getVisibility());
        assertEquals(context.getString(R.string.chacon_wifi_plug_commercial_name), title(activity));

        // then the blinking step, in discovery mode
        click(reset.confirm_reset_state_button);
        WifiDiscoveryBlinkingFragment blinking = step(activity, WifiDiscoveryBlinkingFragment.class);
        // Confirming the reset alone leaves access point mode off, which is the discovery mode
        // this test covers.
        assertFalse(activity.isWifiAccessPointMode());
        assertEquals(context.getString(R.string.wifi_discovery_process_is_device_blinking), blinking.wifi_discovery_intro.getText().toString());
        assertEquals(context.getString(R.string.wifi_discovery_confirm_blinking_rapid_red), blinking.confirm_blinking.getText().toString());
        assertEquals(context.getString(R.string.wifi_discovery), title(activity));

        // then the Wi-Fi credentials
        click(blinking.confirm_blinking);
        WifiDiscoveryCredentialsFragment credentials = step(activity, WifiDiscoveryCredentialsFragment.class);
        // Flag 0 for a plug in discovery mode; the access point path gets 2.
        assertEquals(0, credentials.getArguments().getInt("installation_flag"));
        assertFalse(credentials.getArguments().getBoolean("is_tuya_device"));
        assertEquals(context.getString(R.string.wifi_place_device_near_router), credentials.wifi_place_device_near_router.getText().toString());
        // The selected network is the one phoneJoins set, here "Home".
        assertEquals("Home", credentials.selected_wifi_network.getText().toString());
        credentials.wifi_password.setText("secret");
        click(credentials.wifi_discovery_continue);

        // found on the Wi-Fi: the device wizard names it, puts it in a room and registers it
        installsFoundDevice(activity, "Hall plug", manager, "L4HActuator_AABBCC001001", WiFi_Chacon_Plidge_FR.MODEL_NAME);
    }

    @Test
    public void automationPlug_inAccessPointMode_isInstalledOnTheGateway() throws Exception {
        // Each test uses its own address, so the plug ids and device rows of the two tests differ.
        plugInstalledInAccessPointMode("AA:BB:CC:00:10:02", "Desk plug", false);
    }

    /**
     * The screen is made again on the way: the wizard goes on with the plug, its access point mode
     * and the network.
     */
    @Test
    public void automationPlug_inAccessPointMode_isInstalledAfterThePhoneIsTurned() throws Exception {
        plugInstalledInAccessPointMode("AA:BB:CC:00:10:03", "Porch plug", true);
    }

    /**
     * A plug installed in access point mode; turned: the user turns the phone on the credentials
     * step and on the access point step.
     */
    private void plugInstalledInAccessPointMode(String address, String name, boolean turned) throws Exception {
        GatewareManager manager = homeOnTheGateway();
        // the plug, reset, opens its access point
        Surroundings.Device plug = Surroundings.place(address, WiFi_Chacon_Plidge_FR.MODEL_NAME).pairing();
        WifiDiscoveryActivity activity = open(addDeviceIntent());
        click(step(activity, WifiDiscoverySelectorFragment.class).category_automation);
        click(step(activity, WifiDiscoverySelectorFragment.class).add_plug_dio1);
        click(step(activity, WifiDiscoveryResetFragment.class).confirm_reset_state_button);
        WifiDiscoveryBlinkingFragment blinking = step(activity, WifiDiscoveryBlinkingFragment.class);
        // Access point mode is switched on from the blinking step before blinking is confirmed.
        click(blinking.start_wifi_access_point_mode);
        assertTrue(activity.isWifiAccessPointMode());
        click(blinking.confirm_blinking);
        if (turned) {
            // recreate() destroys and rebuilds the activity, so the local reference is replaced;
            // the device type must come back from the saved state.
            activity = mActivity.recreate().get();
            ShadowLooper.idleMainLooper();
            assertEquals(WifiDiscoveryActivity.DEVICE_TYPE.PLUG, activity.getCurrentDeviceType());
        }
        WifiDiscoveryCredentialsFragment credentials = step(activity, WifiDiscoveryCredentialsFragment.class);
        // Flag 2 here, against 0 in discovery mode.
        assertEquals(2, credentials.getArguments().getInt("installation_flag"));
        assertEquals(context.getString(R.string.wifi_place_device_near_router_access_point), credentials.wifi_place_device_near_router.getText().toString());
        credentials.wifi_password.setText("secret");
        click(credentials.wifi_discovery_continue);
        // Polls through mActivity, not the local reference, because the activity may be rebuilt
        // while waiting.
        MiscJobs.idleUntil("the access point step", () -> mActivity.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WifiDiscoveryAccessPointConnectionFragment);
        if (turned) {
            activity = mActivity.recreate().get();
            ShadowLooper.idleMainLooper();
        }

        // in the system's Wi-Fi settings, the user joins the plug's access point
        phoneJoins(plug.accessPoint());
        WifiDiscoveryAccessPointConnectionFragment accessPoint = step(activity, WifiDiscoveryAccessPointConnectionFragment.class);
        click(accessPoint.wifi_discovery_continue);
        // the plug joins the home Wi-Fi; the phone goes back to it, as the app asks the system
        MiscJobs.idleUntil("the way back to the home Wi-Fi", () -> mActivity.get().isWaitingForConnectionToTargetWifi);
        phoneJoins("Home");

        // Builds the id the same way as in the discovery test, from the address with colons
        // removed.
        installsFoundDevice(activity, name, manager, "L4HActuator_" + address.replace(":", ""), WiFi_Chacon_Plidge_FR.MODEL_NAME);
    }

    @Test
    public void comfortThermostat_pairedWithATuyaTokenIsInstalledOnTheGateway() throws Exception {
        GatewareManager manager = homeOnTheGateway();
        Surroundings.place("AA:BB:CC:00:20:01", ThermostatPlugFR.MODEL_NAME).pairing();
        WifiDiscoveryActivity activity = open(addDeviceIntent());

        // Comfort has no device list: it is the thermostat
        click(step(activity, WifiDiscoverySelectorFragment.class).category_comfort);
        WifiDiscoveryResetFragment reset = step(activity, WifiDiscoveryResetFragment.class);
        assertEquals(WifiDiscoveryActivity.DEVICE_TYPE.THERMOSTAT, activity.getCurrentDeviceType());
        click(reset.confirm_reset_state_button);
        WifiDiscoveryBlinkingFragment blinking = step(activity, WifiDiscoveryBlinkingFragment.class);
        assertEquals(context.getString(R.string.thermostat_discovery_intro), blinking.wifi_discovery_intro.getText().toString());
        click(blinking.confirm_blinking);
        WifiDiscoveryCredentialsFragment credentials = step(activity, WifiDiscoveryCredentialsFragment.class);
        // This argument is true for the thermostat, against false for the plug in discovery mode.
        assertTrue(credentials.getArguments().getBoolean("is_tuya_device"));
        credentials.wifi_password.setText("secret");
        click(credentials.wifi_discovery_continue);

        // The thermostat's id has a different prefix from the plugs', built from its address the
        // same way.
        installsFoundDevice(activity, "Living room thermostat", manager, "Tuya_AABBCC002001", ThermostatPlugFR.MODEL_NAME);
    }

    @Test
    public void radioAccessory_goesToBridgeSelection() {
        // No home is set up; this test covers navigation only, so nothing is installed.
        WifiDiscoveryActivity activity = open(addDeviceIntent());

        // The radio accessories category, entered from automation when a bridge is there
        click(step(activity, WifiDiscoverySelectorFragment.class).category_automation);
        // With no bridge in this home, the accessory category is entered by calling enterCategory
        // directly rather than by a click.
        activity.enterCategory(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_ACCESSORY_DIO1);
        ShadowLooper.idleMainLooper();
        WifiDiscoverySelectorFragment accessories = step(activity, WifiDiscoverySelectorFragment.class);
        assertEquals(View.VISIBLE, accessories.devices_accessory_dio1.getVisibility());
        assertEquals(View.GONE, accessories.devices_automation.getVisibility());

        click(accessories.add_door_sensor_dio1);
        // A door sensor of this kind goes to bridge selection rather than to a reset step.
        step(activity, WifiDiscoverySelectBridgeFragment.class);
        assertEquals(WifiDiscoveryActivity.DEVICE_TYPE.DOOR_SENSOR_DIO1, activity.getCurrentDeviceType());
        assertEquals(context.getString(R.string.door_sensor_dio1), title(activity));

        // Back: the accessories, then automation, then the categories
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, step(activity, WifiDiscoverySelectorFragment.class).devices_accessory_dio1.getVisibility());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_AUTOMATION, activity.currentCategoryType);
        assertEquals(View.VISIBLE, step(activity, WifiDiscoverySelectorFragment.class).devices_automation.getVisibility());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_NONE, activity.currentCategoryType);
        assertEquals(View.VISIBLE, step(activity, WifiDiscoverySelectorFragment.class).categories.getVisibility());
        assertEquals(context.getString(R.string.add_device), title(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void radioDoorSensor_pairedThroughTheBridgePlugIsInstalledOnTheGateway() throws Exception {
        GatewareManager manager = homeOnTheGateway();
        // the home's bridge plug, installed first; the sensor, reset, in pairing mode
        String bridgeId = "L4HActuator_AABBCC003002";
        Surroundings.place("AA:BB:CC:00:30:02", WiFi_Chacon_Plidge_FR.MODEL_NAME).pairing();
        WifiDiscoveryActivity activity = open(addDeviceIntent());
        click(step(activity, WifiDiscoverySelectorFragment.class).category_automation);
        click(step(activity, WifiDiscoverySelectorFragment.class).add_plug_dio1);
        click(step(activity, WifiDiscoveryResetFragment.class).confirm_reset_state_button);
        click(step(activity, WifiDiscoveryBlinkingFragment.class).confirm_blinking);
        WifiDiscoveryCredentialsFragment credentials = step(activity, WifiDiscoveryCredentialsFragment.class);
        credentials.wifi_password.setText("secret");
        click(credentials.wifi_discovery_continue);
        // The bridge plug is installed through the same flow as the plug tests before the sensor
        // is placed.
        installsFoundDevice(activity, "Bridge plug", manager, bridgeId, WiFi_Chacon_Plidge_FR.MODEL_NAME);
        // The first activity is destroyed before open() overwrites mActivity.
        mActivity.pause().stop().destroy();
        Surroundings.place("AA:BB:CC:00:30:01", DIO1_Door_Sensor.MODEL_NAME).pairing();
        activity = open(addDeviceIntent());

        click(step(activity, WifiDiscoverySelectorFragment.class).category_automation);
        click(step(activity, WifiDiscoverySelectorFragment.class).category_accessory_dio1);
        click(step(activity, WifiDiscoverySelectorFragment.class).add_door_sensor_dio1);
        ListView bridges = step(activity, WifiDiscoverySelectBridgeFragment.class).getView().findViewById(android.R.id.list);
        // The last entry in the list is taken as the bridge just installed, and its name is
        // checked.
        int position = bridges.getCount() - 1;
        assertEquals("Bridge plug", ((DeviceItem) bridges.getItemAtPosition(position)).displayName);
        // The click passes a view built by the adapter, with the position also used as the item
        // id.
        bridges.performItemClick(bridges.getAdapter().getView(position, null, bridges), position, position);
        ShadowLooper.idleMainLooper();
        // After a bridge is chosen, the intro step precedes the device wizard.
        click(step(activity, WifiDiscoveryIntroFragment.class).intro_continue_button);

        installsFoundDevice(activity, "Back door", manager, "DIO1Sensor_AABBCC003001", DIO1_Door_Sensor.MODEL_NAME);
        // The sensor's gateway message names the bridge's reference as its parent.
        assertEquals("/v1/devices/" + bridgeId, manager.getDeviceByReference("/v1/devices/DIO1Sensor_AABBCC003001").getMessage().getString("parent"));
    }

    @Test
    public void zigbeeDoorSensor_joiningTheBridgesNetworkIsInstalledOnTheGateway() throws Exception {
        // the home's Zigbee bridge, on the local network, installed from another phone
        GatewareHome.setUp();
        Surroundings.place("AA:BB:CC:00:40:01", Z3Bridge.MODEL_NAME);
        LocalHome.device("AABBCC004001", Z3Bridge.MODEL_NAME, "Zigbee bridge", "Hall", null, "");
        GatewareManager manager = signedIn();
        Surroundings.place("AA:BB:CC:00:40:02", Z3DoorSensor.MODEL_NAME).pairing();
        WifiDiscoveryActivity activity = open(addDeviceIntent());

        click(step(activity, WifiDiscoverySelectorFragment.class).category_automation);
        // The Zigbee accessory button goes straight to bridge selection, with no accessory
        // category in between.
        click(step(activity, WifiDiscoverySelectorFragment.class).add_accessory_z3);
        ListView bridges = step(activity, WifiDiscoverySelectBridgeFragment.class).getView().findViewById(android.R.id.list);
        // The last entry is chosen, as in the radio sensor test.
        int position = bridges.getCount() - 1;
        bridges.performItemClick(bridges.getAdapter().getView(position, null, bridges), position, position);
        ShadowLooper.idleMainLooper();
        click(step(activity, WifiDiscoveryIntroFragment.class).intro_continue_button);

        installsFoundDevice(activity, "Garage door", manager, "Z3Sensor_AABBCC004002", Z3DoorSensor.MODEL_NAME);
    }

    @Test
    public void accessControlDoorbell_opensCameraDiscoveryAtItsIntroThenReset() {
        WifiDiscoveryActivity activity = open(addDeviceIntent());

        click(step(activity, WifiDiscoverySelectorFragment.class).category_access_control);
        WifiDiscoverySelectorFragment accessControl = step(activity, WifiDiscoverySelectorFragment.class);
        assertEquals(View.VISIBLE, accessControl.devices_access_control.getVisibility());

        // Doorbells are set up by the camera discovery, which shares the intro and reset steps
        click(accessControl.add_doorbell_b01);
        // The doorbell click starts the camera discovery as a plain activity, not for a result.
        Intent cameraIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraDiscoveryActivity.class.getName(), cameraIntent.getComponent().getClassName());
        assertEquals(context.getString(R.string.doorbell_b01), cameraIntent.getStringExtra(CameraDiscoveryActivity.PRODUCT_NAME_PARAM));

        // Robolectric does not start it, so the camera discovery is built from the captured
        // intent.
        CameraDiscoveryActivity camera = Robolectric.buildActivity(CameraDiscoveryActivity.class, cameraIntent).setup().get();
        ShadowLooper.idleMainLooper();
        // The camera discovery uses the same container id and the same intro step class as this
        // wizard.
        Fragment intro = camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(WifiDiscoveryIntroFragment.class, intro.getClass());
        WifiDiscoveryIntroFragment introStep = (WifiDiscoveryIntroFragment) intro;
        assertEquals(context.getString(R.string.wifi_discovery_intro_camera), introStep.intro_message.getText().toString());

        click(introStep.intro_continue_button);
        Fragment reset = camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(WifiDiscoveryResetFragment.class, reset.getClass());
        WifiDiscoveryResetFragment resetStep = (WifiDiscoveryResetFragment) reset;
        assertEquals(context.getString(R.string.wifi_discovery_reset_intro_camera), resetStep.wifi_discovery_reset_intro.getText().toString());
        // The press-device view is hidden for the doorbell, while the plug's reset step shows it.
        assertEquals(View.GONE, resetStep.press_device.getVisibility());
    }

    @Test
    public void plugDiscoveryAfterLogin_startsAtThePlugResetStep() {
        WifiDiscoveryActivity activity = open(plugDiscoveryIntent());

        WifiDiscoveryResetFragment reset = step(activity, WifiDiscoveryResetFragment.class);
        assertEquals(WifiDiscoveryActivity.DEVICE_TYPE.PLUG, activity.getCurrentDeviceType());
        assertEquals(context.getString(R.string.wifi_discovery_reset_intro_plug), reset.wifi_discovery_reset_intro.getText().toString());

        // Leaving the wizard opens the main screen it stood in for
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SmartControlActivity.class.getName(), next.getComponent().getClassName());
        // Gone, the wizard no longer counts as a Wi-Fi device setup
        assertTrue(DeviceManager.getInstance().isWifiDeviceSetupRunning());
        mActivity.pause().stop().destroy();
        // Cleared so that tearDown does not destroy this controller a second time.
        mActivity = null;
        assertFalse(DeviceManager.getInstance().isWifiDeviceSetupRunning());
    }
}
