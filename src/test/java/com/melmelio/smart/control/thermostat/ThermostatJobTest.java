/*
 * Checks that changes made on a gateway thermostat's screens reach the device. Each test
 * provisions a thermostat through thermostat(), opens its control activity, acts on one page and
 * reads the changed resource back through the JobTest's manager. The first test goes through the
 * control page, its mode chooser and its temperature step; the second edits the first period of
 * today's week program and checks that another day keeps its own.
 */
package com.melmelio.smart.control.thermostat;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melmelio.core.model.devices.ThermostatPlugFR;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.GatewareHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.plugs.ConsumptionCurrentFragment;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J7: a thermostat plug on the gateway, driven from its control screen and its week schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatJobTest extends GatewareHome.JobTest {

    /**
     * A thermostat heating to 20 degrees in a room at 19.5, in manual mode, its plug's relay on,
     * following each day the same four periods from 6:00.
     */
    private DeviceControlActivity thermostat(String id) throws Exception {
        // Seven identical days of four programs: 360 is 6:00 at 19, 480 is 8:00 at 16, 1080 is
        // 18:00 at 20 and 1320 is 22:00 at 16.5.
        JSONArray week = new JSONArray();
        for (int day = 0; day < 7; day++) {
            week.put(new JSONArray().put(program(360, 19)).put(program(480, 16)).put(program(1080, 20)).put(program(1320, 16.5)));
        }
        // The temperature step of 0.5 is what one press of the up button adds, 20 to 20.5 in the
        // first test.
        GatewareHome.provision(id, ThermostatPlugFR.MODEL_NAME, "Thermostat", "Living room", new JSONObject()
                .put("switch", new JSONObject().put("value", true))
                .put("temperature", new JSONObject().put("temperature", 20).put("range", new JSONArray().put(5).put(35)).put("step", 0.5))
                .put("measured", new JSONObject().put("temperature", 19.5))
                .put("status", new JSONObject().put("status", "heating"))
                .put("config", new JSONObject().put("config", "heat"))
                .put("mode", new JSONObject().put("mode", "manual"))
                .put("weekprogram", new JSONObject().put("days", week)));
        return GatewareHome.openControl(home(), "Thermostat");
    }

    /**
     * h is the start in minutes after midnight and v the target temperature.
     */
    private static JSONObject program(int minutes, double temperature) throws Exception {
        return new JSONObject().put("h", minutes).put("v", temperature);
    }

    @Test
    public void desiredTemperatureAndModeChangedOnTheScreenReachTheThermostat() throws Exception {
        String id = GatewareHome.newDeviceId("Tuya");
        DeviceControlActivity activity = thermostat(id);
        ConsumptionCurrentFragment page = GatewareHome.page(activity, ConsumptionCurrentFragment.class);
        View panel = page.getView();
        TextView desired = panel.findViewById(R.id.temperature_desired_value);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tuya_state_layout).getVisibility());
        // Temperatures show with one decimal and the degree Celsius sign (U+2103), so 20 becomes
        // "20.0 ℃".
        assertEquals("20.0 \u2103", desired.getText().toString());
        assertEquals("19.5 \u2103", ((TextView) panel.findViewById(R.id.temperature_measured_value)).getText().toString());
        assertEquals(activity.getString(R.string.thermostat_heating),
                ((TextView) panel.findViewById(R.id.thermostat_status)).getText().toString());

        // the mode chooser: auto, the week program
        assertTrue(panel.findViewById(R.id.thermo_mode).performClick());
        idle();
        // The chooser opens as the page's first child fragment; the click picks item 1 of its
        // list, which the device then reports as auto.
        ListView modes = ((DialogFragment) page.getChildFragmentManager().getFragments().get(0)).getView().findViewById(R.id.items_list);
        assertTrue(modes.getAdapter().getView(1, null, modes).performClick());
        // 300 ms of looper time for the mode to reach the device and for the mode progress bar to
        // be hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("auto", GatewareHome.resource(mManager, id, "mode").getString("mode"));
        assertEquals(View.GONE, panel.findViewById(R.id.progress_bar_mode).getVisibility());

        assertTrue(panel.findViewById(R.id.temperature_up).performClick());
        idle();
        assertEquals("20.5 \u2103", desired.getText().toString());
        assertEquals(20.5, GatewareHome.resource(mManager, id, "temperature").getDouble("temperature"), 0);
    }

    @Test
    public void periodOfTheWeekProgramChangedOnTheScheduleReachesTheThermostat() throws Exception {
        String id = GatewareHome.newDeviceId("Tuya");
        DeviceControlActivity activity = thermostat(id);
        ScheduleThermostatFragment schedule = GatewareHome.page(activity, ScheduleThermostatFragment.class);
        // period_1 is the first program, 19 at 6:00.
        View first = schedule.getView().findViewById(R.id.period_1);
        assertEquals("19.0 \u2103", ((TextView) first.findViewById(R.id.period_temp_value)).getText().toString());

        assertTrue(first.performClick());
        idle();
        // Tapping the period opens its editor as the schedule's first child fragment.
        ScheduleThermoPeriodDetailsFragment period = (ScheduleThermoPeriodDetailsFragment) schedule.getChildFragmentManager().getFragments().get(0);
        SeekBar seek = period.getView().findViewById(R.id.temp_seek);
        // Sliding to the end picks the highest offered temperature, and the text then shown is
        // kept to compare with what the device receives.
        seek.setProgress(seek.getMax());
        String chosen = ((TextView) period.getView().findViewById(R.id.temp_value)).getText().toString();
        Toolbar toolbar = period.getView().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0));
        idle();

        // today's first period, as the device keeps it
        int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        JSONArray days = GatewareHome.resource(mManager, id, "weekprogram").getJSONArray("days");
        // Calendar counts Sunday as 1 and Monday as 2, while the days array starts on Monday:
        // Monday maps to 0, Saturday (7) to 5 and Sunday to 6.
        JSONObject changed = days.getJSONArray(weekDay == Calendar.SUNDAY ? 6 : weekDay - 2).getJSONObject(0);
        assertEquals(chosen, changed.getDouble("v") + " \u2103");
        assertNotEquals(19, changed.getDouble("v"), 0);
        // Another day, index 1 when today is Monday and index 0 otherwise, still starts at 19, so
        // the save changed only today's program.
        assertEquals(19, days.getJSONArray(weekDay == Calendar.MONDAY ? 1 : 0).getJSONObject(0).getDouble("v"), 0);
    }
}
