package com.melmelio.smart.control.switches;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.ActuatorRollingShutter;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.GatewareHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.plugs.DetailsDioDeviceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J8: a roller shutter on the gateway: its presets, then its calibration.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutterJobTest {

    private GatewareManager mManager;

    @Before
    public void setUp() throws Exception {
        GatewareHome.signIn();
        mManager = GatewareHome.startGatewareScan();
    }

    @After
    public void tearDown() throws Exception {
        GatewareHome.leave();
    }

    @Test
    public void presetMovesTheShutterAndCalibrationStartsFromTheCalibrationPrompt() throws Exception {
        String id = GatewareHome.newDeviceId("L4HShutter");
        Device shutter = GatewareHome.provision(mManager, id, ActuatorRollingShutter.MODEL_NAME);

        DeviceControlActivity activity = GatewareHome.openControl(shutter);
        View presets = GatewareHome.page(activity, DetailsDioDeviceFragment.class).getView();
        // never calibrated: the prompt is shown
        assertEquals(View.VISIBLE, presets.findViewById(R.id.no_calibrated).getVisibility());

        assertTrue(presets.findViewById(R.id.shutter_open_50).performClick());
        idle();
        assertEquals(50, GatewareHome.resource(mManager, id, "openlevel").getInt("openLevel"));

        assertTrue(presets.findViewById(R.id.do_calibration).performClick());
        Intent calibrate = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShutterCalibrationActivity.class.getName(), calibrate.getComponent().getClassName());
        ShutterCalibrationActivity calibration = GatewareHome.open(ShutterCalibrationActivity.class, calibrate);

        assertTrue(calibration.findViewById(R.id.calibration_start).performClick());
        idle();
        assertEquals(true, GatewareHome.resource(mManager, id, "calibration").get("reset"));
        assertTrue(calibration.findViewById(R.id.next_btn).performClick());
        idle();
        assertEquals(-2, GatewareHome.resource(mManager, id, "calibration").getInt("state"));
        assertTrue(calibration.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CalibrationProcessFragment);
    }
}
