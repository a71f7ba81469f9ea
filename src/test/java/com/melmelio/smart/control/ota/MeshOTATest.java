/*
 * Drives a mesh motion sensor's firmware update from start to finish under Robolectric. Each test
 * builds a home with a bridge plug and a sensor on firmware 1.0.0, then reaches the update screen
 * in one of three ways: from the device settings, from the update pop-up, or straight from the
 * intent GenericOTAFragmentBase builds. The update helper taps start, runs the MeshOTAService the
 * screen asked for and idles the main looper until the transfer has had time to finish. Success is
 * checked against the image read from the app's raw resource, compared with what the simulated
 * node recorded. A sensor holding factory credentials must instead end aborted with no firmware.
 */
package com.melmelio.smart.control.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.DeviceSettingsActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.UpdatePopUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * J16: a mesh node's firmware update with the image the app ships, offered on the device's
 * settings and in the update pop-up, through MeshOTAService down to the node.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshOTATest {

    /**
     * Address the sensor node is registered under and later looked up by; REMOTE is only added by
     * the pop-up tests.
     */
    private static final String SENSOR = "A4:C1:38:00:00:41";
    private static final String REMOTE = "A4:C1:38:00:00:42";

    /**
     * The simulated node behind SENSOR, kept so tests can read what the update wrote to it
     * (otaNext, firmware) or change its mesh credentials.
     */
    private MeshRadio.Node sensor;

    /**
     * The home's bridge plug and a motion sensor on firmware 1.0.0, older than the
     * shipped one.
     */
    @Before
    public void setUp() {
        MeshHome.setUp();
        LocalHome.room("Hall", 2);
        MeshHome.bridgePlug("Hall");
        // The last argument is the node's firmware version; 1.0.0 is below the shipped image,
        // which is why the settings and the pop-up offer an update.
        sensor = MeshHome.device("EPIRm", "Hall sensor", "Hall", SENSOR, 3, "1.0.0");
    }

    @After
    public void tearDown() {
        // Resets MeshHome after each test so no node or home state carries into the next one.
        MeshHome.tearDown();
    }

    /**
     * Reads the whole raw firmware resource into memory as the reference the node's received
     * firmware is compared with.
     */
    private static byte[] shippedImage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = MeshHome.context().getResources().openRawResource(R.raw.firmware_epirm)) {
            byte[] buffer = new byte[4096];
            // Stops on the first read that returns 0 or less, which is -1 at end of stream; for
            // example, a 10000-byte image is read as 4096, 4096 and 1808 bytes, then -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The update screen a screen asked for, started with the user's tap; returns it with the
     * update service it started running.
     */
    private static GenericOTAActivityBase update(Intent intent) {
        // Fails here if the calling screen asked for anything other than the update screen, before
        // any later step can fail less clearly.
        assertEquals(GenericOTAActivityBase.class.getName(), intent.getComponent().getClassName());
        GenericOTAActivityBase activity = Robolectric.buildActivity(GenericOTAActivityBase.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The state label is hidden until an update has started.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.update_state).getVisibility());
        assertTrue(activity.findViewById(R.id.start_update).performClick());
        // Robolectric only records started services, so the intent is fetched here and the service
        // is built and run by hand on the next line.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MeshOTAService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1, as the system
        // would for the first start.
        Robolectric.buildService(MeshOTAService.class, service).create().startCommand(0, 1);
        // Advances 20 seconds of simulated time so the delayed steps of the transfer run; a
        // shorter idle could leave the update unfinished when the caller asserts.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * Takes the most recent dialog, requires it to be showing, and returns the text of its
     * standard message view.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String state(Activity activity) {
        return ((TextView) activity.findViewById(R.id.update_state)).getText().toString();
    }

    private void assertTheImageReachedTheSensor(GenericOTAActivityBase activity) throws IOException {
        byte[] image = shippedImage();
        // 16 bytes a packet, the last one padded, then the check packet.
        assertEquals(image.length / 16 + 2, sensor.otaNext);
        assertNotNull(sensor.firmware);
        // Only the first image.length bytes are compared because the node may hold the padding of
        // the last packet too; if it held fewer bytes, copyOf would pad with zeros and the
        // comparison would fail.
        assertArrayEquals(image, Arrays.copyOf(sensor.firmware, image.length));
        assertEquals(activity.getString(R.string.firmware_update_completed), state(activity));
        // Besides the label and the completion dialog, the screen must have set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.firmware_update_completed), dialogMessage());
    }

    @Test
    public void theSensorsSettingsOfferTheShippedImageAndItReachesTheSensor() throws Exception {
        MeshHome.home(SENSOR);
        // started by its intent: a motion sensor is listed only on the controllers page, which the
        // cameras page replaces in this build
        Intent intent = new Intent(MeshHome.context(), DeviceSettingsActivity.class)
                .putExtra("item", new DeviceItem(MeshHome.device(SENSOR)));
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        TextView row = settings.findViewById(R.id.update_available);
        // The row offers the update because the node's 1.0.0 is older than the shipped image.
        assertEquals(settings.getString(R.string.firmware_update_available_click), row.getText().toString());

        // The tap makes the settings screen start the update screen for a result; its intent is
        // read on the next line.
        settings.findViewById(R.id.linear_layout_upgrade).performClick();

        assertTheImageReachedTheSensor(update(shadowOf(settings).getNextStartedActivityForResult().intent));
    }

    @Test
    public void theUpdatePopUpListsTheSensorAndItsRowUpdatesIt() throws Exception {
        // and a remote of hardware 1.0 on firmware 1.0.0, older than the shipped one
        MeshHome.device("RCUm", "Hall remote", "Hall", REMOTE, 4, "1.0.0", "1.0");
        // the pop-up put off at startup, so that the drawer's entry opens it
        MeshHome.context().getSharedPreferences("UPDATE_POP_UP", Context.MODE_PRIVATE).edit().putLong("UPDATE_POP_UP_DATE", System.currentTimeMillis()).commit();
        // Starts the home with both nodes and returns its activity.
        SmartControlActivity home = MeshHome.home(SENSOR, REMOTE).get();
        // The drawer's update entry.
        home.findViewById(R.id.drawer_update).performClick();
        // One simulated second lets the click's delayed work run before the started activity is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent popUpIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(UpdatePopUpActivity.class.getName(), popUpIntent.getComponent().getClassName());
        UpdatePopUpActivity popUp = Robolectric.buildActivity(UpdatePopUpActivity.class, popUpIntent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = LocalHome.layout((RecyclerView) popUp.findViewById(android.R.id.list));
        // The header with "update all", the room, the remote, the sensor.
        assertTrue(popUp.findViewById(R.id.update_all).isEnabled());
        // Both devices are in Hall, so a single room row precedes them; this fixes the remote at
        // child 2 and the sensor at child 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(LocalHome.texts(list.getChildAt(2)).contains("Hall remote"));
        assertTrue(LocalHome.texts(list.getChildAt(3)).contains("Hall sensor"));

        // Tapping the sensor's row makes the pop-up start the update screen for a result.
        list.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();

        assertTheImageReachedTheSensor(update(shadowOf(popUp).getNextStartedActivityForResult().intent));
    }

    @Test
    public void theUpdatePopUpListsADeviceWithoutARoom() throws Exception {
        // A null room puts the remote outside any room row.
        MeshHome.device("RCUm", "Loose remote", null, REMOTE, 4, "1.0.0", "1.0");
        MeshHome.context().getSharedPreferences("UPDATE_POP_UP", Context.MODE_PRIVATE).edit().putLong("UPDATE_POP_UP_DATE", System.currentTimeMillis()).commit();
        SmartControlActivity home = MeshHome.home(SENSOR, REMOTE).get();
        home.findViewById(R.id.drawer_update).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        UpdatePopUpActivity popUp = Robolectric.buildActivity(UpdatePopUpActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = LocalHome.layout((RecyclerView) popUp.findViewById(android.R.id.list));
        // The header, the remote without a room, the room, the sensor.
        assertEquals(4, list.getAdapter().getItemCount());
        // The remote is searched for across the whole list, since its position differs from the
        // roomed layout.
        assertTrue(LocalHome.texts(list).contains("Loose remote"));
    }

    @Test
    public void aSensorResetToTheFactoryRefusesTheLoginAndTheUpdateIsAborted() throws InterruptedException {
        MeshHome.home(SENSOR);
        // With the factory mesh name and password, the node no longer matches the home's
        // credentials, so the app's login to it fails.
        sensor.meshName = MeshRadio.FACTORY_MESH_NAME;
        sensor.password = MeshRadio.FACTORY_MESH_PASSWORD;

        // Goes straight to the update intent that getMeshUpdate builds, skipping the settings and
        // the pop-up.
        GenericOTAActivityBase activity = update(GenericOTAFragmentBase.getMeshUpdate(MeshHome.context(),
                MeshHome.device(SENSOR), FirmwareInfo.get(MeshHome.context(), MeshHome.device(SENSOR))));

        assertEquals(activity.getString(R.string.factory_reset), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.dfu_aborted), state(activity));
        assertEquals(activity.getString(R.string.firmware_update_aborted), dialogMessage());
        // No firmware reached the node after the abort.
        assertNull(sensor.firmware);
    }
}
