/*
 * End-to-end Robolectric tests of the camera screens, run against the simulated camera cloud and
 * player set up by CameraHome. setUp builds a fresh CameraHome for each test. Most tests register
 * the camera as installed from another phone and open its DeviceControlActivity through sign-in
 * and the Cameras page. They then act on views (touches, clicks, pager pages, dialogs) and wait
 * with idleUntil for a result: a write reported by the camera's FenrofenController, a view's text,
 * or a property of the simulated camera. open() registers the listener that records those writes
 * in mWrites, and wrote() searches them. tearDown clears the static audio source and removes the
 * account.
 */
package com.melmelio.smart.control.camera.ui;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;


import com.fenrofen.sdk.CameraCloud;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.common.IotConstants;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceSettingsActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.adapters.ItemSelectorDialog;
import com.melmelio.smart.control.ota.GenericOTAActivityBase;
import com.melmelio.smart.control.widget.HeaderListView;
import com.ppstrong.ppsplayer.CameraPlayer;
import com.ppstrong.ppsplayer.PPSGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The camera jobs, each from the app's start on this phone (see CameraHome): the camera another
 * phone of the account installed, shown on the Cameras page and opened from there.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {

    /**
     * A new one per test: it holds the serial, the simulated camera and the opened camera screen
     * that the tests act on.
     */
    private CameraHome mHome;
    /** What the camera's controller reported to the screens, as [property, values...]. */
    private final List<Object[]> mWrites = new ArrayList<>();

    @Before
    public void setUp() {
        mHome = new CameraHome();
    }

    /** The camera, as another phone of the account installed it. */
    private void installed() throws Exception {
        mHome.installedFromAnotherPhone("Garden", "Gate camera");
    }

    @After
    public void tearDown() {
        // The audio source is static in Robolectric, so a source set by one test would otherwise
        // feed the microphone of later ones.
        ShadowAudioRecord.clearSource();
        mHome.leave();
    }

    private DeviceControlActivity open() throws Exception {
        // openCamera returns only once the live view plays.
        DeviceControlActivity control = mHome.openCamera();
        // The listener is registered only after that, so writes made while opening are not
        // recorded; wrote() sees only what a test's own actions cause.
        mHome.controller().registerDeviceListener(new DeviceController.DeviceListener() {
            @Override
            public void onWrite(DeviceController c, String property, Object... values) {
                // For onWrite(c, "p", 7) the entry is {"p", 7}: the property first, then the
                // values copied after it.
                Object[] write = new Object[values.length + 1];
                write[0] = property;
                System.arraycopy(values, 0, write, 1, values.length);
                mWrites.add(write);
            }

            @Override
            public void onConnected(DeviceController c) {
            }

            @Override
            public void onDisconnected(DeviceController c, int... status) {
            }

            @Override
            public void onRead(DeviceController c, String property, Object... values) {
            }

            @Override
            public void onChange(DeviceController c, String property, Object... values) {
            }

            @Override
            public void onMtuChanged(int mtu, int status) {
            }
        });
        return control;
    }

    /** Whether the controller reported the property written with that first value. */
    private boolean wrote(String property, Object value) {
        // Only the property name and the first value are compared, with equals, so the boxed type
        // must match: an Integer 0 does not equal a Long 0. Entries without values never match.
        for (Object[] write : new ArrayList<>(mWrites)) {
            if (property.equals(write[0]) && write.length > 1 && value.equals(write[1])) {
                return true;
            }
        }
        return false;
    }

    private static PPSGLSurfaceView video(Fragment preview) {
        // Returns the first video surface found under the page's root view, or null if there is
        // none.
        return find((ViewGroup) preview.getView(), PPSGLSurfaceView.class);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        // Depth-first, in child order. The first match wins, and the group passed in is never
        // tested itself.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            T found = type.isInstance(child) ? type.cast(child) : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A touch on the view, with a finger at each of the points {x, y}. */
    private static void touch(View view, int action, float[]... points) {
        // Pointer ids follow the order of the points, 0 to n-1, so a move must list the fingers in
        // the same order as their downs.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Down time and event time are both now: each call makes a separate event, and a gesture
        // is a series of calls.
        long now = SystemClock.uptimeMillis();
        // The trailing arguments are meta state 0, button state 0, x/y precision 1, device 0, edge
        // flags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void cameraFromAnotherPhoneIsListedAndPlaysLive() throws Exception {
        installed();
        DeviceControlActivity control = open();
        assertEquals("Gate camera", control.getSupportActionBar().getTitle().toString());
        FenrofenController controller = mHome.controller();
        assertTrue(controller.isConnected());
        assertTrue(controller.isStartPreviewDone());
        assertEquals(View.VISIBLE, video(CameraHome.page(control, CameraPreviewFragment.class)).getVisibility());

        // The manager loses the camera's controller, and a broadcast brings the camera as a model
        // the app has none for: its pages stay, offline.
        ShadowLooper.idleMainLooper();
        // Removing the device's entry leaves the manager with no controller for the camera. The
        // broadcast then brings the same serial under the model IPCAM-XX.
        DeviceManager.getInstance().getScannedDeviceToControllerMap().remove(DeviceManager.getInstance().getDeviceByUUID(mHome.serial));
        // sendBroadcastSync delivers the broadcast before returning, so the isFinishing check
        // right after sees its effect. The action is the application's class name.
        LocalBroadcastManager.getInstance(LocalHome.app()).sendBroadcastSync(new Intent(LocalHome.app().getClass().getName())
                .putExtra("DEVICE", new FenrofenDevice(mHome.serial, "Gate camera", "IPCAM-XX")));
        assertFalse(control.isFinishing());
    }

    @Test
    public void draggingThePictureTurnsTheCameraAndPinchingZooms() throws Exception {
        installed();
        DeviceControlActivity control = open();
        View video = video(CameraHome.page(control, CameraPreviewFragment.class));

        // A drag to the right pans the camera until the finger lifts.
        touch(video, MotionEvent.ACTION_DOWN, new float[]{100, 100});
        // The move is 120 px right and 5 px down: mostly horizontal, a pan.
        touch(video, MotionEvent.ACTION_MOVE, new float[]{220, 105});
        idleUntil("the camera turning", () -> wrote("fenrofen_camera_start_move", FenrofenController.MESSAGE_ACTION_SUCCESS));
        // The camera keeps turning until the finger lifts; the UP touch is what must lead to the
        // stop write.
        touch(video, MotionEvent.ACTION_UP, new float[]{220, 105});
        idleUntil("the camera stopping", () -> wrote("fenrofen_camera_stop_move", FenrofenController.MESSAGE_ACTION_SUCCESS));

        // Two fingers moving apart zoom into the picture.
        touch(video, MotionEvent.ACTION_DOWN, new float[]{150, 100});
        // The second finger's pointer index (1) is shifted into the action, so this is a
        // POINTER_DOWN for the second finger. The fingers are then 100 px apart, and the two moves
        // spread them to 200 and 300 px.
        touch(video, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{150, 100}, new float[]{250, 100});
        touch(video, MotionEvent.ACTION_MOVE, new float[]{100, 100}, new float[]{300, 100});
        touch(video, MotionEvent.ACTION_MOVE, new float[]{50, 100}, new float[]{350, 100});
        // The wait is on a zoom write whose first value is 0.
        idleUntil("the zoom", () -> wrote("fenrofen_camera_zoom", 0));
    }

    @Test
    public void holdingTheMicrophoneTalksThroughTheCamera() throws Exception {
        installed();
        // The user speaks: a loud tone at the microphone, which the host serves.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // Samples alternate +16384 and -16384, about half the 16-bit full scale of
                    // 32767.
                    audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? 16384 : -16384);
                }
                // Returning the full requested size means every read is full, so the level stays
                // steady while the talk runs.
                return sizeInShorts;
            }
        });
        // The permission is granted before the screen opens, so the microphone can record when it
        // is held.
        shadowOf(LocalHome.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DeviceControlActivity control = open();
        View mic = control.findViewById(R.id.camera_mic);

        // performLongClick returns true only if a long-click listener handled it.
        assertTrue(mic.performLongClick());
        idleUntil("the talk", () -> wrote("fenrofen_camera_start_voice_talk", FenrofenController.MESSAGE_ACTION_SUCCESS));
        // The microphone's level shows while the talk runs: half the full scale.
        idleUntil("the voice's level", () -> wrote("fenrofen_camera_start_voice_talk", FenrofenController.MESSAGE_VOLUME_SET));
        SpeechDialog speech = (SpeechDialog) ShadowDialog.getLatestDialog();
        assertTrue(speech.isShowing());
        View level = speech.findViewById(R.id.speech_volume);
        assertEquals(View.VISIBLE, level.getVisibility());
        // The level drawable is checked by the resource it was created from.
        assertEquals(R.drawable.speech_progress_4, shadowOf(level.getBackground()).getCreatedFromResId());

        // Letting go ends the talk.
        touch(mic, MotionEvent.ACTION_DOWN, new float[]{5, 5});
        touch(mic, MotionEvent.ACTION_UP, new float[]{5, 5});
        idleUntil("the end of the talk", () -> wrote("fenrofen_camera_stop_sending_voice", FenrofenController.MESSAGE_ACTION_SUCCESS));
        assertFalse(speech.isShowing());
    }

    @Test
    public void clipsOfTheCardPlayAndTheCardFormats() throws Exception {
        installed();
        // The camera carries a 16 GB card and records all the time.
        mHome.camera.set(IotConstants.sdStatus, 1, IotConstants.sdCapacity, "16384", IotConstants.sdRecordType, 1);
        DeviceControlActivity control = open();
        ViewPager pager = control.findViewById(R.id.view_pager);

        // Today's clip, on the videos page, plays.
        pager.setCurrentItem(1);
        ListView clips = CameraHome.page(control, CameraVideoFragment.class).getView().findViewById(android.R.id.list);
        idleUntil("today's clip", () -> clips.getAdapter().getCount() > 0);
        // Clicks row 0, today's clip, through the list's item-click path.
        clips.performItemClick(clips.getAdapter().getView(0, null, clips), 0, 0);
        idleUntil("the clip playing", () -> wrote("fenrofen_camera_start2_playback_sd", FenrofenController.MESSAGE_ACTION_SUCCESS));

        // The settings page shows the card; formatting it empties it.
        pager.setCurrentItem(2);
        CameraSettingsFragment settings = CameraHome.page(control, CameraSettingsFragment.class);
        TextView state = settings.getView().findViewById(R.id.sd_card_status);
        idleUntil("the card's state", () -> control.getString(R.string.cam_sdcard_installed).equals(state.getText().toString()));
        settings.getView().findViewById(R.id.sd_card_layout).performClick();
        // The card dialog is the settings page's only child fragment once it shows.
        idleUntil("the card's dialog", () -> settings.getChildFragmentManager().getFragments().size() == 1);
        View dialog = settings.getChildFragmentManager().getFragments().get(0).getView();
        TextView capacity = dialog.findViewById(R.id.capacity_value);
        // Only the leading "16" is checked, so the unit and formatting of the shown size do not
        // matter.
        idleUntil("the card's size", () -> capacity.getText().toString().startsWith("16"));
        dialog.findViewById(R.id.format).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the format", () -> control.getString(R.string.camera_format_sd_card_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Picks the entry at that position in the list the page shows to choose from. */
    private static void choose(Fragment page, int position) {
        idleUntil("the choices", () -> !page.getChildFragmentManager().getFragments().isEmpty());
        // The first child fragment is taken as the selector, so no other child fragment may be
        // open on the page.
        ItemSelectorDialog selector = (ItemSelectorDialog) page.getChildFragmentManager().getFragments().get(0);
        ListView items = find((ViewGroup) selector.getDialog().getWindow().getDecorView(), ListView.class);
        // The row comes fresh from the adapter and is not attached to the list. Its click reaches
        // only the row's own click listener, not the list's item-click listener.
        items.getAdapter().getView(position, null, items).performClick();
    }

    private static CameraSettingsFragment settingsPage(DeviceControlActivity control) {
        ((ViewPager) control.findViewById(R.id.view_pager)).setCurrentItem(2);
        return CameraHome.page(control, CameraSettingsFragment.class);
    }

    @Test
    public void alarmsOfTheCameraAreListedAndDeleted() throws Exception {
        installed();
        // The camera watches for movement and saw some before the app opened it.
        mHome.camera.set(IotConstants.motionDetEnable, 1);
        // raiseAlarm returns non-null once the alarm is stored for the serial.
        assertNotNull(CameraCloud.get().raiseAlarm(mHome.serial, 1, ""));
        DeviceControlActivity control = open();
        ListView alarms = ((HeaderListView) CameraHome.page(control, CameraPreviewFragment.class).getView()
                .findViewById(android.R.id.list)).getListView();
        // Today's header, then the alarm.
        idleUntil("the alarm", () -> alarms.getAdapter().getCount() == 2);
        // The list sizes itself to its rows as it draws, with rows and once none is left.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Drawn once with rows, then again after the delete with the list empty, so both sizings
        // run.
        alarms.draw(canvas);
        control.findViewById(R.id.edit).performClick();
        alarms.getAdapter().getView(1, null, alarms).findViewById(R.id.delete_item).performClick();
        // The delete removes both the alarm and its now-empty day header: the count goes from 2 to
        // 0.
        assertEquals(0, alarms.getAdapter().getCount());
        alarms.layout(0, 0, 100, 100);
        alarms.draw(canvas);

        // Left and opened again, the camera lists only what it saw since.
        assertNotNull(CameraCloud.get().raiseAlarm(mHome.serial, 1, ""));
        Intent screen = control.getIntent();
        // The old screen is fully destroyed before a new one is built from the same intent, so the
        // alarms are fetched again.
        mHome.cameraScreen.pause().stop().destroy();
        control = Robolectric.buildActivity(DeviceControlActivity.class, screen).setup().get();
        ListView again = ((HeaderListView) CameraHome.page(control, CameraPreviewFragment.class).getView()
                .findViewById(android.R.id.list)).getListView();
        idleUntil("the new alarm", () -> again.getAdapter().getCount() > 0);
        assertEquals(2, again.getAdapter().getCount());
    }

    @Test
    public void settingsChangedOnTheSettingsPageReachTheCamera() throws Exception {
        installed();
        DeviceControlActivity control = open();
        CameraSettingsFragment settings = settingsPage(control);
        TextView motion = settings.getView().findViewById(R.id.motion_detection_value);
        // "Off" means the camera's settings have been read, so the choice below starts from that
        // known state.
        idleUntil("the camera's settings", () -> control.getString(R.string.off).equals(motion.getText().toString()));

        settings.getView().findViewById(R.id.motion_detection_layout).performClick();
        // Position 3 shows as High; the camera must then hold motion detection enabled (1).
        choose(settings, 3);
        idleUntil("motion detection on high", () -> control.getString(R.string.high).equals(motion.getText().toString()));
        assertEquals(1, mHome.camera.props().optInt(IotConstants.motionDetEnable));

        SwitchCompat rotate = settings.getView().findViewById(R.id.rotate_switch);
        settings.getView().findViewById(R.id.rotate_layout).performClick();
        idleUntil("the picture turned", rotate::isChecked);
        // The switch's checked state alone is not enough: the camera's rotate property must be 1
        // too.
        assertEquals(1, mHome.camera.props().optInt(IotConstants.rotateEnable));
    }

    @Test
    public void sleepModeStopsThePictureUntilTheCameraWakes() throws Exception {
        installed();
        DeviceControlActivity control = open();
        CameraSettingsFragment settings = settingsPage(control);
        settings.getView().findViewById(R.id.sleep_mode_layout).performClick();
        // The lens off.
        choose(settings, 1);
        idleUntil("the camera asleep", () -> mHome.camera.isAsleep());
        FenrofenController controller = mHome.controller();
        idleUntil("the picture stopped", () -> !controller.isPreviewing());

        // Woken from the live page's sleep screen, it plays again.
        ((ViewPager) control.findViewById(R.id.view_pager)).setCurrentItem(0);
        View wake = control.findViewById(R.id.sleep_stop);
        // The sleep screen's wake button shows on the live page only while the camera sleeps.
        idleUntil("the sleep screen", () -> wake.isShown());
        wake.performClick();
        idleUntil("the picture back", controller::isPreviewing);
        assertFalse(mHome.camera.isAsleep());
    }

    @Test
    public void newFirmwareIsOfferedAndInstalled() throws Exception {
        installed();
        // The maker publishes a newer firmware for the camera.
        CameraCloud.get().publishFirmware(CameraHome.TP, "2.2.0", "http://firmware.example/ri02-2.2.0.bin",
                "{\"en\":\"Sharper night picture\"}", false);
        SmartControlActivity home = mHome.start();
        ListView list = CameraHome.camerasList(home);
        idleUntil("the update offered", () -> DeviceManager.getInstance().getDeviceByUUID(mHome.serial).isUpdateAvailable());

        // A long press on the camera opens its settings, which offer the update.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class,
                CameraHome.started(home, DeviceSettingsActivity.class)).setup().get();
        TextView offer = settings.findViewById(R.id.update_available);
        idleUntil("the update to click", () -> settings.getString(R.string.firmware_update_available_click).equals(offer.getText().toString()));
        settings.findViewById(R.id.linear_layout_upgrade).performClick();
        Activity update = Robolectric.buildActivity(GenericOTAActivityBase.class,
                CameraHome.started(settings, GenericOTAActivityBase.class)).setup().get();
        update.findViewById(R.id.start_update).performClick();
        TextView state = update.findViewById(R.id.update_state);
        idleUntil("the camera restarting", () -> update.getString(R.string.ota_controller_camera_restart).equals(state.getText().toString()));
        // The simulated camera's firmware version must now be the published one.
        assertEquals("2.2.0", mHome.camera.props().optString(IotConstants.firmwareVersion));
    }

    @Test
    public void doorbellCallIsOfferedOnlyWithinAMinute() throws Exception {
        installed();
        CameraHome.camerasList(mHome.start());
        // The notification's timestamp is a local-time string in this compact form. The screen
        // compares it with now to decide whether the ring is recent enough.
        SimpleDateFormat compact = new SimpleDateFormat("yyyyMMddHHmmss");

        // A ring 20 s ago, its notification tapped: the call screen, which connects to the camera;
        // hanging up ends it.
        Intent ring = new Intent(LocalHome.app(), DeviceControlActivity.class)
                .putExtra("is_doorbell_notif", true)
                .putExtra("device_uuid", mHome.serial)
                .putExtra("device_name", "Gate camera")
                .putExtra("camera_clicked_notif_timestamp", compact.format(new Date(System.currentTimeMillis() - 20_000)));
        // The ring was 20 s ago, inside a minute, so the screen must open as a call.
        DeviceControlActivity call = Robolectric.buildActivity(DeviceControlActivity.class, ring).setup().get();
        Fragment dialog = call.getSupportFragmentManager().getFragments().get(0);
        assertTrue(dialog instanceof CameraCallNotifierDialogFragment);
        // The page tabs are hidden while the call dialog shows.
        assertEquals(View.INVISIBLE, call.findViewById(R.id.pager_tab).getVisibility());
        assertEquals("Gate camera", ((TextView) dialog.getView().findViewById(R.id.device_name)).getText().toString());
        FenrofenController controller = mHome.controller();
        idleUntil("the camera of the call", controller::isConnected);
        dialog.getView().findViewById(R.id.take_call).performClick();
        idleUntil("the call's picture", controller::isPreviewing);
        dialog.getView().findViewById(R.id.hang_up_online_call).performClick();
        // Hanging up finishes the screen; the disconnect follows asynchronously.
        assertTrue(call.isFinishing());
        idleUntil("the call's end", () -> !controller.isConnected());

        // A ring 2 minutes ago: the camera's pages, no call.
        ring.putExtra("camera_clicked_notif_timestamp", compact.format(new Date(System.currentTimeMillis() - 120_000)));
        ActivityController<DeviceControlActivity> lateScreen = Robolectric.buildActivity(DeviceControlActivity.class, ring).setup();
        DeviceControlActivity late = lateScreen.get();
        assertFalse(late.getSupportFragmentManager().getFragments().get(0) instanceof CameraCallNotifierDialogFragment);
        assertEquals(View.VISIBLE, late.findViewById(R.id.pager_tab).getVisibility());

        // A ring from a camera not known yet, which the scan finds without a controller: the
        // call screen waits, and leaving it stops cleanly.
        ring.putExtra("device_uuid", "SNNOTYET001")
                .putExtra("camera_clicked_notif_timestamp", compact.format(new Date(System.currentTimeMillis() - 20_000)));
        ActivityController<DeviceControlActivity> unknown = Robolectric.buildActivity(DeviceControlActivity.class, ring).setup();
        // onScan is called directly with the unknown camera, which has no controller in the
        // manager.
        unknown.get().onScan(DeviceScanner.getInstance(), new FenrofenDevice("SNNOTYET001", "Porch camera", "IPCAM-XX"));
        unknown.pause().stop();

        // A ring from another camera while this one's screen is still connecting to it: the call
        // is the ringing camera's, and its picture is not taken by the pages under it.
        CameraInfo porch = new CameraInfo();
        porch.setSnNum("SNPORCH0001");
        porch.setTp(CameraHome.TP);
        FenrofenDevice other = new FenrofenDevice(porch);
        DeviceManager.getInstance().addToControllerMap(other, "");
        ShadowLooper.idleMainLooper();
        // Only one main-looper task runs after connect, so the controller is left mid-connection
        // when the new ring arrives.
        controller.connect();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(controller.isConnecting());
        // The new ring for the other camera is delivered to the already-open late screen through
        // onNewIntent.
        lateScreen.newIntent(ring.putExtra("device_uuid", "SNPORCH0001")
                .putExtra("camera_clicked_notif_timestamp", compact.format(new Date(System.currentTimeMillis() - 20_000))));
        // Read by reflection: the call dialog must hold the ringing camera's controller, not the
        // connecting one.
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(late, "mNotifierDialog"), "mController")
                == DeviceManager.getInstance().getController(other, false));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void qrCodeInstallFindsTheCameraAndStopsAtTheLicence() throws Exception {
        // Mode 0 is the QR code install.
        CameraDiscoveryActivity install = mHome.addCamera(0);
        idleUntil("the code's guide", () -> install.findViewById(R.id.test_confirm) != null);
        install.findViewById(R.id.test_confirm).performClick();
        idleUntil("the code", () -> install.findViewById(R.id.qrcode_image) != null
                && ((ImageView) install.findViewById(R.id.qrcode_image)).getDrawable() instanceof BitmapDrawable);
        ImageView code = install.findViewById(R.id.qrcode_image);
        // The camera reads the code the phone shows it.
        CameraPlayer.showCode(((BitmapDrawable) code.getDrawable()).getBitmap());
        install.findViewById(R.id.next_btn).performClick();
        mHome.stopsAtTheLicence(install);
    }

    @Test
    public void hotspotInstallFindsTheCameraAndStopsAtTheLicence() throws Exception {
        // Mode 2 is the hotspot install.
        CameraDiscoveryActivity install = mHome.addCamera(2);
        // The user joins the camera's hotspot, goes on, and the phone comes back to the home Wi-Fi.
        CameraHome.phoneJoins(mHome.hotspot);
        idleUntil("the hotspot joined", () -> install.findViewById(R.id.wifi_access_point_continue).isShown());
        install.findViewById(R.id.wifi_access_point_continue).performClick();
        // The install then waits for the phone to return to the home Wi-Fi, which phoneJoins
        // provides next.
        idleUntil("the camera set up", () -> install.isWaitingForConnectionToTargetWifi);
        CameraHome.phoneJoins(mHome.wifi);
        mHome.stopsAtTheLicence(install);
    }
}
