package com.melmelio.smart.control.plugs;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.AirWifiPlugFR;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceSettingsActivity;
import com.melmelio.smart.control.GatewareHome;
import com.melmelio.smart.control.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J6: a Wi-Fi plug on the gateway, from the gateware scan to its control and settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugJobTest {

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
    public void plugScannedOnTheGatewayIsSwitchedAndMeteredOnItsControlScreen() throws Exception {
        String id = GatewareHome.newDeviceId("L4HActuator");
        Device plug = GatewareHome.provision(mManager, id, AirWifiPlugFR.MODEL_NAME);
        // drawing 100 W (in tenths of a watt)
        GatewareHome.deviceHas(mManager, id, "energy", new JSONObject().put("rt", "oic.r.energy.usage").put("power", 1000));
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE).edit()
                .putFloat(ConsumptionCurrentFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST, 0.2f).commit();

        DeviceControlActivity activity = GatewareHome.openControl(plug);
        ConsumptionCurrentFragment power = GatewareHome.page(activity, ConsumptionCurrentFragment.class);
        ImageButton button = power.getView().findViewById(R.id.power_state);
        assertEquals(0, button.getDrawable().getLevel());
        // 0.1 kW all day long for a year at 0.2 a kWh
        assertTrue(((TextView) power.getView().findViewById(R.id.annual_consumption_value)).getText().toString().startsWith("175.2 "));

        assertTrue(button.performClick());
        idle();
        assertEquals(true, GatewareHome.resource(mManager, id, "switch").get("value"));
        assertEquals(1, button.getDrawable().getLevel());

        // switched off on the plug itself
        GatewareHome.deviceReports(mManager, id, "switch", "{\"value\": false}");
        assertEquals(0, button.getDrawable().getLevel());
    }

    @Test
    public void ledSettingOfAPlugReachedOverWifiShowsAndChangesThePlugsLed() throws Exception {
        String id = GatewareHome.newDeviceId("L4HActuator");
        Device plug = GatewareHome.provision(mManager, id, AirWifiPlugFR.MODEL_NAME);
        // LED on: quiet mode off
        GatewareHome.deviceHas(mManager, id, "quietmode", new JSONObject().put("rt", "gw.r.quietmode").put("quietMode", 0));
        GatewareHome.installInHome(plug, "Lamp plug", "Hall");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingsActivity.class)
                .putExtra("item", new DeviceItem(plug));
        DeviceSettingsActivity settings = GatewareHome.open(DeviceSettingsActivity.class, intent);
        CheckedTextView led = settings.findViewById(R.id.led_state);
        // read from the plug over Wi-Fi, its BLE link being down
        assertTrue(led.isChecked());

        assertTrue(led.performClick());
        idle();
        assertFalse(led.isChecked());
        assertEquals(1, GatewareHome.resource(mManager, id, "quietmode").getInt("quietMode"));
    }
}
