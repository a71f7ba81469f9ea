/*
 * Shows a PIR sensor's nightlight and motion-sensor on/off state as two switches and sends the
 * user's toggles back to the device. Device reads arrive through onRead, which caches the latest
 * PIRConfig in currentPIRConfig and refreshes the switches. A tap on a switch edits that cached
 * object and writes all of it back under the "pir_settings" key. Tapping one of the three rows
 * opens a PIRItemFragment dialog for that setting, and onPIRSettingsChange redraws the switches
 * from the config it is handed. Nothing is written and no dialog opens until a first config has
 * been read.
 */
package com.melmelio.smart.control.pir;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.smart.control.DeviceListenerFragment;
import com.melmelio.smart.control.DevicePIRControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;

public class PIRControlFragment extends DeviceListenerFragment implements View.OnClickListener, PIRItemFragment.PIRSettingsChangeListener {

    @BindView(R.id.luminosity_treshold_layout)
    RelativeLayout luminosityTresholdLayout;
    @BindView(R.id.nightlight_mode_layout)
    RelativeLayout nightlightModeLayout;
    @BindView(R.id.nightlight_mode_switch)
    SwitchCompat nightlightModeActiveSwitch;
    @BindView(R.id.motion_sensor_mode_layout)
    RelativeLayout motionSensorModeLayout;
    @BindView(R.id.motion_sensor_mode_switch)
    SwitchCompat motionSensorModeActiveSwitch;


    public static int LAYOUT_ID = R.layout.fragment_pir_main;

    /**
     * Last config read from the device. It stays null until the first "pir_settings" read, and
     * while it is null, switch taps send nothing and row taps show an error instead of a dialog.
     */
    PIRConfig currentPIRConfig;
    Integer currentLuminosity;
    /**
     * Taken from the host activity in onActivityCreated and used only for writes.
     */
    DeviceController deviceController;

    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        // Binding must come before the listener calls below, because the view fields stay null
        // until ButterKnife fills them from rootView.
        ButterKnife.bind(this, rootView);

        luminosityTresholdLayout.setOnClickListener(this);
        nightlightModeLayout.setOnClickListener(this);
        motionSensorModeLayout.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onRead(DeviceController deviceController, String uuid, Object... data) {
        super.onRead(deviceController, uuid, data);
        // Keys other than the two handled below are ignored. Both handled cases expect the value
        // in data[0], and a null value leaves the cached field unchanged.
        switch (uuid) {
            case "pir_settings":
                PIRConfig pIRConfig = (PIRConfig) data[0];
                if (pIRConfig != null) {
                    this.currentPIRConfig = pIRConfig;
                    updateGUI(pIRConfig);
                }
                break;
            case "pir_current_luminosity":
                Integer luminosity = (Integer) data[0];
                if (luminosity != null) {
                    this.currentLuminosity = luminosity;
                }
                break;

        }
    }

    /**
     * Only the value 1 counts as enabled, so a nightLightEnabled of 0 or 2 both leave the switch
     * unchecked. When a switch's state actually changes, its change listener from
     * onActivityCreated copies 1 or 0 back into currentPIRConfig.
     */
    private void updateGUI(PIRConfig config) {
        if (config.nightLightEnabled == 1) {
            nightlightModeActiveSwitch.setChecked(true);
        } else {
            nightlightModeActiveSwitch.setChecked(false);
        }

        if (config.motionSensorEnabled == 1) {
            motionSensorModeActiveSwitch.setChecked(true);
        } else {
            motionSensorModeActiveSwitch.setChecked(false);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a DevicePIRControlActivity, or this cast throws ClassCastException.
        // Running after onCreateView means the bound switches already exist.
        deviceController = ((DevicePIRControlActivity) getActivity()).getDeviceController();

        // Change listeners also fire for programmatic setChecked calls from updateGUI. They
        // therefore only keep the cached flag in step with the switch and never write to the
        // device.
        nightlightModeActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (currentPIRConfig != null) {
                    currentPIRConfig.nightLightEnabled = b ? 1 : 0;
                }
            }
        });

        // Click listeners fire only for user taps, so only they send the config, and a refresh
        // from the device does not echo a write back. Example: with nightLightEnabled 0, a tap
        // checks the switch, sets the flag to 1 and writes the whole cached config.
        nightlightModeActiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentPIRConfig != null) {
                    currentPIRConfig.nightLightEnabled = ((SwitchCompat) view).isChecked() ? 1 : 0;
                    deviceController.write("pir_settings", currentPIRConfig);
                }
            }
        });

        motionSensorModeActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (currentPIRConfig != null) {
                    currentPIRConfig.motionSensorEnabled = b ? 1 : 0;
                }
            }
        });

        motionSensorModeActiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentPIRConfig != null) {
                    currentPIRConfig.motionSensorEnabled = ((SwitchCompat) view).isChecked() ? 1 : 0;
                    deviceController.write("pir_settings", currentPIRConfig);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A null token removes every callback and message still queued on mHandler, so none of
        // them runs after the view is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        super.onConnected(deviceController);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    @Override
    public void onClick(View view) {
        // Rows are matched by identity against the bound fields. Each one opens a PIRItemFragment
        // dialog keyed by a type string, hosted by this fragment's child FragmentManager with no
        // tag.
        if (view == luminosityTresholdLayout) {
            if (currentPIRConfig != null) {
                PIRItemFragment.instantiate("type_luminosity_threshold").show(getChildFragmentManager(), null);
            } else {
                Log.e(getClass().getName(), "PIR config unknown");
                Toast.makeText(getContext(), "PIR config unknown", Toast.LENGTH_SHORT).show();
            }
        } else if (view == nightlightModeLayout) {
            if (currentPIRConfig != null) {
                PIRItemFragment.instantiate("type_nightlight").show(getChildFragmentManager(), null);
            } else {
                Log.e(getClass().getName(), "PIR config unknown");
                Toast.makeText(getContext(), "PIR config unknown", Toast.LENGTH_SHORT).show();
            }
        } else if (view == motionSensorModeLayout) {
            if (currentPIRConfig != null) {
                PIRItemFragment.instantiate("type_motion_sensor").show(getChildFragmentManager(), null);
            } else {
                Log.e(getClass().getName(), "PIR config unknown");
                Toast.makeText(getContext(), "PIR config unknown", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onPIRSettingsChange(PIRConfig config) {
        updateGUI(config);
    }
}
