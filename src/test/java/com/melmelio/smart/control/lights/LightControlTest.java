/*
 * Builds a mesh home in setUp, in a fixed order: room, then the bridge plug, then one lamp node.
 * The tests drive the app's light screens and check each write against the public fields of the
 * simulated MeshRadio.Node. Each test opens the home screen through MeshHome, reaches the lamp's
 * control screen through LightScreen, selects a tab and then acts on that page's fragment. The tap
 * helper sends a touch down and up at one point and drains the main looper, so the resulting mesh
 * writes have landed before the assertions. Later steps also open DeviceControlActivity from
 * notification-style intents and check that it stays open.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.impl.MeshHome;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.MiscJobs;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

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

import java.util.concurrent.atomic.AtomicInteger;

/**
 * J4: a mesh light of the home, joined by the app through the bridge plug's mesh chip, opened
 * from the device list and driven from its pages down to the node.
 */
@RunWith(RobolectricTestRunner.class)
public class LightControlTest {

    /**
     * Mesh address of the lamp. It keys the node in the fake radio, the home screen lookup and the
     * online switch.
     */
    private static final String ADDRESS = "A4:C1:38:00:00:11";

    /**
     * The simulated node whose fields show what the app last wrote to the lamp. A new one is
     * created in each setUp.
     */
    private MeshRadio.Node node;

    @Before
    public void setUp() {
        MeshHome.setUp();
        // The room must exist before the plug and the lamp are placed in it by name.
        LocalHome.room("Living room", 1);
        MeshHome.bridgePlug("Living room");
        node = MeshHome.device("ESMLm-c9", "Desk lamp", "Living room", ADDRESS, 1);
    }

    @After
    public void tearDown() {
        // The audio source set by the disco test lives in the shadow class, so it is cleared here
        // to keep it out of later tests.
        ShadowAudioRecord.clearSource();
        MeshHome.tearDown();
    }

    private static void tap(ColorTemperaturePicker picker, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one point and are 50 ms apart, so the picker receives a single tap
        // with no movement.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap posted to the main thread, including the write to the node, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void paletteShowsTheLightAndWritesPowerBrightnessTemperatureAndColourToIt() throws InterruptedException {
        // The node starts at a raw white brightness of 64, which the palette is expected to show
        // as slider progress 50.
        node.whiteBrightness = 64;
        ActivityController<SmartControlActivity> home = MeshHome.home(ADDRESS);
        // Switched on from its row in the device list.
        RecyclerView devices = LocalHome.layout((RecyclerView) home.get().findViewById(R.id.list_devices));
        // Child 1 of the laid-out list is the lamp's row. Full alpha is expected before its power
        // card is tapped.
        assertEquals(1f, devices.getChildAt(1).getAlpha(), 0.01f);
        devices.getChildAt(1).findViewById(R.id.power_state_card).performClick();
        LocalHome.idle();
        // The power card's click reaches the node as power 1.
        assertEquals(1, node.power);

        // LightScreen.open pauses and stops the home screen, then idles two seconds so the pages
        // learn of the connected lamp.
        DeviceControlActivity activity = LightScreen.open(home, "Desk lamp").get();
        assertEquals("Desk lamp", String.valueOf(activity.getSupportActionBar().getTitle()));
        // One tab per page the light offers, the palette among them.
        TabLayout tabs = activity.findViewById(R.id.pager_tab);
        // This lamp's model offers six pages, so the count changes if its page set changes.
        assertEquals(6, tabs.getTabCount());
        LightScreen.tab(activity, R.string.palette);
        PaletteFragment palette = LightScreen.page(activity, PaletteFragment.class);
        assertNotNull(palette);
        SeekBar brightness = palette.getView().findViewById(R.id.brightness_seekbar);
        ColorTemperaturePicker picker = palette.getView().findViewById(R.id.color_temperature);
        // The light's own state, read on connection: white at half brightness.
        assertEquals(50, brightness.getProgress());
        assertEquals(50, picker.getTemperature());

        // The user lets go of the brightness slider at 30 %,
        brightness.setProgress(30);
        // onStopTrackingTouch is called by hand because setProgress from code does not end a
        // touch. Progress 30 is expected to reach the node as raw brightness 39.
        palette.onStopTrackingTouch(brightness);
        ShadowLooper.idleMainLooper();
        assertEquals(39, node.whiteBrightness);
        // taps the warm end of the temperature band
        tap(picker, picker.getWidth() - picker.getPaddingRight() - 1, picker.getHeight() - picker.getPaddingBottom() - 2);
        assertEquals(0, picker.getTemperature());
        assertEquals(0, node.whiteTemperature);

        // and a colour in the upper band of the picker.
        tap(picker, picker.getWidth() / 3f, picker.getPaddingTop() + 2);
        // A point a third of the way across and two pixels under the top padding lies in the
        // colour band. The colour must be neither 0 nor white; lightMode 1 and matching RGB on the
        // node then show a colour write.
        int color = picker.getColor();
        assertTrue(color != 0 && color != Color.WHITE);
        assertEquals(1, node.lightMode);
        assertEquals(Color.red(color), node.red);
        assertEquals(Color.green(color), node.green);
        assertEquals(Color.blue(color), node.blue);
        // Switching to colour carries the slider over as the colour brightness.
        assertEquals(37, node.colorBrightness);
        // The screen must still be open here, so that its later finishing can only come from the
        // offline report.
        assertFalse(activity.isFinishing());

        // The light is switched off at the wall: the mesh reports it gone and the screen closes.
        MeshRadio.getInstance().setOnline(ADDRESS, false);
        // The offline change is delivered on the main looper, which must be drained before
        // checking that the screen is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aColourSavedAsFavouriteIsPutBackFromTheFavouritesPage() throws InterruptedException {
        DeviceControlActivity activity = LightScreen.open(MeshHome.home(ADDRESS), "Desk lamp").get();
        LightScreen.tab(activity, R.string.palette);
        PaletteFragment palette = LightScreen.page(activity, PaletteFragment.class);
        ColorTemperaturePicker picker = palette.getView().findViewById(R.id.color_temperature);
        tap(picker, picker.getWidth() / 3f, picker.getPaddingTop() + 2);
        int favourite = picker.getColor();
        // Saving opens a naming dialog. Accepting it keeps the offered name, which the favourites
        // list later shows as the favorite string.
        palette.getView().findViewById(R.id.add_to_favorites).performClick();
        // Saved under the name offered.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Another colour, then the favourite.
        tap(picker, picker.getWidth() * 2 / 3f, picker.getPaddingTop() + 2);
        // Checks that the second tap really changed the node, so that restoring the favourite
        // afterwards is a visible change.
        assertFalse(Color.red(favourite) == node.red && Color.green(favourite) == node.green);

        LightScreen.tab(activity, R.string.favorites);
        FavoritesFragment favourites = LightScreen.page(activity, FavoritesFragment.class);
        // LocalHome.layout forces a layout so the children exist. Child 1 is the saved favourite
        // in this list.
        RecyclerView list = LocalHome.layout((RecyclerView) favourites.getView().findViewById(android.R.id.list));
        assertEquals(activity.getString(R.string.favorite), LocalHome.texts(list.getChildAt(1)).get(0));
        // Clicking the favourite's row writes its stored colour back to the node.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.red(favourite), node.red);
        assertEquals(Color.green(favourite), node.green);
        assertEquals(Color.blue(favourite), node.blue);

        // A notification for a camera not found yet opens a screen that waits through the lamp's
        // mesh news.
        DeviceControlActivity waiting = Robolectric.buildActivity(DeviceControlActivity.class, new Intent(LocalHome.app(), DeviceControlActivity.class)
                .putExtra("device_uuid", "SNNOTYET001").putExtra("camera_clicked_notif_timestamp", "20240504101530")).setup().get();
        // Broadcasting the lamp, whose uuid differs from the awaited serial, must leave the
        // waiting screen open.
        DeviceManager.getInstance().broadcastDevice(MeshHome.device(ADDRESS));
        ShadowLooper.idleMainLooper();
        assertFalse(waiting.isFinishing());
    }

    @Test
    public void anAtmosphereGivesTheLightTheToneOfItsPicture() throws InterruptedException {
        DeviceControlActivity activity = LightScreen.open(MeshHome.home(ADDRESS), "Desk lamp").get();
        LightScreen.tab(activity, R.string.atmospheres);
        AtmospheresFragment atmospheres = LightScreen.page(activity, AtmospheresFragment.class);
        GridView grid = atmospheres.getView().findViewById(android.R.id.list);
        // Position 0 of the grid is the atmosphere whose drawable is sampled below.
        grid.performItemClick(null, 0, 0);
        // The write arrives asynchronously, so the test loops until the node is in colour mode.
        MiscJobs.idleUntil("the atmosphere's colour", () -> node.lightMode == 1);

        // The picture's tone at full brightness.
        float[] hsv = new float[3];
        // Samples pixel (8, 8) of the first atmosphere picture. Setting its HSV value to 1 keeps
        // the hue and saturation at full brightness, and that is the colour the node must hold.
        Color.colorToHSV(BitmapFactory.decodeResource(activity.getResources(), R.drawable.atmosphere_1).getPixel(8, 8), hsv);
        hsv[2] = 1f;
        int tone = Color.HSVToColor(hsv);
        assertEquals(Color.red(tone), node.red);
        assertEquals(Color.green(tone), node.green);
        assertEquals(Color.blue(tone), node.blue);

        // The lamp's group is shown when a notification arrives; a member that came in range since
        // is of a model the app has no controller for.
        GroupItem group = new GroupItem("g-evening", "Evening", null, 1, 0);
        Device ceiling = new Device("u-ceiling", "Ceiling", "Unknown-model");
        group.deviceItems.add(new DeviceItem(MeshHome.device(ADDRESS)));
        group.deviceItems.add(new DeviceItem(ceiling));
        ActivityController<DeviceControlActivity> shown = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent(LocalHome.app(), DeviceControlActivity.class).putExtra("item", group)).setup();
        // The ceiling gains an address and a scan link only after the screen is set up, and
        // newIntent then delivers a notification timestamp. The screen must stay open despite a
        // member with no controller.
        ceiling.hardwareAddress = "A4:C1:38:00:00:99";
        ceiling.setLinkedByScan(true);
        shown.newIntent(new Intent(LocalHome.app(), DeviceControlActivity.class).putExtra("camera_clicked_notif_timestamp", "20240504101530"));
        assertFalse(shown.get().isFinishing());
    }

    /**
     * Disco: the loudest sound heard so far is the end of the colour wheel, red.
     */
    @Test
    public void discoModeColoursTheLightWithTheMicrophoneUntilStopped() throws InterruptedException {
        // Three tenths of a second of a loud square wave, then nothing.
        AtomicInteger reads = new AtomicInteger();
        // Each read sleeps 5 ms. The first three reads fill the whole buffer and report a full
        // read; every later read returns 0 samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                SystemClock.sleep(5);
                if (reads.getAndIncrement() >= 3) {
                    return 0;
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    // Alternates every 50 samples between +16384 and -16384, half of the 16-bit
                    // range: for example, samples 0 to 49 are high and 50 to 99 are low.
                    audioData[offsetInShorts + i] = (short) ((i / 50) % 2 == 0 ? 16384 : -16384);
                }
                return sizeInShorts;
            }
        });
        // The microphone permission is granted before the screen opens, so the disco button can
        // start recording.
        shadowOf(LocalHome.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DeviceControlActivity activity = LightScreen.open(MeshHome.home(ADDRESS), "Desk lamp").get();
        LightScreen.tab(activity, R.string.disco);
        DiscoFragment disco = LightScreen.page(activity, DiscoFragment.class);
        disco.getView().findViewById(R.id.enable_microphone_button).performClick();
        // Waits for both the disco flag and colour mode. The loudest level is expected to give
        // pure red: 255, 0, 0.
        MiscJobs.idleUntil("disco mode", () -> node.disco && node.lightMode == 1);
        assertEquals(255, node.red);
        assertEquals(0, node.green);
        assertEquals(0, node.blue);

        // A second click on the same button stops disco, which shows on the node as a cleared
        // flag.
        disco.getView().findViewById(R.id.enable_microphone_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(node.disco);
    }
}
