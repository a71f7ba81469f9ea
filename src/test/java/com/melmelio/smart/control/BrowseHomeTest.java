/*
 * Drives the home screen activity over a LocalHome store seeded with rooms, devices and a group,
 * plus simulated BLE advertisements. The drawer test checks the device rows, their dimming by
 * range, where a click and a long click lead, and then each drawer page. The remote test feeds
 * scan results straight to ControllersFragment, and the last test opens the activity on a page
 * named in its intent. Every screen is built with Robolectric, and LocalHome.idle advances pending
 * work and scan timers before each assert.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.camera.ui.CamerasFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The home screen: its drawer leads to the devices by room, the groups, the sensors and the
 * cameras stored on the phone, with the devices in range as the BLE scan finds them.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseHomeTest extends LocalHome.JobTest {

    /**
     * Returns the fragment now committed in R.id.container, which is the page that the drawer or a
     * "fragment" extra selected.
     */
    private static Fragment page(SmartControlActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawer_showsDevicesByRoom_thenGroupsSensorsAndCameras() {
        LocalHome.room("Kitchen", 5);
        LocalHome.room("Living room", 1);
        String lamp = LocalHome.device("ESMLm-c9", "Lamp", "Kitchen", "a4:c1:38:00:00:01");
        // The plug's uuid comes from its upper-case MAC through HardwareUtils.getUuid, and the
        // advertisement below carries the same MAC bytes; the test then finds the plug in range.
        String plug = LocalHome.device(HardwareUtils.getUuid("AA:BB:CC:00:00:01"), "SMPWBm10FRb", "Plug", "Living room", "aa:bb:cc:00:00:01", "");
        LocalHome.device("SSns-D", "Door", "Living room", "aa:bb:cc:00:00:02");
        LocalHome.device("DIOCAM-FI01", "Cam", "Living room", null);
        // The group holds the lamp and the plug; the groups page later shows it as "Evening" with
        // "1 / 2".
        LocalHome.group("Evening", 32800, lamp, plug);
        Intent signedIn = LocalHome.signIn();
        // the plug is in range, in the account's mesh
        LocalHome.advertiseBridgePlug(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x00, 0x00, 0x01}, MeshHome.name(), 5);

        // setup() runs the activity through create, start, resume and visible, so the drawer and
        // its first page exist before the scan time passes.
        SmartControlActivity activity = Robolectric.buildActivity(SmartControlActivity.class, signedIn).setup().get();
        // two scan cycles: the plug's two chips may be met in either order
        LocalHome.idle(8000);

        // Devices by room; the sensor has its own page. Only the plug is in range.
        assertEquals(activity.getString(R.string.drawer_devices), activity.getTitle().toString());
        // LocalHome.layout lays out the RecyclerView so that its children exist for getChildAt.
        RecyclerView devices = LocalHome.layout((RecyclerView) page(activity).getView().findViewById(R.id.list_devices));
        // texts gathers every text in the laid-out rows in order, so one row can give several
        // strings and list positions are not child indices; the door sensor is missing because
        // sensors have their own page.
        assertEquals(Arrays.asList("Kitchen   〉", "Lamp", "Living room   〉", "Turn on", "Turn off", "Cam", "Plug"), LocalHome.texts(devices));
        // Child 1 is the lamp row, which is out of range and drawn at 0.3 alpha.
        assertEquals(0.3f, devices.getChildAt(1).getAlpha(), 0.01f);
        // Child 4 is the plug row (the control intent below carries its uuid), which is in range
        // and drawn at full alpha.
        assertEquals(1f, devices.getChildAt(4).getAlpha(), 0.01f);

        // A device out of range only says so; one in range opens its control screen
        devices.getChildAt(1).performClick();
        // A click on an out-of-range row only shows a toast; no activity is started.
        assertEquals(activity.getString(R.string.popup_out_of_range), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        devices.getChildAt(4).performClick();
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), control.getComponent().getClassName());
        // The started control screen gets the row's DeviceItem under the "item" extra.
        assertEquals(plug, ((DeviceItem) control.getParcelableExtra("item")).device.uuid);
        // A long press opens the device's settings
        devices.getChildAt(1).performLongClick();
        // A long press opens settings even for the lamp, which is out of range.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(lamp, ((DeviceItem) settings.getParcelableExtra("item")).device.uuid);

        // The drawer's other pages
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Drawer position 2 selects the groups page; idle lets its fragment transaction and
        // loading run before the checks.
        drawer.performItemClick(null, 2, 2);
        LocalHome.idle();
        assertEquals(GroupsFragment.class, page(activity).getClass());
        assertEquals(Arrays.asList("Evening", "1 / 2"), LocalHome.texts(page(activity).getView()));
        drawer.performItemClick(null, 3, 3);
        LocalHome.idle();
        assertEquals(SensorsFragment.class, page(activity).getClass());
        // Index 1, because another text comes before the first sensor's name on this page.
        assertEquals("Door", LocalHome.texts(page(activity).getView()).get(1));
        drawer.performItemClick(null, 4, 4);
        LocalHome.idle();
        assertEquals(CamerasFragment.class, page(activity).getClass());
        assertEquals("Cam", LocalHome.texts(page(activity).getView()).get(1));
    }

    @Test
    public void aRemoteScannedUnderAnotherAddressKeepsItsRowsUuid() {
        // The remote is stored under the uuid derived from the ...61 address.
        String remote = LocalHome.device(HardwareUtils.getUuid("A4:C1:38:00:00:61"), "SCH-D", "Hall remote", "Hall", "a4:c1:38:00:00:61", "");
        SmartControlActivity activity = Robolectric.buildActivity(SmartControlActivity.class, LocalHome.signIn()).setup().get();
        ControllersFragment controllers = new ControllersFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, controllers).commitNow();
        // BLE address ...62, its own (...61, reversed) in the advertising data; scanned twice
        byte[] record = {9, (byte) 0xFF, 0x60, 0x01, 0x61, 0x00, 0x00, 0x38, (byte) 0xC1, (byte) 0xA4};
        // The scanned device's own uuid and address are the ...62 ones, so only the address inside
        // the advertising record ties it to the stored row.
        Device scanned = new Device(HardwareUtils.getUuid("A4:C1:38:00:00:62"), "SCH-D", "SCH-D", "A4:C1:38:00:00:62", null, -60, record, new byte[]{0, 0});
        controllers.onScan(DeviceScanner.getInstance(), scanned);
        // A repeated scan of the same device must not replace the row's uuid with the scanned one.
        controllers.onScan(DeviceScanner.getInstance(), scanned);
        // Reads the adapter item behind list position 1 directly, so no layout pass is needed.
        DeviceItem row = (DeviceItem) ((ListView) controllers.getView().findViewById(android.R.id.list)).getItemAtPosition(1);
        assertEquals(remote, row.device.uuid);
    }

    @Test
    public void screensOpenTheHomeScreenAtTheirPage() {
        LocalHome.signIn();
        // as the install wizard opens it after a remote control
        Intent intent = new Intent(LocalHome.app(), SmartControlActivity.class);
        // The "fragment" extra names the page class; the activity opens that page and takes its
        // drawer title.
        intent.putExtra("fragment", GroupsFragment.class.getName());
        SmartControlActivity activity = Robolectric.buildActivity(SmartControlActivity.class, intent).setup().get();
        LocalHome.idle();
        assertEquals(GroupsFragment.class, page(activity).getClass());
        assertEquals(activity.getString(R.string.drawer_groups), activity.getTitle().toString());
    }
}
