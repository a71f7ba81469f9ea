/*
 * Shows a full-screen dialog for editing one part of a PIR device configuration: the luminosity
 * threshold, night-light mode or motion-sensor mode, chosen by a type string. The dialog clones
 * the parent PIRControlFragment's current config into a static working copy and fills the views
 * from it. Switches, sliders and the scene callbacks then change that copy, and the toolbar's save
 * item writes it to the device through the activity's DeviceController. The device listener
 * answers reads by refreshing the copy and the views. When the device confirms a "pir_settings"
 * write, the written config goes to the parent as a PIRSettingsChangeListener and the dialog
 * closes. Callers create instances through instantiate, so that the type is set before onCreate
 * runs.
 */
package com.melmelio.smart.control.pir;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.DevicePIRControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.lights.OnColorTemperatureClickListener;
import com.melmelio.smart.control.lights.OnFavoriteClickListener;
import com.melmelio.smart.control.lights.OnSequenceClickListener;
import com.melmelio.smart.control.lights.SceneDialogFragment;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

public class PIRItemFragment extends DialogFragment implements View.OnClickListener, OnFavoriteClickListener, OnColorTemperatureClickListener, OnSequenceClickListener {

    /**
     * These type strings choose which section the dialog shows. The == comparisons in the scene
     * callbacks only match when mType holds these exact constant instances, which is why onCreate
     * interns the argument string.
     */
    public static final String TYPE_NIGHTLIGHT_MODE = "type_nightlight";
    public static final String TYPE_MOTION_SENSOR = "type_motion_sensor";
    public static final String TYPE_LUMINOSITY_THRESOLD = "type_luminosity_threshold";
    /**
     * No switch in this class has a case for TYPE_PROGRAM. It is only checked in the scene-view
     * click handlers, where it stops the scene picker from opening.
     */
    public static final String TYPE_PROGRAM = "type_program";
    /**
     * One layout holds the threshold, night-light and motion-sensor sections together. updateGUI
     * hides the sections that do not match mType.
     */
    public static int LAYOUT_ID = R.layout.fragment_pir_configs;
    /**
     * This is static and written by instantiate, so every instance reads the type passed to the
     * most recent instantiate call. The type is also stored in the arguments bundle and read back
     * in onCreate.
     */
    private static String mType;

    /**
     * ButterKnife binds these views in onCreateView. They are null before that, so any code that
     * touches them has to run after the view is created.
     */
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.seekbar_luminosity_threshold)
    VerticalSeekBar luminosityThresholdSeekBar;
    @BindView(R.id.text_will_switch_on)
    TextView luminosityThresoldWillOrWillNotTextView;
    @BindView(R.id.nightlight_mode_switch)
    Switch mSwitchNightLightMode;
    @BindView(R.id.nightlight_mode_text)
    TextView mTextNightLightMode;
    @BindView(R.id.motionsensor_mode_text)
    TextView mTextMotionSensorMode;
    @BindView(R.id.nightlight_scene_color)
    CardImageView colorNightlightScene;
    @BindView(R.id.motionsensor_scene_color)
    CardImageView colorMotionSensorScene;
    @BindView(R.id.nightlight_scene_sequence)
    ImageView sequenceNightlightScene;
    @BindView(R.id.motionsensor_scene_sequence)
    ImageView sequenceMotionSensorScene;
    @BindView(R.id.layout_nightlight_mode)
    LinearLayout layoutNightlightMode;
    @BindView(R.id.layout_motion_sensor_mode)
    LinearLayout layoutMotionSensorLayout;
    @BindView(R.id.nightlight_brightness_seekbar)
    SeekBar nightlightBrightnessSeekBar;
    @BindView(R.id.nightlight_brightness_value_textview)
    TextView nightlightBrightnessTextView;
    @BindView(R.id.motionsensor_brightness_seekbar)
    SeekBar motionSensorBrightnessSeekBar;
    @BindView(R.id.motionsensor_brightness_value_textview)
    TextView motionsensorBrightnessTextView;
    @BindView(R.id.motionsensor_sensitivity_seekbar)
    SeekBar motionSensorSensitivitySeekBar;
    @BindView(R.id.motionsensor_sensitivity_value_textview)
    TextView motionSensorSensitivityTextView;
    @BindView(R.id.motionsensor_timeout_seekbar)
    SeekBar motionSensorTimeoutSeekBar;
    @BindView(R.id.motionsensor_timeout_value_textview)
    TextView motionSensorTimeoutTextView;
    @BindView(R.id.layout_thresold)
    LinearLayout layoutLuminosityThreshold;
    @BindView(R.id.motionsensor_scene_switch)
    Switch mSwitchMotionSensorMode;

    /**
     * The working config is static, so every instance of this dialog shares it. It is replaced by
     * a clone in onActivityCreated and again on each successful "pir_settings" read, so a read
     * that arrives after the user starts editing drops those unsaved edits. Save writes whatever
     * this object holds at that moment.
     */
    private static PIRConfig mPIRConfig;
    private DeviceController deviceController;
    /**
     * Passed as the first argument to SceneDialogFragment.instantiate. It stays at -1 until a
     * scene callback sets it: 0 after a favorite, 1 after a color or temperature, 2 after a
     * sequence.
     */
    private int mLastScenePage = -1;
    private final Handler mHandler = new Handler();
    /**
     * Registered in onCreate and removed in onDestroyView. Every callback branches on the static
     * mType, so a null type would throw in these switches.
     */
    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onConnected(DeviceController controller) {
            // On connection, only the threshold dialog asks for the current luminosity, while the
            // two mode dialogs ask for the full settings. TYPE_PROGRAM requests nothing here.
            switch (mType) {
                case TYPE_LUMINOSITY_THRESOLD:
                    controller.read("pir_current_luminosity");
                    break;
                case TYPE_NIGHTLIGHT_MODE:
                case TYPE_MOTION_SENSOR:
                    controller.read("pir_settings");
                    break;
            }
        }

        @Override
        public void onWrite(DeviceController controller, String key, Object... args) {
            // Only a confirmed settings write closes the dialog, so pressing save does not dismiss
            // it right away. The parent must implement PIRSettingsChangeListener, otherwise the
            // cast throws ClassCastException. args[0] is expected to be the PIRConfig that was
            // written.
            if (key.equals("pir_settings")) {
                ((PIRSettingsChangeListener) getParentFragment()).onPIRSettingsChange((PIRConfig) args[0]);
                dismiss();
            }
        }

        @Override
        public void onRead(DeviceController controller, String key, Object... args) {
            if (key.equals("pir_settings")) {
                PIRConfig config = (PIRConfig) args[0];

                // A null config from the device is ignored, and the views keep the values they
                // already show.
                if (config != null) {
                    // Refresh config with the new values
                    mPIRConfig = (PIRConfig) config.clone();

                    switch (mType) {
                        case TYPE_NIGHTLIGHT_MODE:
                        case TYPE_MOTION_SENSOR:
                            updateGUI();
                            break;

                        case TYPE_LUMINOSITY_THRESOLD:
                            // The threshold dialog does not run the full updateGUI. It only moves
                            // the bar to the stored range and recolours it using the luminosity
                            // the parent has cached.
                            int progressId = PIRConfig.getProgressFromRangeId(mPIRConfig.luminosityThreshold);
                            luminosityThresholdSeekBar.setProgress(progressId);
                            PIRControlFragment parentFragment = (PIRControlFragment) getParentFragment();
                            updateCurrentLuminosity(parentFragment.currentLuminosity);
                            break;
                    }
                }
            } else if (key.equals("pir_current_luminosity")) {
                switch (mType) {
                    case TYPE_LUMINOSITY_THRESOLD:
                        // Storing the value on the parent lets later threshold dialogs and slider
                        // moves compare against it without reading from the device again.
                        Integer currentLuminosity = (Integer) args[0];
                        PIRControlFragment parentFragment = (PIRControlFragment) getParentFragment();
                        parentFragment.currentLuminosity = currentLuminosity;
                        updateCurrentLuminosity(currentLuminosity);
                        break;
                }
            }
        }
    };

    public PIRItemFragment() {}
    interface PIRSettingsChangeListener {
        void onPIRSettingsChange(PIRConfig config);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // STYLE_NO_TITLE removes the system dialog title; the bound toolbar stands in as the title
        // bar.
        super.onCreate(savedInstanceState); setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        // After the fragment is recreated from its arguments, the static field may no longer hold
        // the type, but the arguments bundle does. Interning the string makes it identical to the
        // matching string-literal constant, so the == checks elsewhere keep working.
        if (getArguments() != null && getArguments().getString("type") != null) mType = getArguments().getString("type").intern();
        // This chain of casts requires the parent to be a PIRControlFragment hosted in a
        // DevicePIRControlActivity; any other host throws ClassCastException.
        deviceController = ((DevicePIRControlActivity) ((PIRControlFragment)getParentFragment()).getActivity()).getDeviceController();
        deviceController.registerDeviceListener(mListener);
        // Every type reads the settings, but only the threshold dialog also needs the live
        // luminosity reading. The reply to each read arrives later in mListener.onRead.
        if (mType == TYPE_LUMINOSITY_THRESOLD) deviceController.read("pir_current_luminosity");
        deviceController.read("pir_settings");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View v = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, v);

        // Init max values
        luminosityThresholdSeekBar.setMax(5);
        // The sensitivity bar has five steps, 0 to 4. The stored sensitivity is progress times 2,
        // so the steps map to 0, 2, 4, 6 and 8, one for each label in getMotionSensorSensitivity.
        motionSensorSensitivitySeekBar.setMax(4);
        // Each timeout bar step stands for 10 units of duration. The stored motionSensorTimeout
        // uses those same steps, so the listeners multiply by 10 for display and divide by 10 to
        // store.
        motionSensorTimeoutSeekBar.setMax(PIRConfig.MAX_TIMEOUT_DURATION / 10);

        return v;
    }

    /**
     * Picks the "will" or "will not switch on" text and matching bar style by comparing the
     * luminosity with the stored threshold. It returns early when the fragment is not attached,
     * because getString and getContext need a host.
     */
    public void updateCurrentLuminosity(Integer currentLuminosity) {

        if(!isAdded()) return;

        // A null luminosity, meaning none has been read yet, counts as "will not switch". A
        // reading equal to the threshold takes the else branch: with threshold 3, a reading of 3
        // shows "will switch" and a reading of 4 shows "will not".
        if (currentLuminosity == null || currentLuminosity > mPIRConfig.luminosityThreshold) {
            luminosityThresoldWillOrWillNotTextView.setText(StringUtils.fromHtml(getString(R.string.luminosity_thresold_will_not_switch_text)));
            luminosityThresholdSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_style_motion_detector_not_activated));
        } else {
            luminosityThresoldWillOrWillNotTextView.setText(StringUtils.fromHtml(getString(R.string.luminosity_thresold_will_switch_text)));
            luminosityThresholdSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_style_motion_detector_activated));
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Sets the title and hides the sections of the other types, then always syncs both switches
     * and both brightness bars from the working config. With a null mType only that last common
     * block runs.
     */
    private void updateGUI() {
        PIRControlFragment parentFragment = (PIRControlFragment) getParentFragment();
        if (mType != null) {
            switch (mType) {
                // The six-step bar, 0 to 5, is converted to and from the stored range id through
                // PIRConfig's two mapping helpers.
                case TYPE_LUMINOSITY_THRESOLD:                // 1- Update the threshold progress bar
                    mToolbar.setTitle(R.string.pir_luminosity_threshold);
                    int progressId = PIRConfig.getProgressFromRangeId(mPIRConfig.luminosityThreshold);
                    luminosityThresholdSeekBar.setProgress(progressId);
                    mSwitchNightLightMode.setVisibility(View.GONE);
                    layoutNightlightMode.setVisibility(View.GONE);
                    layoutMotionSensorLayout.setVisibility(View.GONE);
                    updateCurrentLuminosity(parentFragment.currentLuminosity);
                    break;

                case TYPE_NIGHTLIGHT_MODE:
                    mToolbar.setTitle(R.string.nightlight_mode);
                    layoutLuminosityThreshold.setVisibility(View.GONE);
                    layoutMotionSensorLayout.setVisibility(View.GONE);
                    luminosityThresholdSeekBar.setVisibility(View.GONE);
                    // The label is set directly here because updateGUI first runs before the seek
                    // bar listeners exist, so setProgress cannot yet refresh it.
                    nightlightBrightnessTextView.setText(StringUtils.getAsPercent(mPIRConfig.nightlightBrightness));
                    nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
                    break;

                case TYPE_MOTION_SENSOR:
                    mToolbar.setTitle(R.string.motion_sensor_mode);
                    layoutLuminosityThreshold.setVisibility(View.GONE);
                    layoutNightlightMode.setVisibility(View.GONE);
                    luminosityThresholdSeekBar.setVisibility(View.GONE);
                    mTextNightLightMode.setVisibility(View.GONE);
                    mSwitchNightLightMode.setVisibility(View.GONE);
                    motionsensorBrightnessTextView.setText(StringUtils.getAsPercent(mPIRConfig.motionSensorBrightness));
                    motionSensorBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
                    motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(mPIRConfig.motionSensorSensitivity));
                    // The stored sensitivity is twice the bar step. For example, a stored 6 puts
                    // the bar at 3, and its label reads from the stored 6.
                    motionSensorSensitivitySeekBar.setProgress(mPIRConfig.motionSensorSensitivity / 2);
                    // The stored timeout is in 10-unit steps. For example, a stored 12 is shown as
                    // 120 after the getDurationAsMinSecString format.
                    motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(mPIRConfig.motionSensorTimeout * 10));
                    motionSensorTimeoutSeekBar.setProgress(mPIRConfig.motionSensorTimeout);
                    break;
            }
        }

        // These lines run for every type, so the hidden controls still mirror the config. On later
        // refreshes the switch listeners are already attached, but they only write back the value
        // that was just read.
        mSwitchNightLightMode.setChecked(mPIRConfig.nightLightEnabled == 1 ? true : false);
        mSwitchMotionSensorMode.setChecked(mPIRConfig.motionSensorEnabled == 1 ? true : false);
        nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
        motionSensorBrightnessSeekBar.setProgress(mPIRConfig.motionSensorBrightness);
    }

    /**
     * Everything here depends on the parent already holding currentPIRConfig. If it is null, the
     * method only logs, and the toolbar gets no menu and the controls get no listeners.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        PIRControlFragment parentFragment = (PIRControlFragment) getParentFragment();

        if (parentFragment.currentPIRConfig != null) {

            // The clone gives the dialog its own copy, so editing does not change the parent's
            // config before a save is confirmed.
            mPIRConfig = (PIRConfig) parentFragment.currentPIRConfig.clone();

            // initialize toolbar
            mToolbar.inflateMenu(R.menu.dialog_fragment_pir);
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.menu_save) {
                        // Writes the whole working copy. The dialog stays open until
                        // mListener.onWrite reports the "pir_settings" key.
                        deviceController.write("pir_settings", mPIRConfig);
                    }
                    return true;
                }
            });
            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving by the back arrow writes nothing. The edits stay only in the static
                    // working copy until the next clone or read replaces it.
                    PIRItemFragment.this.dismiss();
                }
            });

            // The views are filled before any listener is attached, so these initial setChecked
            // and setProgress calls cannot feed back into the config.
            updateGUI();

            mSwitchNightLightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mPIRConfig.nightLightEnabled = (isChecked ? 1 : 0);
                }
            });

            mSwitchMotionSensorMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mPIRConfig.motionSensorEnabled = (isChecked ? 1 : 0);
                }
            });

            luminosityThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The threshold is stored only when the user lets go of the bar, and only in
                    // the threshold dialog. The progress is turned into a range id before the
                    // "will/will not" text is refreshed.
                    if (mType.equals(TYPE_LUMINOSITY_THRESOLD)) {
                        PIRControlFragment parentFragment = (PIRControlFragment) getParentFragment();
                        mPIRConfig.luminosityThreshold = PIRConfig.getLuxRangeIdFromProgress(seekBar.getProgress());
                        updateCurrentLuminosity(parentFragment.currentLuminosity);
                    }
                }
            });

            /**** NIGHT LIGHT MODE */
            if (mPIRConfig.nightLightModeType == 0) {
                // Mode type 0 stores the scene as an int colour temperature, drawn through
                // ColorTemperaturePicker. Mode type 1 stores an HSV float[3]. Any other type is
                // read as a Sequence and drawn as a left-to-right gradient in the other image
                // view. Only one of the two views is left visible.
                colorNightlightScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
                sequenceNightlightScene.setVisibility(View.GONE);
            } else if (mPIRConfig.nightLightModeType == 1) {
                colorNightlightScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.nightLightScene)));
                sequenceNightlightScene.setVisibility(View.GONE);
            } else {
                // Every mode type other than 0 and 1 is cast to Sequence, so the scene object must
                // match the stored mode type.
                Sequence nightLightScene = (Sequence) mPIRConfig.nightLightScene;
                int[] seq = new int[nightLightScene.colors.size()];
                for (int i = 0; i < seq.length; i++) seq[i] = nightLightScene.colors.get(i);
                GradientDrawable sequence = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, seq);
                sequenceNightlightScene.setImageDrawable(sequence);
                colorNightlightScene.setVisibility(View.GONE);
            }

            // The brightness bar is tinted with the scene's colour. For a sequence it uses
            // colors.get(6) when preset is 12 and colors.get(3) otherwise, so the list needs at
            // least 7 or 4 entries, or get throws IndexOutOfBoundsException.
            ColorStateList color = null;
            if(mPIRConfig.nightLightModeType == 0) {;
                color = ColorStateList.valueOf (ColorTemperaturePicker.getColor ((int) mPIRConfig.nightLightScene));
            } else if(mPIRConfig.nightLightModeType == 1) {
                color = ColorStateList.valueOf( Color.HSVToColor( (float[]) mPIRConfig.nightLightScene));
            } else {
                if (((Sequence) mPIRConfig.nightLightScene).preset == 12)
                    color = ColorStateList.valueOf( ((Sequence) mPIRConfig.nightLightScene).colors.get(6));
                else
                    color = ColorStateList.valueOf( ((Sequence) mPIRConfig.nightLightScene).colors.get(3));
            }

            // The same tint is applied to the thumb and to the progress track.
            AbsSeekBarCompat.setThumbTintList     (nightlightBrightnessSeekBar, color);
            AbsSeekBarCompat.setProgressTintList (nightlightBrightnessSeekBar, color);

            /* SET LISTENERS */
            colorNightlightScene.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mType.equals(TYPE_PROGRAM)) {
                        // Opens the scene picker with the child fragment manager, seeded with the
                        // current mode type and scene and the last picker page used in this
                        // dialog.
                        SceneDialogFragment.instantiate(PIRItemFragment.this.mLastScenePage,
                                2,
                                true,
                                mPIRConfig.nightLightModeType,
                                mPIRConfig.nightLightScene,
                                false)
                                .show(PIRItemFragment.this.getChildFragmentManager(), null);
                    }
                }
            });

            // The sequence view gets the same handler because only one of the two scene views is
            // visible at a time, whichever mode is active.
            sequenceNightlightScene.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mType.equals(TYPE_PROGRAM)) {
                        SceneDialogFragment.instantiate(PIRItemFragment.this.mLastScenePage,
                                2,
                                true,
                                mPIRConfig.nightLightModeType,
                                mPIRConfig.nightLightScene,
                                false)
                                .show(PIRItemFragment.this.getChildFragmentManager(), null);
                    }
                }
            });
            nightlightBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label follows every progress change, including programmatic setProgress
                    // calls such as the one in onFavoriteClick.
                    nightlightBrightnessTextView.setText(StringUtils.getAsPercent(nightlightBrightnessSeekBar.getProgress()));
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The value is stored only in the night-light dialog. In the other types this
                    // section is hidden, so only the label changes.
                    if (mType.equals(TYPE_NIGHTLIGHT_MODE)) {
                        nightlightBrightnessTextView.setText(StringUtils.getAsPercent(seekBar.getProgress()));
                        mPIRConfig.nightlightBrightness = seekBar.getProgress();
                    }
                }
            });

            /**** MOTION SENSOR MODE */
            if (mPIRConfig.motionSensorModeType == 0) {
                // This mirrors the night-light block above, using the motion-sensor mode type and
                // scene.
                colorMotionSensorScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
                sequenceMotionSensorScene.setVisibility(View.GONE);
            } else if (mPIRConfig.motionSensorModeType == 1) {
                colorMotionSensorScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene)));
                sequenceMotionSensorScene.setVisibility(View.GONE);
            } else {
                Sequence motionSensorScene = (Sequence) mPIRConfig.motionSensorScene;
                int[] seq = new int[motionSensorScene.colors.size()];
                for (int i = 0; i < seq.length; i++) seq[i] = motionSensorScene.colors.get(i);
                GradientDrawable sequence = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, seq);
                sequenceMotionSensorScene.setImageDrawable(sequence);
                colorMotionSensorScene.setVisibility(View.GONE);
            }

            // The variable is reused from the night-light tint; the same index rules apply to
            // motion-sensor sequences.
            color = null;
            if(mPIRConfig.motionSensorModeType == 0) {;
                color = ColorStateList.valueOf (ColorTemperaturePicker.getColor ((int) mPIRConfig.motionSensorScene));
            } else if(mPIRConfig.motionSensorModeType == 1) {
                color = ColorStateList.valueOf( Color.HSVToColor( (float[]) mPIRConfig.motionSensorScene));
            } else {
                if (((Sequence) mPIRConfig.motionSensorScene).preset == 12)
                    color = ColorStateList.valueOf( ((Sequence) mPIRConfig.motionSensorScene).colors.get(6));
                else
                    color = ColorStateList.valueOf( ((Sequence) mPIRConfig.motionSensorScene).colors.get(3));
            }

            AbsSeekBarCompat.setThumbTintList     (motionSensorBrightnessSeekBar, color);
            AbsSeekBarCompat.setProgressTintList (motionSensorBrightnessSeekBar, color);

            /* SET LISTENERS */
            colorMotionSensorScene.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mType.equals(TYPE_PROGRAM)) {
                        // Same picker call as for the night-light scene, seeded with the
                        // motion-sensor mode type and scene.
                        SceneDialogFragment.instantiate(PIRItemFragment.this.mLastScenePage,
                                2,
                                true,
                                mPIRConfig.motionSensorModeType,
                                mPIRConfig.motionSensorScene,
                                false)
                                .show(PIRItemFragment.this.getChildFragmentManager(), null);
                    }
                }
            });

            sequenceMotionSensorScene.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mType.equals(TYPE_PROGRAM)) {
                        SceneDialogFragment.instantiate(PIRItemFragment.this.mLastScenePage,
                                2,
                                true,
                                mPIRConfig.motionSensorModeType,
                                mPIRConfig.motionSensorScene,
                                false)
                                .show(PIRItemFragment.this.getChildFragmentManager(), null);
                    }
                }
            });

            motionSensorBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    motionsensorBrightnessTextView.setText(StringUtils.getAsPercent(motionSensorBrightnessSeekBar.getProgress()));
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Brightness is stored only in the motion-sensor dialog, when the user
                    // releases the bar.
                    if (mType.equals(TYPE_MOTION_SENSOR)) {
                        motionsensorBrightnessTextView.setText(StringUtils.getAsPercent(seekBar.getProgress()));
                        mPIRConfig.motionSensorBrightness = seekBar.getProgress();
                    }
                }
            });

            motionSensorSensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label is computed from progress times 2, so it uses the same thresholds
                    // as the stored value. For example, bar step 2 becomes 4, which reads
                    // "medium".
                    motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(motionSensorSensitivitySeekBar.getProgress() * 2));
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mType.equals(TYPE_MOTION_SENSOR)) {
                        motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(motionSensorSensitivitySeekBar.getProgress() * 2));
                        // The stored sensitivity is always even, from 0 to 8, because the bar's
                        // maximum is 4.
                        mPIRConfig.motionSensorSensitivity = seekBar.getProgress() * 2;
                    }
                }
            });

            motionSensorTimeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int timeout = motionSensorTimeoutSeekBar.getProgress() * 10;
                    // At step 0 the duration would be 0. It is raised to MIN_TIMEOUT_DURATION, so
                    // the label never shows less than the minimum.
                    if(timeout < PIRConfig.MIN_TIMEOUT_DURATION) timeout = PIRConfig.MIN_TIMEOUT_DURATION;
                    motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(timeout));
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mType.equals(TYPE_MOTION_SENSOR)) {
                        int timeout = motionSensorTimeoutSeekBar.getProgress() * 10;
                        if(timeout < PIRConfig.MIN_TIMEOUT_DURATION) timeout = PIRConfig.MIN_TIMEOUT_DURATION;
                        motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(timeout));
                        // Dividing by 10 turns the duration back into bar steps. Integer division
                        // drops any remainder, so a raised minimum that is not a multiple of 10 is
                        // rounded down when stored.
                        mPIRConfig.motionSensorTimeout = timeout/10;
                    }
                }
            });
        } else {
            // Without a parent config the dialog keeps its views in their initial state.
            Log.e(this, "currentPIRConfig is null !");
        }
    }

    /**
     * The window only exists once the dialog is started, so the full-screen size and dialog
     * animation are set here. getDialog is null when the fragment is shown embedded rather than as
     * a dialog, which the null check covers.
     */
    @Override public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Removing the listener here means device replies arriving after the views are torn down no
     * longer reach them. The matching registration is in onCreate.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
        deviceController.unregisterDeviceListener(mListener);
    }

    /**
     * Sets the static mType before the fragment is created; the switch has no effect, and the
     * type is also put in the arguments bundle. mType is later used in switch statements, which throw on null,
     * so callers pass one of the TYPE_ constants.
     */
    public static PIRItemFragment instantiate(String type) {
        Bundle args = new Bundle();
        mType = type;
        args.putString("type", type);
        switch (mType) {
            case TYPE_LUMINOSITY_THRESOLD:
            case TYPE_NIGHTLIGHT_MODE:
            case TYPE_MOTION_SENSOR:
                break;
        }

        PIRItemFragment fragment = new PIRItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps a stored sensitivity to a label in buckets of two: 0–1 very low, 2–3 low, 4–5 medium,
     * 6–7 high, 8 and above very high. Negative values fall into very low.
     */
    public String getMotionSensorSensitivity(int value) {
        if (value < 2) return getString(R.string.very_low);
        else if (value < 4) return getString(R.string.low);
        else if (value < 6) return getString(R.string.medium);
        else if (value < 8) return getString(R.string.high);
        else return getString(R.string.very_high);
    }

    @Override
    public void onFavoriteClick(Favorite favorite) {
        // A favorite is applied only in the two mode dialogs. Its lightMode becomes the mode type,
        // and the picker page is remembered as 0.
        if (mType == TYPE_NIGHTLIGHT_MODE) {

            mLastScenePage = 0;
            mPIRConfig.nightLightModeType = favorite.lightMode;

            float[] colorHSV = new float[3];
            // The favorite's colour is converted to HSV only for mode type 1. Mode type 0 uses
            // whiteTemperature instead.
            if (mPIRConfig.nightLightModeType == 1) Color.colorToHSV(favorite.color, colorHSV);

            ColorStateList filter = null;
            if(mPIRConfig.nightLightModeType == 0) {
                mPIRConfig.nightLightScene = favorite.whiteTemperature;
                // A favorite carries separate brightness values for white and colour, so the
                // brightness taken depends on the mode type.
                mPIRConfig.nightlightBrightness = favorite.whiteBrightness;
                colorNightlightScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor ((int) mPIRConfig.nightLightScene)));
                filter = ColorStateList.valueOf (ColorTemperaturePicker.getColor ((int) mPIRConfig.nightLightScene));
            } else {
                mPIRConfig.nightLightScene = colorHSV;
                mPIRConfig.nightlightBrightness = favorite.colorBrightness;
                colorNightlightScene.setImageDrawable(new ColorDrawable(Color.HSVToColor ((float[]) mPIRConfig.nightLightScene)));
                filter = ColorStateList.valueOf( Color.HSVToColor( (float[]) mPIRConfig.nightLightScene));
            }

            /* MODIFY THE UI */
            sequenceNightlightScene.setVisibility(View.GONE);
            colorNightlightScene.setVisibility(View.VISIBLE);
            // Setting progress triggers the bar's onProgressChanged, which refreshes the percent
            // label. The config's brightness was already assigned above.
            nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
            AbsSeekBarCompat.setThumbTintList     (nightlightBrightnessSeekBar, filter);
            AbsSeekBarCompat.setProgressTintList (nightlightBrightnessSeekBar, filter);

        } else if (mType == TYPE_MOTION_SENSOR) {

            mLastScenePage = 0;
            // This mirrors the night-light branch for the motion-sensor fields.
            mPIRConfig.motionSensorModeType = favorite.lightMode;

            float[] colorHSV = new float[3];
            if (mPIRConfig.motionSensorModeType == 1) Color.colorToHSV(favorite.color, colorHSV);

            ColorStateList filter = null;
            if(mPIRConfig.motionSensorModeType == 0) {
                mPIRConfig.motionSensorScene = favorite.whiteTemperature;
                mPIRConfig.motionSensorBrightness = favorite.whiteBrightness;
                colorMotionSensorScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor ((int) mPIRConfig.motionSensorScene)));
                filter = ColorStateList.valueOf (ColorTemperaturePicker.getColor ((int) mPIRConfig.motionSensorScene));
            } else {
                mPIRConfig.motionSensorScene = colorHSV;
                mPIRConfig.motionSensorBrightness = favorite.colorBrightness;
                colorMotionSensorScene.setImageDrawable(new ColorDrawable(Color.HSVToColor ((float[]) mPIRConfig.motionSensorScene)));
                filter = ColorStateList.valueOf( Color.HSVToColor( (float[]) mPIRConfig.motionSensorScene));
            }

            /* MODIFY THE UI */
            sequenceMotionSensorScene.setVisibility(View.GONE);
            colorMotionSensorScene.setVisibility(View.VISIBLE);
            motionSensorBrightnessSeekBar.setProgress(mPIRConfig.motionSensorBrightness);
            // The sensitivity and timeout bars are re-synced as well, converting stored
            // sensitivity back to bar steps by halving it.
            motionSensorSensitivitySeekBar.setProgress(mPIRConfig.motionSensorSensitivity / 2);
            motionSensorTimeoutSeekBar.setProgress(mPIRConfig.motionSensorTimeout);
            AbsSeekBarCompat.setThumbTintList     (motionSensorBrightnessSeekBar, filter);
            AbsSeekBarCompat.setProgressTintList (motionSensorBrightnessSeekBar, filter);
        }
    }

    @Override
    public void onSequenceClick(Sequence sequence) {
        // A chosen sequence always sets mode type 2 and remembers picker page 2. The Sequence
        // object is stored as it is.
        if (mType == TYPE_NIGHTLIGHT_MODE) {

            mLastScenePage = 2;
            mPIRConfig.nightLightModeType = 2;
            mPIRConfig.nightLightScene = sequence;

            /* MODIFY THE UI */
            colorNightlightScene.setVisibility(View.GONE);
            sequenceNightlightScene.setVisibility(View.VISIBLE);

            // The gradient takes every colour in the sequence, in order, from left to right.
            int[] seq = new int[sequence.colors.size()];
            for (int i = 0; i < seq.length; i++) seq[i] = sequence.colors.get(i);
            GradientDrawable sequenceDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, seq);
            sequenceNightlightScene.setImageDrawable(sequenceDrawable);

            ColorStateList color;
            // The same index rule as in onActivityCreated: index 6 for preset 12, index 3
            // otherwise.
            if (((Sequence) mPIRConfig.nightLightScene).preset == 12)
                color = ColorStateList.valueOf( ((Sequence) mPIRConfig.nightLightScene).colors.get(6));
            else
                color = ColorStateList.valueOf( ((Sequence) mPIRConfig.nightLightScene).colors.get(3));
            AbsSeekBarCompat.setThumbTintList     (nightlightBrightnessSeekBar, color);
            AbsSeekBarCompat.setProgressTintList (nightlightBrightnessSeekBar, color);

        } else if (mType == TYPE_MOTION_SENSOR) {

            // This mirrors the night-light branch for the motion-sensor scene and brightness bar.
            mLastScenePage = 2;
            mPIRConfig.motionSensorModeType = 2;
            mPIRConfig.motionSensorScene = sequence;

            /* MODIFY THE UI */
            colorMotionSensorScene.setVisibility(View.GONE);
            sequenceMotionSensorScene.setVisibility(View.VISIBLE);

            int[] seq = new int[sequence.colors.size()];
            for (int i = 0; i < seq.length; i++) seq[i] = sequence.colors.get(i);
            GradientDrawable sequenceDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, seq);
            sequenceMotionSensorScene.setImageDrawable(sequenceDrawable);

            ColorStateList color;
            if (((Sequence) mPIRConfig.motionSensorScene).preset == 12)
                color = ColorStateList.valueOf( ((Sequence) mPIRConfig.motionSensorScene).colors.get(6));
            else
                color = ColorStateList.valueOf( ((Sequence) mPIRConfig.motionSensorScene).colors.get(3));
            AbsSeekBarCompat.setThumbTintList     (motionSensorBrightnessSeekBar, color);
            AbsSeekBarCompat.setProgressTintList (motionSensorBrightnessSeekBar, color);
        }
    }

    @Override
    public void onColorTemperatureClick(int modeType, int color) {
        // Mode type 0 stores the colour argument as it is, as a temperature value drawn through
        // ColorTemperaturePicker. Mode type 1 stores its HSV form. For example, modeType 1 with
        // opaque red gives {0, 1, 1}. Brightness is not changed, and the page is remembered as 1.
        if (mType == TYPE_NIGHTLIGHT_MODE) {

            mLastScenePage = 1;
            mPIRConfig.nightLightModeType = modeType;

            float[] colorHSV = new float[3];
            if (mPIRConfig.nightLightModeType == 1) Color.colorToHSV(color, colorHSV);
            // Autoboxing puts an Integer in the scene field for mode type 0, which the (int) casts
            // elsewhere unbox.
            mPIRConfig.nightLightScene = (mPIRConfig.nightLightModeType == 0 ? color : colorHSV);

            /* MODIFY THE UI */
            if (mPIRConfig.nightLightModeType == 0)
                colorNightlightScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor ((int) mPIRConfig.nightLightScene)));
            else colorNightlightScene.setImageDrawable(new ColorDrawable(Color.HSVToColor ((float[]) mPIRConfig.nightLightScene)));
            colorNightlightScene.setVisibility(View.VISIBLE);
            sequenceNightlightScene.setVisibility(View.GONE);

            ColorStateList filter = null;
            if (mPIRConfig.nightLightModeType == 0)
                filter = ColorStateList.valueOf (ColorTemperaturePicker.getColor ((int) mPIRConfig.nightLightScene));
            else filter = ColorStateList.valueOf (Color.HSVToColor ((float[]) mPIRConfig.nightLightScene));
            AbsSeekBarCompat.setThumbTintList     (nightlightBrightnessSeekBar, filter);
            AbsSeekBarCompat.setProgressTintList (nightlightBrightnessSeekBar, filter);

        } else if (mType == TYPE_MOTION_SENSOR) {

            // This mirrors the night-light branch for the motion-sensor scene, mode type and
            // brightness-bar tint.
            mLastScenePage = 1;
            mPIRConfig.motionSensorModeType = modeType;

            float[] colorHSV = new float[3];
            if (mPIRConfig.motionSensorModeType == 1) Color.colorToHSV(color, colorHSV);
            mPIRConfig.motionSensorScene = (mPIRConfig.motionSensorModeType == 0 ? color : colorHSV);

            /* MODIFY THE UI */
            if (mPIRConfig.motionSensorModeType == 0)
                colorMotionSensorScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor ((int) mPIRConfig.motionSensorScene)));
            else colorMotionSensorScene.setImageDrawable(new ColorDrawable(Color.HSVToColor ((float[]) mPIRConfig.motionSensorScene)));
            colorMotionSensorScene.setVisibility(View.VISIBLE);
            sequenceMotionSensorScene.setVisibility(View.GONE);

            ColorStateList filter = null;
            if (mPIRConfig.motionSensorModeType == 0)
                filter = ColorStateList.valueOf (ColorTemperaturePicker.getColor ((int) mPIRConfig.motionSensorScene));
            else filter = ColorStateList.valueOf (Color.HSVToColor ((float[]) mPIRConfig.motionSensorScene));
            AbsSeekBarCompat.setThumbTintList     (motionSensorBrightnessSeekBar, filter);
            AbsSeekBarCompat.setProgressTintList (motionSensorBrightnessSeekBar, filter);
        }
    }
}
