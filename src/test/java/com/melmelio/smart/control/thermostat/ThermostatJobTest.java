package com.melmelio.smart.control.thermostat;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.ThermostatPlugFR;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.GatewareHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.plugs.ConsumptionCurrentFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J7: a thermostat plug on the gateway, driven from its control screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatJobTest {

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
    public void desiredTemperatureRaisedOnTheScreenReachesTheThermostat() throws Exception {
        String id = GatewareHome.newDeviceId("L4HThermostat");
        Device thermostat = GatewareHome.provision(mManager, id, ThermostatPlugFR.MODEL_NAME);
        // the plug's relay, on
        GatewareHome.deviceHas(mManager, id, "switch", new JSONObject().put("rt", "oic.r.switch.binary").put("value", true));

        DeviceControlActivity activity = GatewareHome.openControl(thermostat);
        View panel = GatewareHome.page(activity, ConsumptionCurrentFragment.class).getView();
        TextView desired = panel.findViewById(R.id.temperature_desired_value);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tuya_state_layout).getVisibility());
        assertEquals("20.0 \u2103", desired.getText().toString());
        assertEquals("19.5 \u2103", ((TextView) panel.findViewById(R.id.temperature_measured_value)).getText().toString());
        assertEquals(activity.getString(R.string.thermostat_heating),
                ((TextView) panel.findViewById(R.id.thermostat_status)).getText().toString());

        assertTrue(panel.findViewById(R.id.temperature_up).performClick());
        idle();

        assertEquals("20.5 \u2103", desired.getText().toString());
        assertEquals(20.5, GatewareHome.resource(mManager, id, "temperature").getDouble("temperature"), 0);
    }
}
