package com.melmelio.smart.control.camera.ui;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrofen.sdk.CameraCloud;
import com.fenrofen.sdk.FenrofenUser;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.DeviceAlarmMessage;
import com.fenrofen.sdk.callback.IAddDeviceCallback;
import com.fenrofen.sdk.callback.IStringResultCallback;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.fenrofen.common.RequestListener;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.MiscJobs;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.widget.HeaderListView;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Cameras and video doorbells, from the cameras page of the home screen and from a doorbell call.
 * SmartControlActivity starts the camera SDK and its login only when the manifest carries the
 * maker's FENROFEN_APPKEY/FENROFEN_SECRET, which this build does not have; the tests start both as
 * it would (FenrofenUtils.initFenrofenSdk, login2 with the Parse session), then use the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {

    /** Product tp of the IPCAM-FI02 camera. */
    private static final String TP = "700000010";

    private String mSerial;

    @Before
    public void setUp() throws Exception {
        LocalHome.setUp();
        MiscJobs.signUp();
        FenrofenUtils.initFenrofenSdk();
        final String[] login = new String[1];
        FenrofenUtils.login2("FR", "33", ParseUser.getCurrentUser().getSessionToken(), "Pass-word-1", new RequestListener() {
            @Override
            public void onSuccess(String resultInfo) {
                login[0] = resultInfo;
            }

            @Override
            public void onError(int errorcode, String msg) {
                login[0] = "error " + errorcode;
            }

            @Override
            public void onItem(String key, int status) {
            }
        });
        idleUntil("the camera cloud login", () -> login[0] != null);
        assertTrue(login[0], FenrofenUtils.isLogin());
        mSerial = "SN" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
    }

    @After
    public void tearDown() throws Exception {
        MiscJobs.deleteCurrentUser();
    }

    /** A camera bound to the account, and its row in the home as the install wizard leaves it. */
    private void installCamera(String room, String name) {
        CameraInfo info = new CameraInfo();
        info.setSnNum(mSerial);
        info.setDeviceUUID(mSerial.toLowerCase());
        info.setTp(TP);
        info.setVersion("2.1.0");
        info.setDevTypeID(1);
        final String[] bound = new String[1];
        FenrofenUser.getInstance().addDevice(info, 0, room, "FR", this, new IAddDeviceCallback() {
            @Override
            public void onSuccess(int code, String message, String deviceId) {
                bound[0] = message;
            }

            @Override
            public void onError(int code, String error) {
                bound[0] = "error " + code;
            }
        });
        idleUntil("the camera bound", () -> bound[0] != null);
        assertEquals(mSerial, bound[0]);
        ContentValues values = new ContentValues();
        values.put("uuid", mSerial);
        values.put("friendlyName", "IPCAM-FI02");
        values.put("modelName", "IPCAM-FI02");
        values.put("displayName", name);
        values.put("room", room);
        LocalHome.db().insert("devices", values);
        ((SmartControlApplication) LocalHome.app()).setHasFenrofenDevice(true);
    }

    private ActivityController<SmartControlActivity> camerasPage() {
        Intent intent = new Intent(LocalHome.app(), SmartControlActivity.class)
                .putExtra("fragment", CamerasFragment.class.getName());
        ActivityController<SmartControlActivity> home = Robolectric.buildActivity(SmartControlActivity.class, intent).setup();
        idleUntil("the cameras page", () -> camerasFragment(home.get()) != null);
        return home;
    }

    private static CamerasFragment camerasFragment(SmartControlActivity home) {
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof CamerasFragment && fragment.isResumed() ? (CamerasFragment) fragment : null;
    }

    private FenrofenController controller() {
        DeviceController controller = DeviceManager.getInstance().getController(DeviceManager.getInstance().getDeviceByUUID(mSerial), false);
        assertTrue(controller instanceof FenrofenController);
        return (FenrofenController) controller;
    }

    private static List<String> pages(DeviceControlActivity control) {
        List<String> pages = new ArrayList<>();
        for (Fragment fragment : control.getSupportFragmentManager().getFragments()) {
            pages.add(fragment.getClass().getSimpleName());
        }
        return pages;
    }

    @Test
    public void cameraFromTheCamerasPagePlaysLive() {
        installCamera("Garden", "Gate camera");
        ActivityController<SmartControlActivity> home = camerasPage();
        ListView list = home.get().findViewById(android.R.id.list);
        // The room's header, then the camera.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Garden", list.getAdapter().getItem(0));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Gate camera", ((TextView) row.findViewById(R.id.friendly_name)).getText().toString());

        // The camera watches for movement, as its settings allow, and saw some.
        final String[] watching = new String[1];
        FenrofenUser.getInstance().setMotionDetAndSensitivity(mSerial, 1, 1, this, new IStringResultCallback() {
            @Override
            public void onSuccess(String result) {
                watching[0] = result;
            }

            @Override
            public void onError(int code, String error) {
                watching[0] = "error " + code;
            }
        });
        idleUntil("motion detection on", () -> watching[0] != null);
        DeviceAlarmMessage alarm = CameraCloud.get().raiseAlarm(mSerial, 1, "");
        assertNotNull(alarm);

        list.performItemClick(row, 1, 1);
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), started.getComponent().getClassName());
        home.pause().stop();
        DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class, started).setup().get();
        assertEquals("[CameraPreviewFragment, CameraVideoFragment, CameraSettingsFragment]", pages(control).toString());

        // The list's camera scan answers once the camera screen is up: it connects and plays live.
        DeviceScanner.getInstance().startFenrofenScan();
        FenrofenController controller = controller();
        idleUntil("the live view", controller::isPreviewing);
        assertTrue(controller.isConnected());
        assertTrue(controller.isStartPreviewDone());

        // Its alarm is listed under today, at its time; a tap opens it.
        ListView alarms = ((HeaderListView) control.findViewById(android.R.id.list)).getListView();
        idleUntil("the alarm list", () -> alarms.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList(control.getString(R.string.today)), LocalHome.texts(alarms.getAdapter().getView(0, null, alarms)));
        View alarmRow = alarms.getAdapter().getView(1, null, alarms);
        assertEquals(alarm.getCreateDate().substring(11, 16), ((TextView) alarmRow.findViewById(R.id.time)).getText().toString());
        alarms.performItemClick(alarmRow, 1, 1);
        assertEquals(alarm.getCreateDate(), CameraViewController.getInstance().getClickedAlarm().getFirst());
    }

    @Test
    public void doorbellCallIsOfferedOnlyWithinAMinute() {
        installCamera("Entrance", "Front door");
        camerasPage();
        SimpleDateFormat compact = new SimpleDateFormat("yyyyMMddHHmmss");

        // A ring 20 s ago: the call screen, which connects to the camera; hanging up ends it.
        Intent ring = new Intent(LocalHome.app(), DeviceControlActivity.class)
                .putExtra("is_doorbell_notif", true)
                .putExtra("device_uuid", mSerial)
                .putExtra("device_name", "Front door")
                .putExtra("camera_clicked_notif_timestamp", compact.format(new Date(System.currentTimeMillis() - 20_000)));
        DeviceControlActivity call = Robolectric.buildActivity(DeviceControlActivity.class, ring).setup().get();
        assertTrue(pages(call).toString(), pages(call).contains("CameraCallNotifierDialogFragment"));
        assertEquals(View.INVISIBLE, call.findViewById(R.id.pager_tab).getVisibility());
        View dialog = call.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("Front door", ((TextView) dialog.findViewById(R.id.device_name)).getText().toString());
        FenrofenController controller = controller();
        idleUntil("the camera of the call", controller::isConnected);
        dialog.findViewById(R.id.take_call).performClick();
        idleUntil("the call's picture", controller::isPreviewing);
        dialog.findViewById(R.id.hang_up_online_call).performClick();
        assertTrue(call.isFinishing());
        idleUntil("the call's end", () -> !controller.isConnected());

        // A ring 2 minutes ago: the camera's pages, no call.
        ring.putExtra("camera_clicked_notif_timestamp", compact.format(new Date(System.currentTimeMillis() - 120_000)));
        DeviceControlActivity late = Robolectric.buildActivity(DeviceControlActivity.class, ring).setup().get();
        assertFalse(pages(late).contains("CameraCallNotifierDialogFragment"));
        assertEquals(View.VISIBLE, late.findViewById(R.id.pager_tab).getVisibility());
    }

    @Test
    public void addingACameraStartsTheDiscovery() {
        MiscJobs.wifi(true);
        // From the cameras page's "add", tapped once the page is up.
        ActivityController<SmartControlActivity> home = camerasPage();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        camerasFragment(home.get()).onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CameraDiscoveryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LocalHome.app().getString(R.string.cam_playback_title), started.getStringExtra("product_name_param"));

        // From another screen that asks the home screen to start it.
        Intent install = new Intent(LocalHome.app(), SmartControlActivity.class)
                .putExtra("fragment", CamerasFragment.class.getName())
                .putExtra(CamerasFragment.EXTRA_START_INSTALL, true);
        SmartControlActivity again = Robolectric.buildActivity(SmartControlActivity.class, install).setup().get();
        started = shadowOf(again).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CameraDiscoveryActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(camerasFragment(again).isStartInstall());
    }
}
