/*
 * Checks the connectivity bars on two screens and the scanner that depends on Bluetooth.
 * LoginActivity's internet bar appears while Wi-Fi is off, opens the Wi-Fi settings and leaves
 * when a connectivity broadcast finds the network back. SensorScannerActivity's Bluetooth bar asks
 * the system to enable the radio, goes when the state broadcast says on, and returns with the mesh
 * switched off when it says off. Each test signs in, changes the radio through shadows and system
 * broadcasts, then calls LocalHome.idle before asserting.
 */
package com.melmelio.core.snackbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.R;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.MiscJobs;
import com.melmelio.smart.control.RoomsActivity;
import com.melmelio.smart.control.SensorScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Connectivity guidance: the bars that tell the user the phone lacks internet or Bluetooth, and
 * go when it is back.
 */
@RunWith(RobolectricTestRunner.class)
public class SnackbarJobTest extends LocalHome.JobTest {

    /**
     * Reads the message from the Material snackbar_text view inside the bar, so assertions compare
     * what the user sees with the string resource.
     */
    private static String text(Snackbar snackbar) {
        return ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void internetBarFollowsTheNetwork() {
        LocalHome.signIn();
        // Wi-Fi is off before the screen is built, so the bar must already exist once setup
        // returns.
        MiscJobs.wifi(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        // The manager and its bar fields are read directly, since this test shares their package.
        // The same manager is checked for the rest of the test.
        SnackbarCallbackManager bars = login.mSnackbarManager;
        Snackbar internet = bars.mSnackbarInternet;
        assertNotNull(internet);
        assertEquals(login.getString(R.string.service_internet_disabled), text(internet));
        assertTrue(internet.isShownOrQueued());
        // Its action opens the phone's Wi-Fi settings.
        internet.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Robolectric records the started intent instead of opening anything, so only its action
        // is compared.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());

        // Wi-Fi is back.
        MiscJobs.wifi(true);
        // The broadcast is sent by hand, as the system would on a network change, for the screen's
        // receiver to check the network again.
        login.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalHome.idle();
        // Gone means both removed from the manager's list and no longer shown or queued by
        // Snackbar itself.
        assertFalse(bars.mSnackbarList.contains(internet));
        assertFalse(internet.isShownOrQueued());

        // Lost again: one bar, however many times the phone says so.
        MiscJobs.wifi(false);
        login.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two broadcasts for one loss: the manager must not add a second internet bar, so the list
        // holds exactly one.
        login.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalHome.idle();
        assertEquals(1, bars.mSnackbarList.size());
        assertTrue(bars.mSnackbarInternet.isShownOrQueued());
    }

    @Test
    public void bluetoothBarFollowsTheRadio() {
        LocalHome.signIn();
        // Wi-Fi on keeps the internet bar away, so the Bluetooth bar is the one under test.
        MiscJobs.wifi(true);
        BluetoothAdapter adapter = LocalHome.adapter();
        // The enabled flag and the state are set together here and below, keeping the shadow
        // adapter consistent whichever of them the app reads.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        ActivityController<SensorScannerActivity> screen = Robolectric.buildActivity(SensorScannerActivity.class).setup();
        SensorScannerActivity scanner = screen.get();
        SnackbarCallbackManager bars = scanner.mSnackbarManager;
        Snackbar bluetooth = bars.mSnackbarBluetooth;
        assertNotNull(bluetooth);
        assertEquals(scanner.getString(R.string.service_bluetooth), text(bluetooth));
        assertTrue(bluetooth.isShownOrQueued());
        // Its action asks the system to turn Bluetooth on.
        bluetooth.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The request is kept so it can be answered with a result below.
        Intent request = shadowOf(scanner).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The user agrees; the radio is still turning on when the screen hears of it (the screen
        // goes on without waiting for it), and is on a moment later.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        // Pausing before the result and resuming after it mirrors the system dialog covering the
        // screen, while the radio is still only turning on.
        screen.pause();
        shadowOf(scanner).receiveResult(request, Activity.RESULT_OK, null);
        screen.resume();
        // Only now is the radio on, and the broadcast carries STATE_ON in its extra, as the
        // system's does.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        scanner.getApplicationContext().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        LocalHome.idle();
        // The bar is read again from the manager rather than from the earlier reference, in case
        // the manager replaced it.
        assertFalse(bars.mSnackbarList.contains(bars.mSnackbarBluetooth));

        // And off again: the bar is back, and the mesh is off.
        DeviceManager.getInstance().setMeshEnabled(true);
        // The mesh was switched on just before, so the final assertion shows that losing Bluetooth
        // switched it off.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        scanner.getApplicationContext().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        LocalHome.idle();
        assertTrue(bars.mSnackbarBluetooth.isShownOrQueued());
        assertFalse(DeviceManager.getInstance().isMeshEnabled());
    }

    /**
     * A sensor advertising before the screen opens must be listed. It must be listed again after
     * Bluetooth went off, the rooms screen stopped the scan, and Bluetooth came back while the
     * scanner was paused.
     */
    @Test
    public void aSensorInRangeIsFoundAgainOnceBluetoothIsBackAfterAScreenStoppedTheScanWhileOff() {
        LocalHome.signIn();
        MiscJobs.wifi(true);
        // A bridge advertisement with a zero product id and hardware address AA:BB:CC:00:00:03,
        // from which the scanner is expected to list exactly one sensor.
        LocalHome.advertise("24:0A:C4:00:00:03", "SSns-W", LocalHome.bridgeData(new byte[]{0, 0}, new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x00, 0x00, 0x03}));
        ActivityController<SensorScannerActivity> scanner = Robolectric.buildActivity(SensorScannerActivity.class).setup();
        // idle(1000) gives the scan time to report the advertisement before the count is checked.
        LocalHome.idle(1000);
        RecyclerView list = scanner.get().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        BluetoothAdapter adapter = LocalHome.adapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // The scanner hears Bluetooth go off while it is still resumed.
        scanner.get().getApplicationContext().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        LocalHome.idle();
        // The user opens the rooms, which stop the scan, turns Bluetooth on and comes back.
        ActivityController<RoomsActivity> rooms = Robolectric.buildActivity(RoomsActivity.class);
        // The scanner is paused before the rooms screen is set up, in the order the platform
        // follows when one activity opens over another.
        scanner.pause();
        rooms.setup();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        scanner.get().getApplicationContext().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // idle(2000) with the rooms screen in front lets work started by the state change run
        // while the scanner is not resumed.
        LocalHome.idle(2000);
        rooms.pause();
        scanner.resume();
        // The scanner, resumed again, gets a longer idle than before to find the sensor anew.
        LocalHome.idle(8000);
        // The list was looked up before Bluetooth went off, and its adapter must again hold
        // exactly the one sensor.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
