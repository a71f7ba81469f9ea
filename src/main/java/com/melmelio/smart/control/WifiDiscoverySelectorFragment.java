/*
 * Picks what to add, based on the host activity's current category. At the top level it shows the
 * category tiles; inside the automation, access control or DiO 1 accessory category it shows only
 * that category's device tiles and wires their clicks. Clicks lead to one of four places: entering
 * a category, the reset-state step for a device type, bridge selection for a device type, or
 * CameraDiscoveryActivity for a result. A successful camera result finishes the host activity with
 * RESULT_OK.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;

public class WifiDiscoverySelectorFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.fragment_wifi_discovery_selector;

    /**
     * Set in onViewCreated; onResume checks it for null because it is read there too.
     */
    WifiDiscoveryActivity parentActivity;

    @BindView(R.id.categories) LinearLayout categories;

    @BindView(R.id.category_automation) LinearLayout category_automation;
    @BindView(R.id.category_accessory_dio1) LinearLayout category_accessory_dio1;
    @BindView(R.id.category_comfort) LinearLayout category_comfort;
    @BindView(R.id.category_access_control) LinearLayout category_access_control;
    @BindView(R.id.category_security) LinearLayout category_security;

    @BindView(R.id.devices_automation) LinearLayout devices_automation;
    @BindView(R.id.devices_access_control) LinearLayout devices_access_control;
    @BindView(R.id.devices_accessory_dio1) LinearLayout devices_accessory_dio1;

    @BindView(R.id.add_plug_dio1) LinearLayout add_plug_dio1;
    @BindView(R.id.add_shutter_switch_dio1) LinearLayout add_shutter_switch_dio1;
    @BindView(R.id.add_light_switch_dio1) LinearLayout add_light_switch_dio1;
    @BindView(R.id.add_door_sensor_dio1) LinearLayout add_door_sensor_dio1;
    @BindView(R.id.add_generic_emitter_dio1) LinearLayout add_generic_emitter_dio1;

    @BindView(R.id.add_plug_nano_dio1) LinearLayout add_plug_nano_dio1;
    @BindView(R.id.add_module_shutter_dio1) LinearLayout add_module_shutter_dio1;
    @BindView(R.id.add_module_light_dio1) LinearLayout add_module_light_dio1;
    @BindView(R.id.add_generic_receiver_dio1) LinearLayout add_generic_receiver_dio1;
    @BindView(R.id.add_accessory_z3) LinearLayout add_accessory_z3;

    @BindView(R.id.add_doorbell_b01) LinearLayout add_doorbell_b01;
    @BindView(R.id.add_doorbell_b02) LinearLayout add_doorbell_b02;
    @BindView(R.id.add_diovdp_b02) LinearLayout add_diovdp_b02;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_wifi_discovery_selector, container, false);
        // Binding must happen here, before onViewCreated reads the bound layouts.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        if (parentActivity != null) {

            // Update snackbar position if needed
            parentActivity.checkSnackbarPosition();

            // The title changes only inside a category; the top level keeps the activity's current
            // title.
            if (parentActivity.currentCategoryType != WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_NONE) {

                parentActivity.setScreenTitle(parentActivity.currentCategoryType.toString());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        parentActivity = (WifiDiscoveryActivity)getActivity();

        if (parentActivity.currentCategoryType == WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_NONE) {

            categories.setVisibility(View.VISIBLE);

            // The accessory tile is not wired at the top level; it only gets a listener inside the
            // automation category.
            category_automation.setOnClickListener(this);
            category_comfort.setOnClickListener(this);
            category_security.setOnClickListener(this);
            category_access_control.setOnClickListener(this);
        } else {

            categories.setVisibility(View.GONE);
        }

        if (parentActivity.currentCategoryType == WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_AUTOMATION) {

            devices_automation.setVisibility(View.VISIBLE);

            add_plug_dio1.setOnClickListener(this);
            add_shutter_switch_dio1.setOnClickListener(this);
            add_light_switch_dio1.setOnClickListener(this);

            // The accessory entry appears only when the activity counts at least one bridge for
            // GENERIC_RECEIVER_DIO1. With zero, its visibility stays as in the layout and it gets
            // no click listener.
            if (parentActivity.getBridgesCountForDeviceType(WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_RECEIVER_DIO1) > 0) {

                category_accessory_dio1.setVisibility(View.VISIBLE);
                category_accessory_dio1.setOnClickListener(this);
            }
            // The Z3 accessory entry likewise needs at least one GENERIC_Z3 bridge.
            if (parentActivity.getBridgesCountForDeviceType(WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_Z3) > 0) {

                add_accessory_z3.setVisibility(View.VISIBLE);
                add_accessory_z3.setOnClickListener(this);
            }
        } else {

            devices_automation.setVisibility(View.GONE);
        }

        // The category checks are exclusive, so at most one device section is visible. The comfort
        // and security categories have no section here.
        if (parentActivity.currentCategoryType == WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_ACCESS_CONTROL) {

            devices_access_control.setVisibility(View.VISIBLE);

            add_doorbell_b01.setOnClickListener(this);
            add_doorbell_b02.setOnClickListener(this);
            add_diovdp_b02.setOnClickListener(this);
        } else {

            devices_access_control.setVisibility(View.GONE);
        }

        if (parentActivity.currentCategoryType == WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_ACCESSORY_DIO1) {

            devices_accessory_dio1.setVisibility(View.VISIBLE);

            // Door sensor and generic emitter are wired in this category too, but their clicks go
            // to a separate branch in onClick.
            add_plug_nano_dio1.setOnClickListener(this);
            add_module_shutter_dio1.setOnClickListener(this);
            add_module_light_dio1.setOnClickListener(this);
            add_generic_receiver_dio1.setOnClickListener(this);
            add_door_sensor_dio1.setOnClickListener(this);
            add_generic_emitter_dio1.setOnClickListener(this);
        } else {

            devices_accessory_dio1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Force setup wizard if needed
        SharedPreferences sharedPrefences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stores the inverse of the checked state, so checking the box saves false under this key.
        sharedPrefences.edit().putBoolean("pref_setup_wizard", !isChecked).apply();
    }

    @Override
    public void onClick(View view) {

        // Views are compared by identity against the bound fields.
        if (view == category_automation) {

            parentActivity.enterCategory(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_AUTOMATION);
        } else if (view == category_access_control) {

            parentActivity.enterCategory(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_ACCESS_CONTROL);

        } else if (view == category_accessory_dio1) {

            parentActivity.enterCategory(WifiDiscoveryActivity.CATEGORY_TYPE.CATEGORY_ACCESSORY_DIO1);
        } else if ((view == add_plug_dio1) || (view == add_shutter_switch_dio1) || (view == add_light_switch_dio1) || (view == category_comfort)){

            WifiDiscoveryActivity.DEVICE_TYPE deviceType;
            if (view == add_plug_dio1) {
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.PLUG;
            } else if (view == add_shutter_switch_dio1) {
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.SHUTTER_SWITCH;
            } else if (view == add_light_switch_dio1) {
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.LIGHT_SWITCH;
            } else {
                // Given this branch's condition, only category_comfort reaches THERMOSTAT.
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.THERMOSTAT;
            }

            parentActivity.initResetStateFragment(deviceType);

        } else if ((view == category_security) ||
                    (view == add_doorbell_b01) || (view == add_doorbell_b02) || (view == add_diovdp_b02)) {

            Intent modelListIntent = new Intent(getActivity(), CameraDiscoveryActivity.class);
            String productName = "";
            if (view == category_security) {
                productName = getString(R.string.cam_browse_title);
            } else if (view == add_doorbell_b01) {
                productName = getString(R.string.doorbell_b01);
            } else if (view == add_doorbell_b02) {
                productName = getString(R.string.doorbell_b02);
            } else if (view == add_diovdp_b02) {
                productName = getString(R.string.diovdp_b02);
            }
            modelListIntent.putExtra("product_name_param", productName);
            // Request code 101 is the one onActivityResult checks.
            startActivityForResult(modelListIntent, 101);

        } else if ((view == add_plug_nano_dio1) || (view == add_module_shutter_dio1) || (view == add_module_light_dio1) || (view == add_generic_receiver_dio1)) {

            WifiDiscoveryActivity.DEVICE_TYPE deviceType;
            if (view == add_plug_nano_dio1) {
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.PLUG_NANO_DIO1;
            } else if (view == add_module_shutter_dio1) {
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.MODULE_SHUTTER_DIO1;
            } else if (view == add_module_light_dio1) {
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.MODULE_LIGHT_DIO1;
            } else {
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_RECEIVER_DIO1;
            }
            // The receiver-type devices continue to bridge selection with the type that was
            // tapped.
            parentActivity.selectBridgeFragment(deviceType);
        } else if ((view == add_door_sensor_dio1) || (view == add_generic_emitter_dio1)) {

            WifiDiscoveryActivity.DEVICE_TYPE deviceType;
            if (view == add_door_sensor_dio1) {
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.DOOR_SENSOR_DIO1;
            } else {
                deviceType = WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_EMITTER_DIO1;
            }
            parentActivity.selectBridgeFragment(deviceType);
        }  else if (view == add_accessory_z3) {

            // With GENERIC_Z3 as the activity's current device type, the bridge list keeps only
            // controllers with the Z3 pairing property.
            parentActivity.selectBridgeFragment(WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_Z3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {

            if (resultCode == Activity.RESULT_OK) {

                // Success passes RESULT_OK to the host's caller and closes the whole flow; any
                // other result leaves the user on this screen.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }
}
