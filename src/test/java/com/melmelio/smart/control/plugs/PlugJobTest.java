/*
 * Exercises a Wi-Fi plug provisioned on a simulated gateway, through GatewareHome's JobTest base,
 * which supplies home() and mManager. Each test creates a new device id, provisions the plug with
 * initial resource values, opens a screen from the home and acts on it. It then either reads the
 * gateway's copy of a plug resource through GatewareHome.resource to check what was written, or
 * pushes a device report to check what the screen shows. The helpers calendar and saveSlot walk
 * from the schedule page into the program and its slot editor, and slot reads one entry of the
 * schedules table. Each UI action is followed by idle() before its effects are read.
 */
package com.melmelio.smart.control.plugs;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melmelio.core.model.devices.AirWifiPlugFR;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceSettingsActivity;
import com.melmelio.smart.control.GatewareHome;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.lights.CalendarDialogFragment;
import com.melmelio.smart.control.lights.SchedulePlugFragment;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J6: a Wi-Fi plug on the gateway, from the gateware scan to its control, schedule, history and
 * settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugJobTest extends GatewareHome.JobTest {

    @Test
    public void plugScannedOnTheGatewayIsSwitchedAndMeteredOnItsControlScreen() throws Exception {
        // A new actuator id for each test, so provisioned resources do not clash.
        String id = GatewareHome.newDeviceId("L4HActuator");
        // drawing 100 W (in tenths of a watt)
        GatewareHome.provision(id, AirWifiPlugFR.MODEL_NAME, "Lamp plug", "Hall",
                new JSONObject().put("energy", new JSONObject().put("power", 1000)));
        // Sets 0.2 as the default kWh cost the consumption page uses for its yearly estimate.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE).edit()
                .putFloat(ConsumptionCurrentFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST, 0.2f).commit();

        DeviceControlActivity activity = GatewareHome.openControl(home(), "Lamp plug");
        ConsumptionCurrentFragment power = GatewareHome.page(activity, ConsumptionCurrentFragment.class);
        ImageButton button = power.getView().findViewById(R.id.power_state);
        // Level 0 is the off image. A power of 1000 tenths of a watt is 100 W, or 0.1 kW; 0.1 × 24
        // × 365 = 876 kWh, and 876 × 0.2 = 175.2, the figure the annual value starts with.
        assertEquals(0, button.getDrawable().getLevel());
        // 0.1 kW all day long for a year at 0.2 a kWh
        assertTrue(((TextView) power.getView().findViewById(R.id.annual_consumption_value)).getText().toString().startsWith("175.2 "));

        assertTrue(button.performClick());
        idle();
        // The click wrote true into the gateway's switch resource for the plug.
        assertEquals(true, GatewareHome.resource(mManager, id, "switch").get("value"));
        assertEquals(1, button.getDrawable().getLevel());

        // switched off on the plug itself
        GatewareHome.deviceReports(id, "switch", new JSONObject().put("value", false));
        // No idle call comes before this check, so the report must reach the button at once.
        assertEquals(0, button.getDrawable().getLevel());
    }

    @Test
    public void ledSettingOfAPlugReachedOverWifiShowsAndChangesThePlugsLed() throws Exception {
        String id = GatewareHome.newDeviceId("L4HActuator");
        // LED on: quiet mode off
        GatewareHome.provision(id, AirWifiPlugFR.MODEL_NAME, "Lamp plug", "Hall",
                new JSONObject().put("quietmode", new JSONObject().put("quietMode", 0)));

        // The LED row is read from the quietmode resource provisioned above.
        DeviceSettingsActivity settings = GatewareHome.open(DeviceSettingsActivity.class, LocalHome.tapDevice(home(), "Lamp plug", true));
        CheckedTextView led = settings.findViewById(R.id.led_state);
        // read from the plug over Wi-Fi, its BLE link being down
        assertTrue(led.isChecked());

        assertTrue(led.performClick());
        idle();
        assertFalse(led.isChecked());
        // Turning the LED off is written as quietMode 1, the opposite of the checked state.
        assertEquals(1, GatewareHome.resource(mManager, id, "quietmode").getInt("quietMode"));
    }

    /** Opens a slot of the plug's program (a new one for -1), switches the given days, enables it and saves. */
    private static void saveSlot(CalendarDialogFragment calendar, int slot, int... days) {
        RecyclerView slots = LocalHome.layout(calendar.getCalendarFragment().getView().findViewById(android.R.id.list));
        // A negative slot adds a new slot through the toolbar's add action; any other value taps
        // the existing row at that index. Both must report that they were handled.
        assertTrue(slot < 0 ? ((Toolbar) calendar.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add, 0) : slots.getChildAt(slot).performClick());
        idle();
        // The slot editor is taken as the calendar fragment's first child fragment.
        SchedulePlugDialogFragment dialog = (SchedulePlugDialogFragment) calendar.getCalendarFragment().getChildFragmentManager().getFragments().get(0);
        CompoundButton enable = dialog.getView().findViewById(R.id.alarm_switch);
        // Clicking always toggles, so the switch is only clicked when off; a slot reopened while
        // enabled stays enabled.
        if (!enable.isChecked()) {
            assertTrue(enable.performClick());
        }
        // Each day id toggles that day, so passing a day that is already set clears it.
        for (int day : days) {
            assertTrue(dialog.getView().findViewById(day).performClick());
        }
        Toolbar toolbar = dialog.getView().findViewById(R.id.toolbar);
        // Saving through the dialog's toolbar is what writes the slot to the gateway, once idle()
        // has run.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0));
        idle();
    }

    /** Opens the plug's program from its schedule page. */
    private static CalendarDialogFragment calendar(DeviceControlActivity activity) {
        SchedulePlugFragment schedule = GatewareHome.page(activity, SchedulePlugFragment.class);
        RecyclerView rows = LocalHome.layout(schedule.getView().findViewById(android.R.id.list));
        // the presence simulation, then the program
        assertTrue(rows.getChildAt(1).performClick());
        idle();
        // The program's calendar page, opened by the row tap.
        return GatewareHome.page(activity, CalendarDialogFragment.class);
    }

    private JSONObject slot(String id, int slot) throws Exception {
        JSONArray table = GatewareHome.resource(mManager, id, "schedules").getJSONArray("schedules");
        // The table must keep exactly 8 entries, so every index names a fixed slot.
        assertEquals(8, table.length());
        return table.getJSONObject(slot);
    }

    @Test
    public void programSlotAddedChangedAndDeletedOnTheScheduleReachesThePlug() throws Exception {
        String id = GatewareHome.newDeviceId("L4HActuator");
        GatewareHome.provision(id, AirWifiPlugFR.MODEL_NAME, "Lamp plug", "Hall");
        CalendarDialogFragment calendar = calendar(GatewareHome.openControl(home(), "Lamp plug"));

        // the third slot, on Mondays and Tuesdays
        saveSlot(calendar, 2, R.id.day_1, R.id.day_2);
        JSONObject added = slot(id, 2);
        assertEquals("switchonoff", added.getString("type"));
        assertTrue(added.getBoolean("enabled"));
        // day_1 and day_2 set characters 1 and 2 of the seven-character string, giving 0110000;
        // character 0 stays 0.
        assertEquals("0110000", added.getJSONObject("d").getString("weekDays"));
        // Slot 1 stays empty: saving row 2 writes table index 2 rather than the first free slot.
        assertEquals("empty", slot(id, 1).getString("type"));

        // Mondays no more
        saveSlot(calendar, 2, R.id.day_1);
        // Saving again with day_1 clears Monday and keeps day_2, giving 0010000.
        assertEquals("0010000", slot(id, 2).getJSONObject("d").getString("weekDays"));

        // deleted from the editing list
        Toolbar toolbar = calendar.getView().findViewById(R.id.toolbar);
        // Edit mode shows a delete button on each row.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0));
        RecyclerView slots = LocalHome.layout(calendar.getCalendarFragment().getView().findViewById(android.R.id.list));
        assertTrue(slots.getChildAt(2).findViewById(R.id.delete).performClick());
        idle();
        // Deleting empties index 2 in place instead of shrinking the table.
        assertEquals("empty", slot(id, 2).getString("type"));

        // the next one, now in the deleted one's row, changed: the rows after it stay
        saveSlot(calendar, 2, R.id.day_3);
        // Row 3 of the adapter still holds the schedule with table index 4, so editing row 2 did
        // not shift the later rows.
        assertEquals(4, ((PlugSchedule) calendar.getCalendarFragment().getAdapter().getItem(3)).index);
    }

    @Test
    public void scheduleDeletedFromTheSchedules2TableOfAPlugLeavesItsOthersInPlace() throws Exception {
        String id = GatewareHome.newDeviceId("L4HActuator");
        // the program in slots 2 and 4 of the plug's schedules2 table (0 and 1: timer and presence)
        GatewareHome.provision(id, AirWifiPlugFR.MODEL_NAME, "Lamp plug", "Hall", new JSONObject().put("schedules", new JSONObject()
                .put("rt", "gw.r.schedules2").put("types", new JSONArray().put("switchtimer").put("switchpresence").put("switchonoff"))
                .put("schedules", new JSONArray().put(new JSONObject("{id:2,t:3,e:1,d:536870912}")).put(new JSONObject("{id:4,t:3,e:1,d:268435456}")))));
        // Two program entries, with ids 2 and 4 and distinct d values, are the only schedules the
        // calendar lists.
        CalendarDialogFragment calendar = calendar(GatewareHome.openControl(home(), "Lamp plug"));

        // the first deleted: the one after it moves down a slot, and the table keeps its 8 slots
        Toolbar toolbar = calendar.getView().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0));
        RecyclerView slots = LocalHome.layout(calendar.getCalendarFragment().getView().findViewById(android.R.id.list));
        assertTrue(slots.getChildAt(0).findViewById(R.id.delete).performClick());
        idle();
        // The entry with d 268435456, first at id 4, is now read at index 3, one slot down.
        assertEquals(268435456, slot(id, 3).getLong("d"));

        // then a new one, on Mondays, in a slot of its own
        saveSlot(calendar, -1, R.id.day_1);
        // Adding a new slot leaves the moved entry at index 3.
        assertEquals(268435456, slot(id, 3).getLong("d"));
        // The new slot takes index 4, with the same t 3 as the provisioned program entries.
        assertEquals(3, slot(id, 4).getInt("t"));
    }

    @Test
    public void historyPageShowsWhatThePlugDrew() throws Exception {
        String id = GatewareHome.newDeviceId("L4HActuator");
        // 100 W for an hour, then 200 W for half an hour
        GatewareHome.provision(id, AirWifiPlugFR.MODEL_NAME, "Lamp plug", "Hall", new JSONObject()
                .put("switch", new JSONObject().put("value", true))
                .put("energy", new JSONObject().put("power", 1000)));
        SmartControlActivity home = home();
        // One simulated hour at 100 W gives 100 Wh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        GatewareHome.deviceReports(id, "energy", new JSONObject().put("power", 2000));
        // Half an hour at 200 W gives another 100 Wh, so the day's total is 200 Wh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));

        DeviceControlActivity activity = GatewareHome.openControl(home, "Lamp plug");
        View history = GatewareHome.page(activity, ConsumptionHistoryFragment.class).getView();
        // and a moment while the screen opens
        String total = ((TextView) history.findViewById(R.id.total_consumption_label)).getText().toString();
        // The actual text is passed as the failure message so a mismatch shows what the page
        // printed.
        assertTrue(total, total.startsWith(activity.getString(R.string.format_consumption_24h, "200")));

        // the same 200 Wh on the week tab
        ((TabLayout) history.findViewById(android.R.id.tabs)).getTabAt(1).select();
        // Selecting the week tab reloads the total, so the looper is idled before reading it.
        idle();
        total = ((TextView) history.findViewById(R.id.total_consumption_label)).getText().toString();
        // All the drawing falls within the last day, so the seven-day total is also 200.
        assertTrue(total, total.startsWith(activity.getString(R.string.format_consumption_7d, "200")));
    }
}
