package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.smart.control.gateware.GatewareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The application settings, opened from the drawer: the mesh choices that decide whether the app
 * drives the mesh, and the list of the home's bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends LocalHome.JobTest {

    private ActivityController<SettingsActivity> openFromDrawer() {
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class, LocalHome.signIn()).setup().get();
        home.findViewById(R.id.drawer_settings).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup();
    }

    private static SettingsFragment fragmentOf(ActivityController<SettingsActivity> settings) {
        return (SettingsFragment) settings.get().getFragmentManager().findFragmentById(R.id.container);
    }

    /** As a tap on a check box does: the change listener decides, then the value is stored. */
    private static void tap(CheckBoxPreference box) {
        boolean value = !box.isChecked();
        if (box.getOnPreferenceChangeListener() == null
                || box.getOnPreferenceChangeListener().onPreferenceChange(box, value)) {
            box.setChecked(value);
        }
    }

    @Test
    public void forcedMeshFromTheSettingsDrivesTheMesh() {
        ActivityController<SettingsActivity> settings = openFromDrawer();
        SettingsFragment fragment = fragmentOf(settings);
        CheckBoxPreference auto = (CheckBoxPreference) fragment.autoMeshPref;
        CheckBoxPreference force = (CheckBoxPreference) fragment.forceMeshPref;
        // Automatic mesh is the default, and then the mesh cannot be forced.
        assertTrue(auto.isChecked());
        assertFalse(force.isEnabled());

        tap(auto);
        assertTrue(force.isEnabled());
        assertTrue(force.isSelectable());
        tap(force);
        settings.pause().stop().destroy();
        // Fewer than 4 mesh devices, but the user forced it.
        assertTrue(DeviceManager.getInstance().isMeshEnabled());

        settings = openFromDrawer();
        fragment = fragmentOf(settings);
        // The stored choice holds when the screen comes back.
        assertFalse(((CheckBoxPreference) fragment.autoMeshPref).isChecked());
        assertTrue(fragment.forceMeshPref.isEnabled());
        tap((CheckBoxPreference) fragment.autoMeshPref);
        assertFalse(fragment.forceMeshPref.isEnabled());
        assertFalse(fragment.forceMeshPref.isSelectable());
        settings.pause();
        // Back to automatic: too few mesh devices for the mesh.
        assertFalse(DeviceManager.getInstance().isMeshEnabled());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("pref_enable_mesh", false));
    }

    @Test
    public void bridgesEntryListsTheHomesBridges() {
        LocalHome.device("HueBridge", "Hall bridge", "Hall", "00:17:88:00:00:01");
        LocalHome.device("ESMLm-c9", "Lamp", "Hall", "a4:c1:38:00:00:01");
        SettingsFragment fragment = fragmentOf(openFromDrawer());
        assertTrue(fragment.bridgesPref.getOnPreferenceClickListener().onPreferenceClick(fragment.bridgesPref));
        Intent started = shadowOf(fragment.getActivity()).getNextStartedActivity();
        GatewareActivity bridges = Robolectric.buildActivity(GatewareActivity.class, started).setup().get();
        RecyclerView list = LocalHome.layout((RecyclerView) bridges.findViewById(android.R.id.list));
        // The bridge, by its product name; not the lamp.
        assertEquals(Arrays.asList(bridges.getString(R.string.gateware_bridge_hue)), LocalHome.texts(list));
    }
}
