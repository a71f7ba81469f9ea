/*
 * Checks the gateway's rules as the app manages them. In the first test a motion sensor is
 * provisioned and the cloud holds one rule it triggers. The settings screen's manage_rules entry
 * opens the rules list, which shows that rule as active, and flipping its switch leaves the cloud
 * copy inactive. The second test checks that a door sensor that triggers no rule gets an empty
 * rules section in its device settings, with no loading icon and no toast.
 */
package com.melmelio.smart.control;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.devices.SensorDoor;
import com.melmelio.core.model.devices.SensorMotion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J15: the rules the cloud behind the gateway runs, managed from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesJobTest extends GatewareHome.JobTest {

    /**
     * Builds a rule in the JSON shape the cloud stores, triggered by the given device; its English
     * name is the text the list row shows, and the delay params are fixed for every rule.
     */
    private static JSONObject rule(String id, String group, String trigger, boolean active) throws Exception {
        return new JSONObject().put("id", id).put("group", group).put("deviceIdTrigger", trigger)
                .put("name", new JSONObject().put("en", "Light on motion")).put("isActive", active)
                .put("editCapabilities", new JSONArray().put("gExecDelay"))
                .put("params", new JSONObject().put("execDelayMn", 5).put("isExecDelayCancelable", false));
    }

    @Test
    public void ruleListedFromTheSettingsIsSwitchedOffInTheCloud() throws Exception {
        // A fresh device id per test, so devices left by another run do not match.
        String id = GatewareHome.newDeviceId("L4HSensor");
        GatewareHome.provision(id, SensorMotion.MODEL_NAME, "Hall motion", "Hall", new JSONObject()
                .put("sensor", new JSONObject().put("value", false)));
        home();
        // Stored under rules/r1 after home() has run, with the mManager the test class holds; the
        // assertion at the end reads the same key back.
        GatewareHome.cloudHas(mManager, "rules/r1", rule("r1", "motion-light", id, true));

        SettingsActivity settings = GatewareHome.open(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        Preference rules = fragment.findPreference("manage_rules");
        // The preference's click listener is called directly, and the activity it starts is
        // checked next.
        rules.getOnPreferenceClickListener().onPreferenceClick(rules);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), intent.getComponent().getClassName());

        RulesActivity activity = GatewareHome.open(RulesActivity.class, intent);
        RecyclerView list = activity.findViewById(R.id.items_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // A RecyclerView makes no child views until it is measured and laid out; without these two
        // calls getChildAt(0) is null. A 720 by 1280 area is enough for the single row.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View row = list.getChildAt(0);
        assertEquals("Light on motion", ((TextView) row.findViewById(R.id.rule_description_text_view)).getText().toString());
        SwitchCompat active = row.findViewById(R.id.rule_switch);
        assertTrue(active.isChecked());

        // performClick returns true when the switch handled the click, which turns it from checked
        // to unchecked; idle() then lets the change reach the cloud before isActive is read back.
        assertTrue(active.performClick());
        idle();
        assertFalse(GatewareHome.cloud(mManager, "rules/r1").getBoolean("isActive"));
    }

    @Test
    public void settingsOfASensorThatTriggersNoRuleShowAnEmptyRuleList() throws Exception {
        String id = GatewareHome.newDeviceId("L4HSensor");
        GatewareHome.provision(id, SensorDoor.MODEL_NAME, "Front door", "Hall", new JSONObject()
                .put("door", new JSONObject().put("openState", "Closed")));

        SmartControlActivity home = home();
        ListView sensors = GatewareHome.sensors(home);
        int row = GatewareHome.sensorRow(sensors);
        // A long click on a sensor row opens its device settings; the row position is passed as
        // both position and id.
        sensors.getOnItemLongClickListener().onItemLongClick(sensors, sensors.getAdapter().getView(row, null, sensors), row, row);
        DeviceSettingsActivity settings = GatewareHome.open(DeviceSettingsActivity.class, shadowOf(home).getNextStartedActivity());
        View rules = settings.findViewById(R.id.rules_layout);
        // No rule names this sensor as its trigger, so the empty view shows once loading has
        // finished; the null toast shows that the empty result was not reported as an error.
        assertEquals(View.VISIBLE, rules.findViewById(R.id.empty_list_layout).getVisibility());
        assertEquals(View.GONE, rules.findViewById(R.id.loading_icon).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }
}
