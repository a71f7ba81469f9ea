/*
 * Runs a shutter calibration end to end in the gateway home that GatewareHome.JobTest sets up. The
 * test provisions an uncalibrated shutter, opens its control screen, and opens the calibration
 * screen from the intent that screen asked for. It times each travel by advancing the main
 * looper's clock between two clicks of the same start button, and after each step it reads the
 * device's calibration resource back to follow its state from 0 through -1, -2 and 1 back to 0. It
 * then moves the calibrated shutter and checks its open level against the measured times, and a
 * second test pauses the screen during a travel.
 */
package com.melmelio.smart.control.switches;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.model.devices.ActuatorRollingShutter;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.GatewareHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.plugs.ConsumptionCurrentFragment;
import com.melmelio.smart.control.plugs.DetailsDioDeviceFragment;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J8: a roller shutter on the gateway: its calibration from the calibration prompt, then its
 * movements, which take the time the calibration measured.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutterJobTest extends GatewareHome.JobTest {

    /**
     * Advances the main looper's virtual clock by millis and runs the tasks that fall due on the
     * way; the assertions below show the durations the screen and the gateway measure follow this
     * clock, so 12300 here reads back as 12.3 s.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The user lets the shutter travel for that time, then stops it. */
    private static void travel(CalibrationProcessFragment process, long millis) {
        // The same button starts and stops a travel, so the two clicks bracket the timed span, and
        // idle() then runs what the stop click posted.
        assertTrue(process.mButtonStart.performClick());
        idleFor(millis);
        assertTrue(process.mButtonStart.performClick());
        idle();
    }

    /**
     * One resource of the device as held by the JobTest's manager mManager; the tests read it
     * after each step to see what reached the device.
     */
    private JSONObject shutter(String id, String resource) {
        return GatewareHome.resource(mManager, id, resource);
    }

    /** A shutter, open and never calibrated, installed in the home; returns its id. */
    private static String uncalibratedShutter() throws Exception {
        // The shutter starts fully open at level 100 with calibration state 0 and reset true, the
        // state in which the first test finds the not-calibrated notice shown.
        String id = GatewareHome.newDeviceId("L4HActuator");
        GatewareHome.provision(id, ActuatorRollingShutter.MODEL_NAME, "Shutter", "Living room", new JSONObject()
                .put("openlevel", new JSONObject().put("openLevel", 100))
                .put("calibration", new JSONObject().put("state", 0).put("reset", true)));
        return id;
    }

    /** The pop-up that tells the down travel's time, checked for that time. */
    private static AlertDialog downDone(ShutterCalibrationActivity calibration, String seconds) {
        // Takes the newest dialog, so it must be called right after the down travel ends; the
        // expected title is the formatted string with the seconds text, e.g. "12.3" for a 12300 ms
        // travel.
        AlertDialog down = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(calibration.getString(R.string.calibration_direction_down_done_popup_title, seconds),
                ((TextView) down.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return down;
    }

    @Test
    public void calibrationTimesTheTravelsAndTheShutterThenMovesAtThatPace() throws Exception {
        String id = uncalibratedShutter();

        DeviceControlActivity activity = GatewareHome.openControl(home(), "Shutter");
        View presets = GatewareHome.page(activity, DetailsDioDeviceFragment.class).getView();
        assertEquals(View.VISIBLE, presets.findViewById(R.id.no_calibrated).getVisibility());
        assertTrue(presets.findViewById(R.id.do_calibration).performClick());
        // The details page starts the calibration screen for a result, and Robolectric only
        // records that intent, so the test opens the screen from it.
        Intent calibrate = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShutterCalibrationActivity calibration = GatewareHome.open(ShutterCalibrationActivity.class, calibrate);

        // Start moves the device's calibration state to -1 and next moves it to -2, each read
        // after idle() has delivered the request.
        assertTrue(calibration.findViewById(R.id.calibration_start).performClick());
        idle();
        assertEquals(-1, shutter(id, "calibration").getInt("state"));
        assertTrue(calibration.findViewById(R.id.next_btn).performClick());
        idle();
        assertEquals(-2, shutter(id, "calibration").getInt("state"));
        CalibrationProcessFragment process = (CalibrationProcessFragment) calibration.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // down to the bottom in 12.3 s: the shutter times it and goes on with the up travel
        travel(process, 12300);
        // State 1 means the down travel is recorded; downTime is in ms and is checked to a tenth
        // of a second: 12300 / 100 = 123, and any value from 12300 to 12399 passes.
        assertEquals(1, shutter(id, "calibration").getInt("state"));
        assertEquals(123, shutter(id, "calibration").getInt("downTime") / 100);
        AlertDialog down = downDone(calibration, "12.3");
        down.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The up travel takes 14000 ms: afterwards the state is back to 0, upTime reads 140
        // tenths, reset is cleared and the shutter is fully open again at level 100.
        travel(process, 14000);
        JSONObject calibrated = shutter(id, "calibration");
        assertEquals(0, calibrated.getInt("state"));
        assertEquals(140, calibrated.getInt("upTime") / 100);
        assertFalse(calibrated.getBoolean("reset"));
        assertEquals(100, shutter(id, "openlevel").getInt("openLevel"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the last pop-up closes the calibration screen.
        assertTrue(calibration.isFinishing());

        // half way down takes about half the down travel
        assertTrue(presets.findViewById(R.id.shutter_open_50).performClick());
        // At 12.3 s for 100 levels, going from 100 to 50 takes about 6.15 s: after 3 s the level
        // is near 76 and the shutter is still moving down; after 4 s more, 7 s in all, it has
        // stopped at 50.
        idleFor(3000);
        int level = shutter(id, "openlevel").getInt("openLevel");
        assertTrue(level + "", level > 50 && level < 100);
        assertEquals("down", shutter(id, "movement").getString("movement"));
        idleFor(4000);
        assertEquals(50, shutter(id, "openlevel").getInt("openLevel"));
        assertEquals("stop", shutter(id, "movement").getString("movement"));

        // down from the control page, then stop: it stays where it stopped
        View control = GatewareHome.page(activity, ConsumptionCurrentFragment.class).getView();
        assertTrue(control.findViewById(R.id.down_button).performClick());
        // From 50, two seconds down covers about 2 / 12.3 × 100 ≈ 16 levels, so the level stops
        // near 34, inside the 25 to 50 window.
        idleFor(2000);
        assertTrue(control.findViewById(R.id.stop_button).performClick());
        idle();
        int stopped = shutter(id, "openlevel").getInt("openLevel");
        assertTrue(stopped + "", stopped > 25 && stopped < 50);
        // Five more seconds must leave the level unchanged, so nothing keeps moving the shutter
        // after the stop.
        idleFor(5000);
        assertEquals(stopped, shutter(id, "openlevel").getInt("openLevel"));
    }

    @Test
    public void calibrationResultsShowAfterTheScreenWasPausedDuringTheTravel() throws Exception {
        uncalibratedShutter();
        DeviceControlActivity activity = GatewareHome.openControl(home(), "Shutter");
        assertTrue(GatewareHome.page(activity, DetailsDioDeviceFragment.class).getView().findViewById(R.id.do_calibration).performClick());
        // Built through an ActivityController, unlike the first test, so the screen can be paused
        // and resumed while a travel runs.
        ActivityController<ShutterCalibrationActivity> screen = Robolectric.buildActivity(ShutterCalibrationActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        ShutterCalibrationActivity calibration = screen.get();
        idle();
        assertTrue(calibration.findViewById(R.id.calibration_start).performClick());
        idle();
        assertTrue(calibration.findViewById(R.id.next_btn).performClick());
        idle();
        CalibrationProcessFragment process = (CalibrationProcessFragment) calibration.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        assertTrue(process.mButtonStart.performClick());
        idleFor(6000);
        screen.pause().resume();
        // 6000 ms before the pause and 6300 ms after it add up to 12300 ms; the pause and resume
        // take no clock time here, so the pop-up must still read 12.3.
        idleFor(6300);
        assertTrue(process.mButtonStart.performClick());
        idle();
        downDone(calibration, "12.3");
    }
}
