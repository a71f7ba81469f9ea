package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The "add a device" wizard, opened as the app opens it: from the devices list's "add" item
 * (DevicesFragment) or after the login for a plug (LoginActivity). A category and a device type are
 * chosen on the selector screens, and the wizard goes on to the step the code picks for that type.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDiscoveryActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The intent of DevicesFragment's "add" menu item.
     */
    private Intent addDeviceIntent() {
        return new Intent(context, WifiDiscoveryActivity.class);
    }

    /**
     * The intent LoginActivity starts after the login when a plug is to be installed.
     */
    private Intent plugDiscoveryIntent() {
        Intent intent = new Intent(context, WifiDiscoveryActivity.class);
        intent.putExtra("INTENT_PARAM_DO_PLUG_WIFI_DISCOVERY", true);
        return intent;
    }

    private static WifiDiscoveryActivity open(Intent intent) {
        WifiDiscoveryActivity activity = Robolectric.buildActivity(WifiDiscoveryActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Clicks like a user: the click listeners are debounced until the main looper runs again.
     */
    private static void click(View view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T step(WifiDiscoveryActivity activity, Class<T> type) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull("no step shown", fragment);
        assertEquals(type, fragment.getClass());
        assertTrue(fragment.isResumed());
        return (T) fragment;
    }

    private static String title(WifiDiscoveryActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    @Test
    public void automationPlug_goesThroughResetAndBlinkingToCredentials() {
        WifiDiscoveryActivity activity = open(addDeviceIntent());

        WifiDiscoverySelectorFragment categories = step(activity, WifiDiscoverySelectorFragment.class);
        assertEquals(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_NONE, activity.currentCategoryType);
        assertEquals(View.VISIBLE, categories.categories.getVisibility());
        assertEquals(View.GONE, categories.devices_automation.getVisibility());
        assertEquals(context.getString(R.string.add_device), title(activity));

        click(categories.category_automation);
        WifiDiscoverySelectorFragment automation = step(activity, WifiDiscoverySelectorFragment.class);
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
        assertFalse(activity.isWifiAccessPointMode());
        assertEquals(context.getString(R.string.wifi_discovery_process_is_device_blinking), blinking.wifi_discovery_intro.getText().toString());
        assertEquals(context.getString(R.string.wifi_discovery_confirm_blinking_rapid_red), blinking.confirm_blinking.getText().toString());
        assertEquals(context.getString(R.string.wifi_discovery), title(activity));

        // then the Wi-Fi credentials
        click(blinking.confirm_blinking);
        WifiDiscoveryCredentialsFragment credentials = step(activity, WifiDiscoveryCredentialsFragment.class);
        assertEquals(0, credentials.getArguments().getInt("installation_flag"));
        assertFalse(credentials.getArguments().getBoolean("is_tuya_device"));
        assertEquals(context.getString(R.string.wifi_place_device_near_router), credentials.wifi_place_device_near_router.getText().toString());
    }

    @Test
    public void comfortThermostat_inAccessPointMode_isATuyaDevice() {
        WifiDiscoveryActivity activity = open(addDeviceIntent());

        // Comfort has no device list: it is the thermostat
        click(step(activity, WifiDiscoverySelectorFragment.class).category_comfort);
        WifiDiscoveryResetFragment reset = step(activity, WifiDiscoveryResetFragment.class);
        assertEquals(WifiDiscoveryActivity.DEVICE_TYPE.THERMOSTAT, activity.getCurrentDeviceType());
        assertEquals(context.getString(R.string.wifi_discovery_reset_intro_thermostat), reset.wifi_discovery_reset_intro.getText().toString());

        click(reset.confirm_reset_state_button);
        WifiDiscoveryBlinkingFragment blinking = step(activity, WifiDiscoveryBlinkingFragment.class);
        assertEquals(context.getString(R.string.thermostat_discovery_intro), blinking.wifi_discovery_intro.getText().toString());

        // The user switches to access point mode
        click(blinking.start_wifi_access_point_mode);
        assertTrue(activity.isWifiAccessPointMode());
        assertEquals(context.getString(R.string.thermostat_ap_intro), blinking.wifi_discovery_intro.getText().toString());
        assertEquals(context.getString(R.string.thermostat_confirm_ap), blinking.confirm_blinking.getText().toString());

        click(blinking.confirm_blinking);
        WifiDiscoveryCredentialsFragment credentials = step(activity, WifiDiscoveryCredentialsFragment.class);
        assertEquals(2, credentials.getArguments().getInt("installation_flag"));
        assertTrue(credentials.getArguments().getBoolean("is_tuya_device"));
        assertEquals(context.getString(R.string.wifi_place_device_near_router_access_point), credentials.wifi_place_device_near_router.getText().toString());
    }

    @Test
    public void radioAccessory_goesToBridgeSelection() {
        WifiDiscoveryActivity activity = open(addDeviceIntent());

        // The radio accessories category, entered from automation when a bridge is there
        click(step(activity, WifiDiscoverySelectorFragment.class).category_automation);
        activity.enterCategory(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_ACCESSORY_DIO1);
        ShadowLooper.idleMainLooper();
        WifiDiscoverySelectorFragment accessories = step(activity, WifiDiscoverySelectorFragment.class);
        assertEquals(View.VISIBLE, accessories.devices_accessory_dio1.getVisibility());
        assertEquals(View.GONE, accessories.devices_automation.getVisibility());

        click(accessories.add_door_sensor_dio1);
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
    public void accessControlDoorbell_opensCameraDiscoveryAtItsIntroThenReset() {
        WifiDiscoveryActivity activity = open(addDeviceIntent());

        click(step(activity, WifiDiscoverySelectorFragment.class).category_access_control);
        WifiDiscoverySelectorFragment accessControl = step(activity, WifiDiscoverySelectorFragment.class);
        assertEquals(View.VISIBLE, accessControl.devices_access_control.getVisibility());

        // Doorbells are set up by the camera discovery, which shares the intro and reset steps
        click(accessControl.add_doorbell_b01);
        Intent cameraIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraDiscoveryActivity.class.getName(), cameraIntent.getComponent().getClassName());
        assertEquals(context.getString(R.string.doorbell_b01), cameraIntent.getStringExtra(CameraDiscoveryActivity.PRODUCT_NAME_PARAM));

        CameraDiscoveryActivity camera = Robolectric.buildActivity(CameraDiscoveryActivity.class, cameraIntent).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment intro = camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(WifiDiscoveryIntroFragment.class, intro.getClass());
        WifiDiscoveryIntroFragment introStep = (WifiDiscoveryIntroFragment) intro;
        assertEquals(context.getString(R.string.wifi_discovery_intro_camera), introStep.intro_message.getText().toString());

        click(introStep.intro_continue_button);
        Fragment reset = camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(WifiDiscoveryResetFragment.class, reset.getClass());
        WifiDiscoveryResetFragment resetStep = (WifiDiscoveryResetFragment) reset;
        assertEquals(context.getString(R.string.wifi_discovery_reset_intro_camera), resetStep.wifi_discovery_reset_intro.getText().toString());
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
    }
}
