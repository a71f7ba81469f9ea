/*
 * Builds the settings screen from R.xml.preferences and looks up the mesh, rescue, bridge, room
 * and rule preferences by key. Click listeners on these open RoomsActivity, RescuePebbleActivity,
 * GatewareActivity or RulesActivity. The auto-mesh preference keeps the force-mesh option enabled
 * only while auto mesh is off, and demo builds disable both. onCreate records the starting mesh
 * values from the default shared preferences, and onPause calls MeshUtils.activateMesh when either
 * stored value differs. Every lookup is null-checked, so a key missing from the XML just skips its
 * wiring.
 */
package com.melmelio.smart.control;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.gateware.GatewareActivity;

public class SettingsFragment extends PreferenceFragment {

    // =============================================================================
    // Constants
    // =============================================================================

    public static final String KEY_SETUP_WIZARD = "pref_setup_wizard";
    private static final String KEY_RULES = "manage_rules";
    private static final String KEY_MANAGE_ROOMS = "manage_rooms";
    private static final String KEY_MANAGE_BRIDGES = "manage_bridges";
    private static final String KEY_RESCUE_PEBBLE = "rescue_pebble";
    public static final boolean DEFAULT_SETUP_WIZARD = true;

    
    /**
     * Looked up once in onCreate, each stays null when its key is absent from the XML; the
     * auto-mesh listener reads forceMeshPref later.
     */
    Preference autoMeshPref;
    Preference forceMeshPref;
    Preference rescuePebblePref;
    Preference bridgesPref;
    Preference roomPref;
    Preference rulesPref;
    /**
     * Starting mesh values captured in onCreate and compared in onPause to detect a change.
     */
    private boolean initialAutoMesh;
    private boolean initialSetupMesh;

    // =============================================================================
    // Override Fragment methods
    // =============================================================================

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The preferences must be added before getPreferenceScreen can find them by key.
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen pRoot = getPreferenceScreen();

        autoMeshPref = pRoot.findPreference("pref_auto_mesh");
        forceMeshPref = pRoot.findPreference("pref_enable_mesh");
        rescuePebblePref = pRoot.findPreference(KEY_RESCUE_PEBBLE);
        bridgesPref = pRoot.findPreference(KEY_MANAGE_BRIDGES);
        roomPref = pRoot.findPreference(KEY_MANAGE_ROOMS);
        rulesPref = pRoot.findPreference(KEY_RULES);

        if (BuildConfig.DEMO_MODE) {
            if (autoMeshPref != null) {
                autoMeshPref.setEnabled(false);
            }

            if (forceMeshPref != null) {
                forceMeshPref.setEnabled(false);
            }
        }

        if (roomPref != null) {
            roomPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), RoomsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        if (rescuePebblePref != null) {
            rescuePebblePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), RescuePebbleActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        if (autoMeshPref != null) {
            // Stores the saved checked value; onPause
            // compares this with the stored value.
            initialAutoMesh = sp.getBoolean("pref_auto_mesh", true);
            autoMeshPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The cast means this preference must hold a Boolean. Checking auto mesh
                    // disables the force-mesh option and makes it unselectable, and unchecking
                    // restores both.
                    boolean checked = (Boolean) newValue;

                    if (forceMeshPref != null) {
                        forceMeshPref.setEnabled(!checked);
                        forceMeshPref.setSelectable(!checked);
                    }

                    // Returning true lets the framework store the new value, which onPause reads
                    // later.
                    return true;
                }
            });
        }

        if (forceMeshPref != null) {
            initialSetupMesh = sp.getBoolean("pref_enable_mesh", false);
            // Enabled only outside demo mode and only while auto mesh is stored as off.
            forceMeshPref.setEnabled(!BuildConfig.DEMO_MODE && !sp.getBoolean("pref_auto_mesh", false));
        }


        if (bridgesPref != null) {

            // When this ConfigHelper check fails, the bridges entry is removed from the screen
            // instead of getting a listener.
            if (ConfigHelper.isAwoX()) {
                bridgesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), GatewareActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });

            } else {
                pRoot.removePreference(bridgesPref);
            }
        }

        if (rulesPref != null) {
            rulesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), RulesActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

    }


    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Example: auto mesh was true when the screen opened and the user unchecked it, so the
        // stored false differs and activateMesh runs. Toggling it twice restores true, and no call
        // is made.
        if ((initialAutoMesh != sp.getBoolean("pref_auto_mesh", true)) ||
                (initialSetupMesh != sp.getBoolean("pref_enable_mesh", false))) {
            MeshUtils.activateMesh(getActivity());
        }
    }

}
