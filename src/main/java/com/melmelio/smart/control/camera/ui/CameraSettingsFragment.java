/*
 * Shows and edits a camera's settings screen: motion and sound detection levels, recorded clip
 * length, image rotation, doorbell chime, sleep mode and SD card state. Values arrive through
 * onRead, mainly as one positional "fenrofen_camera_params" reply. They are kept as mutable
 * Triplet fields that both drive the labels and are edited in place before being written back. A
 * row tap opens a selector dialog, whose choice returns through onDialogItemSelected as a
 * controller write, and onWrite applies the controller's confirmation to the labels. controlUI
 * runs on resume, on becoming visible and on connection changes, and greys every row while the
 * first controller is offline.
 */
package com.melmelio.smart.control.camera.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.util.Triplet;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.ItemSelectorDialog;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;

/**
 * Acts as its own click, long-click and selector-dialog listener, so each handler dispatches on
 * the view id, which is also passed as the dialog id.
 */
public class CameraSettingsFragment extends DeviceControlFragment implements View.OnClickListener, View.OnLongClickListener, ItemSelectorDialog.OnDialogSelectItemListener {
    private final static String TAG = CameraSettingsFragment.class.getSimpleName();

    private LinearLayout mSleepModeLayout;
    private TextView mSleepModeText;
    private TextView mSleepModeDesc;
    private LinearLayout mMotionDetectionLayout;
    private LinearLayout mSoundDetectionLayout;
    private LinearLayout mVideoSettingsLayout;
    private LinearLayout mRotateLayout;
    private LinearLayout mChimeLayout;
    private LinearLayout mSDLayout;
    private TextView mSdCardStatusText;
    private TextView mSdCardStatus;

    private TextView mMotionDetectionText;
    private TextView mMotionDetectionValue;
    private TextView mSoundDetectionText;
    private TextView mSoundDetectionValue;
    private TextView mVideoSettingsValue;
    private TextView mVideoSettingsText;
    private TextView mRotateText;
    private SwitchCompat mRotateSwitch;
    private TextView mChimeText;
    private SwitchCompat mChimeSwitch;

    /**
     * Last motion detection state: first is the on flag, and 0 or -1 reads as off; third is the
     * sensitivity level. It stays null until a params read arrives, and while null
     * onDialogItemSelected writes nothing for this row.
     */
    private Triplet<Integer, Integer, Integer> mMotionDetection;
    /**
     * Sound detection state, laid out like mMotionDetection except that the level sits in second.
     */
    private Triplet<Integer, Integer, Integer> mSoundDetection;
    /**
     * Recording setting: first 0 or -1, or second -1, reads as continuous recording; otherwise
     * second holds the clip size constant.
     */
    private Triplet<Integer, Integer, Integer> mVideoSettings;
    /**
     * SD card state: first is a status code, and second and third are texts handed to mSDDialog. A
     * status of 0 makes the SD row ignore taps.
     */
    private Triplet<Integer, String, String> mSDCardInfo;
    /**
     * Set when the matching detection reads as off; checkVideoSettings greys the video row only
     * when both flags are true.
     */
    private boolean mMovingDetectionOff = false;
    private boolean mSoundDetectionOff = false;
    /**
     * True while the video selector shows the list without continuous recording.
     */
    private boolean mVideoNoContinue = false;
    /**
     * Kept so that a successful "fenrofen_camera_sleep_time" write can call releaseUI on the
     * dialog that started it.
     */
    private CameraScheduleDialogFragment mScheduleDialog;
    /**
     * Kept so that format progress and SD info replies can be pushed into the dialog while it is
     * open.
     */
    private CameraSDDialogFragment mSDDialog;

    /**
     * Not final, so it can be reassigned before onCreateView inflates it.
     */
    public static int LAYOUT_ID = R.layout.fragment_camera_settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only bound here; their values stay as laid out until the first onRead reply
        // fills them.
        View view = inflater.inflate(LAYOUT_ID, container, false);

        mSleepModeLayout = (LinearLayout) view.findViewById(R.id.sleep_mode_layout);
        mSleepModeText = (TextView) view.findViewById(R.id.sleep_mode_text);
        mSleepModeDesc = (TextView) view.findViewById(R.id.sleep_mode_desc);
        mMotionDetectionLayout = (LinearLayout) view.findViewById(R.id.motion_detection_layout);
        mSoundDetectionLayout = (LinearLayout) view.findViewById(R.id.sound_detection_layout);
        mVideoSettingsLayout = (LinearLayout) view.findViewById(R.id.video_option_layout);
        mRotateLayout = (LinearLayout) view.findViewById(R.id.rotate_layout);
        mChimeLayout = (LinearLayout) view.findViewById(R.id.chime_layout);
        mSDLayout = (LinearLayout) view.findViewById(R.id.sd_card_layout);
        mSdCardStatusText = (TextView) view.findViewById(R.id.sd_card_text);
        mSdCardStatus = (TextView) view.findViewById(R.id.sd_card_status);
        mMotionDetectionText = (TextView) view.findViewById(R.id.motion_detection_text);
        mMotionDetectionValue = (TextView) view.findViewById(R.id.motion_detection_value);
        mSoundDetectionText = (TextView) view.findViewById(R.id.sound_detection_text);
        mSoundDetectionValue = (TextView) view.findViewById(R.id.sound_detection_value);
        mVideoSettingsValue = (TextView) view.findViewById(R.id.video_option_value);
        mVideoSettingsText = (TextView) view.findViewById(R.id.video_option_text);
        mRotateText = (TextView) view.findViewById(R.id.rotate_text);
        mRotateSwitch = (SwitchCompat) view.findViewById(R.id.rotate_switch);
        mChimeText = (TextView) view.findViewById(R.id.chime_text);
        mChimeSwitch = (SwitchCompat) view.findViewById(R.id.chime_switch);

        // The sound detection and sleep mode rows are hidden only when the device is a FenrofenDevice
        // whose non-null property list lacks the matching allow flag.
        if (getItem() instanceof DeviceItem) {
            if (((DeviceItem) getItem()).device instanceof FenrofenDevice) {
                ArrayList<String> props = ((DeviceItem) getItem()).device.getProperties();
                if (props != null) {
                    if (!props.contains("fenrofen_camera_sound_detection_allowed")) {
                        mSoundDetectionLayout.setVisibility(View.GONE);
                    }
                    if (!props.contains("fenrofen_camera_standby_allowed")) {
                        mSleepModeLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Every row goes through onClick, where the view id picks the action.
        mSDLayout.setOnClickListener(this);
        mRotateLayout.setOnClickListener(this);
        mChimeLayout.setOnClickListener(this);
        mMotionDetectionLayout.setOnClickListener(this);
        mSoundDetectionLayout.setOnClickListener(this);
        mVideoSettingsLayout.setOnClickListener(this);
        mSleepModeLayout.setOnClickListener(this);
        // A long press on the sleep mode row opens the schedule editor instead of the mode list.
        mSleepModeLayout.setOnLongClickListener(this);

        // Only doorbells show the chime row; onActivityCreated later hides most of the other rows
        // for them.
        if (isDoorbell()) {
            mChimeLayout.setVisibility(View.VISIBLE);
        } else {
            mChimeLayout.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Enables or greys every row from the connection state of the first controller. With no
     * activity or no controllers, mDevice stays null and everything reads as offline.
     */
    private void controlUI() {
        DeviceController mDevice = null;
        if (this.mActivity != null) {
            if ((getControllers() != null) && (getControllers().size() > 0)) {
                mDevice = getControllers().get(0);
            }
        }

        if ((getActivity() != null) && (getActivity() instanceof DeviceControlActivity)) {
            ((DeviceControlActivity) getActivity()).getFirstStartPreviewFlag();
        }

        // Only a controller that reports itself connected enables the rows.
        boolean deviceOnline = mDevice != null && mDevice.isConnected();
        boolean enabled = deviceOnline;

        mSDLayout.setEnabled(enabled);
        mRotateLayout.setEnabled(enabled);
        mChimeLayout.setEnabled(enabled);
        mMotionDetectionLayout.setEnabled(enabled);
        mSoundDetectionLayout.setEnabled(enabled);
        mVideoSettingsLayout.setEnabled(enabled);
        mSleepModeLayout.setEnabled(enabled);

        // Text colours follow the same flag: white when enabled, light grey when not.
        mSdCardStatusText.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));
        mSdCardStatus.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));

        mMotionDetectionText.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));
        mMotionDetectionValue.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));

        mSoundDetectionText.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));
        mSoundDetectionValue.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));

        mVideoSettingsText.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));
        mVideoSettingsValue.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));

        mRotateText.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));
        mChimeText.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));

        mSleepModeText.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));
        mSleepModeDesc.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.light_grey));

        // checkVideoSettings can re-enable the video row, so it runs only when online; offline,
        // that row stays disabled along with the rest.
        if (enabled) {
            checkVideoSettings();
        }
    }

    @Override
    public void deviceOffline() {
        // Both connection callbacks just rerun controlUI, which reads the live state itself.
        controlUI();
    }

    @Override
    public void deviceOnline() {
        controlUI();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so for a doorbell these rows are hidden after the chime row was
        // made visible, leaving only the chime and SD card rows.
        super.onActivityCreated(savedInstanceState);

        if (isDoorbell()) {
            disableUIForDoorbell();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page not shown to the user skips the refresh; setUserVisibleHint runs controlUI once
        // the page becomes visible.
        if (!getUserVisibleHint()) {
            return;
        }

        controlUI();
    }

    @Override
    public void onConnected(DeviceController ctrl) {
        super.onConnected(ctrl);

        Activity activity = getActivity();
        if (activity != null && activity.isFinishing()) {
            return;
        }
    }

    /**
     * Hides the rows a doorbell doesn't use; the SD card and chime rows keep their visibility.
     */
    private void disableUIForDoorbell() {
        mRotateLayout.setVisibility(View.GONE);
        mMotionDetectionLayout.setVisibility(View.GONE);
        mSoundDetectionLayout.setVisibility(View.GONE);
        mVideoSettingsLayout.setVisibility(View.GONE);
        mSleepModeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onRead(DeviceController ctrl, final String action, Object... objects) {
        super.onRead(ctrl, action, objects);

        Activity activity = getActivity();
        // Replies can arrive after the activity is gone or finishing, and views are left alone
        // then.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        switch (action) {
            // objects is positional: 0 motion, 1 sound, 2 SD card, 3 video, 4 rotation, 5 sleep
            // mode name, 6 chime. With a shorter array, missing detection and video entries read
            // as off or continuous, a missing SD entry as other errors and a missing rotation as
            // unchecked, while missing sleep mode or chime entries leave their rows unchanged.
            case "fenrofen_camera_params": {
                if (objects != null) {
                    // The success notice goes to the activity only while this page is visible.
                    if (getUserVisibleHint()) {
                        ((DeviceControlActivity) getActivity())
                                .notify(getContext(), "SUCCEED_MESSAGE");
                    }

                    // The flag is reset before parsing, so a value that now reads as on clears an
                    // earlier off.
                    mMovingDetectionOff = false;
                    mMotionDetection = objects.length > 0 ? (Triplet<Integer, Integer, Integer>) objects[0] : null;
                    // Example: first 1 with third MOVEMENT_DETECTION_MEDIUM_LEVEL shows medium;
                    // first 0 shows off whatever the level; any on level other than high or medium
                    // shows low.
                    if ((mMotionDetection == null) || (mMotionDetection.getFirst() == -1 || mMotionDetection.getFirst() == 0 || mMotionDetection.getThird() == -1)) {
                        // We have -1 or zero value if current movement state is off
                        mMotionDetectionValue.setText(R.string.off);
                        mMovingDetectionOff = true;
                    } else {
                        if (mMotionDetection.getThird() == FenrofenController.MOVEMENT_DETECTION_HIGH_LEVEL) {
                            mMotionDetectionValue.setText(R.string.high);
                        } else if (mMotionDetection.getThird() == FenrofenController.MOVEMENT_DETECTION_MEDIUM_LEVEL) {
                            mMotionDetectionValue.setText(R.string.medium);
                        } else {
                            mMotionDetectionValue.setText(R.string.low);
                        }
                    }

                    mSoundDetection = objects.length > 1 ? (Triplet<Integer, Integer, Integer>) objects[1] : null;
                    mSoundDetectionOff = false;
                    // Sound keeps its level in second: first 1 with second
                    // SOUND_DETECTION_HIGH_LEVEL shows high.
                    if ((mSoundDetection == null) || (mSoundDetection.getFirst() == -1 || mSoundDetection.getFirst() == 0 || mSoundDetection.getSecond() == -1)) {
                        // We have -1 or zero value if current sound state is off
                        mSoundDetectionValue.setText(R.string.off);
                        mSoundDetectionOff = true;
                    } else {
                        if (mSoundDetection.getSecond() == FenrofenController.SOUND_DETECTION_HIGH_LEVEL) {
                            mSoundDetectionValue.setText(R.string.high);
                        } else if (mSoundDetection.getSecond() == FenrofenController.SOUND_DETECTION_MEDIUM_LEVEL) {
                            mSoundDetectionValue.setText(R.string.medium);
                        } else {
                            mSoundDetectionValue.setText(R.string.low);
                        }
                    }

                    // Runs after both off flags are refreshed, so the video row reflects this
                    // reply.
                    checkVideoSettings();

                    mSDCardInfo = objects.length > 2 ? (Triplet<Integer, String, String>) objects[2] : null;
                    // Status codes map to labels: 0 none, 4 or 6 unsupported, 3 formatting, 1 or 5
                    // installed; any other code, or no entry, shows other errors.
                    if (mSDCardInfo != null && mSDCardInfo.getFirst() == 0) {
                        mSdCardStatus.setText(R.string.cam_sdcard_none);
                    } else if ((mSDCardInfo != null) && (mSDCardInfo.getFirst() == 4 || mSDCardInfo.getFirst() == 6)) {
                        mSdCardStatus.setText(R.string.sd_card_unsupported);
                    } else if ((mSDCardInfo != null) && (mSDCardInfo.getFirst() == 3)) {
                        mSdCardStatus.setText(R.string.sd_card_formatting);
                    } else if ((mSDCardInfo != null) && (mSDCardInfo.getFirst() == 1 || mSDCardInfo.getFirst() == 5)) {
                        mSdCardStatus.setText(R.string.cam_sdcard_installed);
                    } else {
                        mSdCardStatus.setText(R.string.sd_card_other_errors);
                    }


                    mVideoSettings = objects.length > 3 ? (Triplet<Integer, Integer, Integer>) objects[3] : null;
                    // Example: first 1 with second VIDEO_SETTINGS_MEDIUM_SIZE shows two minutes;
                    // here any size other than low or medium shows three minutes.
                    if ((mVideoSettings == null) || (mVideoSettings.getFirst() == -1 || mVideoSettings.getFirst() == 0) || mVideoSettings.getSecond() == -1) {
                        mVideoSettingsValue.setText(R.string.cam_recordevent_continue);
                    } else {
                        if (mVideoSettings.getSecond() == FenrofenController.VIDEO_SETTINGS_LOW_SIZE) {
                            mVideoSettingsValue.setText(R.string.one_min);

                        } else if (mVideoSettings.getSecond() == FenrofenController.VIDEO_SETTINGS_MEDIUM_SIZE) {
                            mVideoSettingsValue.setText(R.string.two_min);
                        } else {
                            mVideoSettingsValue.setText(R.string.three_min);
                        }
                    }

                    // The cast unboxes a Boolean; with no entry, the switch is set unchecked.
                    boolean rotate = objects.length > 4 ? (boolean) objects[4] : false;
                    mRotateSwitch.setChecked(rotate);

                    if (objects.length > 5) {
                        // The mode name is turned into a triplet whose first element is the text
                        // shown.
                        Triplet<String, String, String> sleepMode = FenrofenController.getSleepByMode((String) objects[5]);
                        mSleepModeDesc.setText(sleepMode.getFirst());
                    }
                    if (objects.length > 6) {
                        boolean chimeState = (boolean) objects[6];
                        mChimeSwitch.setChecked(chimeState);
                    }
                }
                break;
            }
            case "fenrofen_camera_get_formating_percentage": {
                // objects holds status, percent text and format state. Statuses 0 and 1 both
                // forward to the dialog, and any other status is ignored.
                final int action_status = (int) objects[0];
                String formatingPercent = (String) objects[1];
                final int formatingState = (int) objects[2];
                if (getActivity() != null && !getActivity().isFinishing()) {
                    switch (action_status) {
                        case 0:
                            // The dialog is updated only while it is attached and has a context,
                            // since it may have been dismissed.
                            if (mSDDialog != null && (!mSDDialog.isDetached()) && (mSDDialog.getContext() != null)) {
                                mSDDialog.updateFormatPercent(formatingState, formatingPercent);
                            }
                            break;
                        case 1:
                            if (mSDDialog != null && (!mSDDialog.isDetached()) && (mSDDialog.getContext() != null)) {
                                mSDDialog.updateFormatPercent(formatingState, formatingPercent);
                            }
                            break;
                    }
                }
                break;
            }
            case "fenrofen_camera_get_sd_card_info": {
                // objects[0] selects the shape: status 0 adds a status code, a native text and a
                // localized text at indexes 2 to 4, while status 1 carries no status.
                final int action_status = (int) objects[0];
                final String totalStorage = (String) objects[1];
                if (getActivity() != null && !getActivity().isFinishing()) {

                    ((DeviceControlActivity) getActivity())
                            .notify(getContext(), "SUCCEED_MESSAGE");

                    switch (action_status) {
                        case 0:
                            int sdCardStatus = (int) objects[2];
                            String sdCardStatusNative = (String) objects[3];
                            String sdCardStatusLang = (String) objects[4];

                            // A triplet is created when no params reply has come yet, so the
                            // dialog always receives a non-null value.
                            if (mSDCardInfo == null) {
                                mSDCardInfo = new Triplet<>(1, "", "");
                            }

                            mSDCardInfo.setFirst(sdCardStatus);

                            // Status 3 replaces both texts with the formatting string instead of
                            // the device's own texts.
                            if (sdCardStatus == 3) {
                                mSDCardInfo.setSecond(getString(R.string.sd_card_formatting));
                                mSDCardInfo.setThird(getString(R.string.sd_card_formatting));
                            } else {
                                mSDCardInfo.setSecond(sdCardStatusNative);
                                mSDCardInfo.setThird(sdCardStatusLang);
                            }

                            if (mSDDialog != null && (!mSDDialog.isDetached()) && (mSDDialog.getContext() != null)) {
                                mSDDialog.setSdCardInfo(mSDCardInfo);
                            }

                            // Same status mapping as the params reply; each branch breaks out of
                            // the switch.
                            if (mSDCardInfo.getFirst() == 0) {
                                mSdCardStatus.setText(R.string.cam_sdcard_none);
                                break;
                            } else if ((mSDCardInfo.getFirst() == 4 || mSDCardInfo.getFirst() == 6)) {
                                mSdCardStatus.setText(R.string.sd_card_unsupported);
                                break;
                            } else if (mSDCardInfo.getFirst() == 3) {
                                mSdCardStatus.setText(R.string.sd_card_formatting);
                                break;
                            } else if (mSDCardInfo.getFirst() == 1 || mSDCardInfo.getFirst() == 5) {
                                mSdCardStatus.setText(R.string.cam_sdcard_installed);
                                break;
                            } else {
                                mSdCardStatus.setText(R.string.sd_card_other_errors);
                                break;
                            }

                        // Status 1 stores code 2 with the none text for the dialog; code 2 has no
                        // specific label, and the row shows other errors.
                        case 1:
                            if (mSDCardInfo == null) {
                                mSDCardInfo = new Triplet<>(1, "", "");
                            }

                            mSDCardInfo.setFirst(2);
                            mSDCardInfo.setSecond(getString(R.string.cam_sdcard_none));
                            mSDCardInfo.setThird(getString(R.string.cam_sdcard_none));

                            if (mSDDialog != null && (!mSDDialog.isDetached()) && (mSDDialog.getContext() != null)) {
                                mSDDialog.setSdCardInfo(mSDCardInfo);
                            }

                            mSdCardStatus.setText(R.string.sd_card_other_errors);
                    }
                }
                break;
            }
        }
    }

    /**
     * Example: motion off with sound at medium keeps the row enabled, while both off disables it
     * and greys its texts. Called from controlUI and whenever a reply updates either detection.
     */
    private void checkVideoSettings() {
        if (mMovingDetectionOff && mSoundDetectionOff) {
            mVideoSettingsLayout.setEnabled(false);
            mVideoSettingsText.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
            mVideoSettingsValue.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        } else {
            mVideoSettingsLayout.setEnabled(true);
            mVideoSettingsText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            mVideoSettingsValue.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    @Override
    public void onWrite(DeviceController ctrl, final String action, Object... objects) {
        super.onWrite(ctrl, action, objects);

        Activity activity = getActivity();
        // Same guard as in onRead.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // filter device
        if (ctrl instanceof FenrofenController) {
            // Results are applied only for FenrofenController replies; writes from other controllers
            // are ignored.
            switch (action) {
                // Result code 0 releases the schedule dialog, 1 shows a failure toast, and any
                // other code does nothing.
                case "fenrofen_camera_sleep_time":
                    int errorType = (int) objects[0];
                    if (errorType == 0) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (mScheduleDialog != null) {
                                mScheduleDialog.releaseUI();
                            }
                        }
                    } else if (errorType == 1) {
                        Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                // Codes 14 and 15 both show the text of the confirmed mode passed in objects[1];
                // other codes leave the description as it is.
                case "fenrofen_camera_sleep_mode":
                    errorType = (int) objects[0];
                    if (errorType == 14) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Triplet<String, String, String> sleepMode =
                                    (Triplet<String, String, String>) objects[1];
                            mSleepModeDesc.setText(sleepMode.getFirst());
                        }
                    } else if (errorType == 15) {
                        Triplet<String, String, String> sleepMode =
                                (Triplet<String, String, String>) objects[1];
                        mSleepModeDesc.setText(sleepMode.getFirst());
                    }
                    break;
                // objects holds the parameter id, the result code and then the new value;
                // releaseUI ends the blockUI started by the row tap.
                case "fenrofen_camera_params":
                    errorType = (int) objects[0];
                    int resultType = (int) objects[1];
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        releaseUI();
                    }
                    // The failure toast doesn't stop the update below, so the row shows the value
                    // carried in objects[2] either way.
                    if (resultType == FenrofenController.MESSAGE_ACTION_FAILED) {
                        Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                    Triplet<Integer, Integer, Integer> triplet;
                    switch (errorType) {
                        case FenrofenController.PARAMS_DEVICE_MOVING_DETECTION: // motion detection
                            triplet = (Triplet<Integer, Integer, Integer>) objects[2];
                            mMotionDetection = triplet;
                            mMovingDetectionOff = false;
                            // The reply's triplet replaces the stored one; the off rules and level
                            // mapping match onRead.
                            if ((mMotionDetection == null) || (mMotionDetection.getFirst() == -1 || mMotionDetection.getThird() == -1 || mMotionDetection.getFirst() == 0)) {
                                // We have -1 or zero value if current movement state is off
                                mMotionDetectionValue.setText(R.string.off);
                                mMovingDetectionOff = true;
                            } else {
                                if (mMotionDetection.getThird() == FenrofenController.MOVEMENT_DETECTION_HIGH_LEVEL) {
                                    mMotionDetectionValue.setText(R.string.high);
                                } else if (mMotionDetection.getThird() == FenrofenController.MOVEMENT_DETECTION_MEDIUM_LEVEL) {
                                    mMotionDetectionValue.setText(R.string.medium);
                                } else {
                                    mMotionDetectionValue.setText(R.string.low);
                                }
                            }
                            checkVideoSettings();
                            break;
                        case FenrofenController.PARAMS_DEVICE_MIRRORS: // rotation
                            boolean flipState = (boolean) objects[2];
                            mRotateSwitch.setChecked(flipState);
                            break;
                        case FenrofenController.PARAMS_DEVICE_SOUND_DETECTION: // sound detection
                            triplet = (Triplet<Integer, Integer, Integer>) objects[2];
                            mSoundDetection = triplet;
                            mSoundDetectionOff = false;
                            if ((mSoundDetection == null) || (mSoundDetection.getFirst() == -1 || mSoundDetection.getSecond() == -1 || mSoundDetection.getFirst() == 0)) {
                                // We have -1 or zero value if current sound detection state is off
                                mSoundDetectionOff = true;
                                mSoundDetectionValue.setText(R.string.off);
                            } else {
                                if (mSoundDetection.getSecond() == FenrofenController.SOUND_DETECTION_HIGH_LEVEL) {
                                    mSoundDetectionValue.setText(R.string.high);
                                } else if (mSoundDetection.getSecond() == FenrofenController.SOUND_DETECTION_MEDIUM_LEVEL) {
                                    mSoundDetectionValue.setText(R.string.medium);
                                } else {
                                    mSoundDetectionValue.setText(R.string.low);
                                }
                            }
                            checkVideoSettings();
                            break;
                        case FenrofenController.PARAMS_DEVICE_VIDEO_SETTINGS: // video settings
                            triplet = (Triplet<Integer, Integer, Integer>) objects[2];
                            mVideoSettings = triplet;
                            // Same continuous rule as onRead, but here the size test starts from
                            // high, so a size other than high or medium shows one minute.
                            if ((mVideoSettings == null) || (mVideoSettings.getFirst() == -1 || mVideoSettings.getFirst() == 0) || mVideoSettings.getSecond() == -1) {
                                mVideoSettingsValue.setText(R.string.cam_recordevent_continue);
                            } else {
                                if (mVideoSettings.getSecond() == FenrofenController.VIDEO_SETTINGS_HIGH_SIZE) {
                                    mVideoSettingsValue.setText(R.string.three_min);
                                } else if (mVideoSettings.getSecond() == FenrofenController.VIDEO_SETTINGS_MEDIUM_SIZE) {
                                    mVideoSettingsValue.setText(R.string.two_min);
                                } else {
                                    mVideoSettingsValue.setText(R.string.one_min);
                                }
                            }
                            break;
                        case FenrofenController.PARAMS_DEVICE_FORMAT_SD: // SD card format
                            // The dialog is told that formatting began, and the row shows
                            // formatting until a later SD info reply replaces it.
                            if (mSDDialog != null && (!mSDDialog.isDetached()) && (mSDDialog.getContext() != null)) {
                                mSDDialog.formatBegin();
                            }
                            mSdCardStatus.setText(R.string.sd_card_formatting);
                            break;
                        case FenrofenController.PARAMS_DEVICE_CHIME: // chime
                            boolean mute = (boolean) objects[2];
                            // The chime switch takes the boolean carried in objects[2].
                            mChimeSwitch.setChecked(mute);
                            break;
                    }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        DeviceController mDevice = null;
        if (this.mActivity != null) {
            if ((getControllers() != null) && (getControllers().size() > 0)) {
                mDevice = getControllers().get(0);
            }
        }

        if (mDevice != null && isVisibleToUser) {
            if (getResources().getBoolean(R.bool.portrait_only)) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if ((getActivity() != null) && (getActivity() instanceof DeviceControlActivity)) {
                ((DeviceControlActivity) getActivity()).getFirstStartPreviewFlag();
            }

            // Request SD card info unless a Fenrofen device is not connected
            if (!(getItem() instanceof DeviceItem) ||
                    !(((DeviceItem) getItem()).device instanceof FenrofenDevice) ||
                    (mDevice != null && mDevice.isConnected())) {

                ((DeviceControlActivity) getActivity())
                        .notify(getContext(), "PROGRESS_MESSAGE", getString(R.string.please_wait)) ;

                // The reply comes back through onRead under the same action name and fills
                // mSDCardInfo and the SD row.
                mDevice.read("fenrofen_camera_get_sd_card_info");
            }
            controlUI();
        }
    }

    @Override
    public void onClick(View v) {
        DeviceController mDevice = null;
        if (this.mActivity != null) {
            if ((getControllers() != null) && (getControllers().size() > 0)) {
                mDevice = getControllers().get(0);
            }
        }

        // Each case is chosen by the id of the tapped row.
        switch (v.getId()) {
            case R.id.sd_card_layout:
                // No card (status 0) opens nothing; an unknown state, before any reply, still
                // opens the dialog.
                if ((mSDCardInfo != null) && (mSDCardInfo.getFirst() == 0)) {
                    return;
                }
                // A new dialog is created on each tap and kept in mSDDialog for later replies.
                mSDDialog = CameraSDDialogFragment.instantiate();
                mSDDialog.show(getChildFragmentManager(), null);
                break;
            case R.id.rotate_layout:
                // Writes the inverse of the current switch state. The switch itself flips only
                // when onWrite reports PARAMS_DEVICE_MIRRORS back.
                mDevice.write("fenrofen_camera_params", FenrofenController.PARAMS_DEVICE_MIRRORS, !mRotateSwitch.isChecked());
                // Blocks the UI until onWrite calls releaseUI on the params reply.
                blockUI();
                break;
            case R.id.chime_layout:
                // The same inverse-write pattern as rotation, confirmed by onWrite PARAMS_DEVICE_CHIME.
                mDevice.write("fenrofen_camera_params", FenrofenController.PARAMS_DEVICE_CHIME, !mChimeSwitch.isChecked());
                blockUI();
                break;
            case R.id.sleep_mode_layout:
                // Only a FenrofenController with a known current mode opens the list; otherwise
                // the tap does nothing.
                if (mDevice != null && mDevice instanceof FenrofenController) {
                    Triplet<String, String, String> currentMode = ((FenrofenController) mDevice).getSleepByMode();
                    if (currentMode != null) {
                        CharSequence[] items = getResources().getTextArray(R.array.sleep_type);
                        // The current mode's text is passed as the selected entry, and the row id
                        // comes back as the dialog id in onDialogItemSelected.
                        ItemSelectorDialog.instantiate(getResources().getString(R.string.cam_sleepmode),
                                items,
                                -1,
                                currentMode.getFirst(),
                                v.getId(),
                                false,
                                -1)
                                .show(getChildFragmentManager(), null, getActivity());
                    }
                }
                break;
            case R.id.motion_detection_layout:
                if (mDevice != null) {
                    CharSequence[] items = getResources().getTextArray(R.array.detection_level);
                    // The current label text marks the preselected level.
                    ItemSelectorDialog.instantiate(getResources().getString(R.string.cam_movdetect),
                            items,
                            -1,
                            mMotionDetectionValue.getText(),
                            v.getId(),
                            false,
                            -1)
                            .show(getChildFragmentManager(), null, getActivity());
                }
                break;
            case R.id.sound_detection_layout:
                if (mDevice != null) {
                    CharSequence[] items = getResources().getTextArray(R.array.detection_level);
                    ItemSelectorDialog.instantiate(getResources().getString(R.string.cam_soundetect),
                            items,
                            -1,
                            mSoundDetectionValue.getText(),
                            v.getId(),
                            false,
                            -1)
                            .show(getChildFragmentManager(), null, getActivity());
                }
                break;
            case R.id.video_option_layout:
                if (mDevice != null) {
                    CharSequence[] items = getResources().getTextArray(R.array.video_settings);
                    // Reset on each opening, so onDialogItemSelected reads the list that was
                    // actually shown.
                    mVideoNoContinue = false;

                    if (getItem() instanceof DeviceItem) {
                        if (((DeviceItem) getItem()).device instanceof FenrofenDevice) {
                            FenrofenDevice fenrofenDevice = (FenrofenDevice) ((DeviceItem) getItem()).device;
                            // Only devices that report battery_level are checked; all others get
                            // the full list with continuous recording.
                            if (fenrofenDevice.getProperties().contains("battery_level")) {
                                boolean isNewBatteryAPI =
                                        DeviceUtils.isFenrofenDevice(fenrofenDevice);

                                fenrofenDevice.getBatteryLevel();

                                final int DEFAULT_TYPE = -1;

                                // Stays -1 unless DeviceUtils.isFenrofenDevice matched, so the power
                                // type test cannot succeed otherwise.
                                int batteryType = DEFAULT_TYPE;
                                if (isNewBatteryAPI) {
                                    fenrofenDevice.getChargeStatus();
                                    batteryType = fenrofenDevice.getPowerType();
                                    fenrofenDevice.getBatteryPercent();
                                }

                                // Battery-powered devices don't offer continuous recording
                                final int BUILD_IN_TYPE = 0;
                                final int PANEL_TYPE = 2;
                                // The list without continuous recording is used when the power
                                // type is 0 or 2, or, for devices not matched by
                                // DeviceUtils.isFenrofenDevice, when isBatteryOnDevice is true.
                                if ((isNewBatteryAPI &&
                                        (batteryType == BUILD_IN_TYPE || batteryType == PANEL_TYPE)) ||
                                        (!isNewBatteryAPI &&
                                                fenrofenDevice.isBatteryOnDevice())) {
                                    // Index 0 of this list lines up with index 1 of the full list,
                                    // and onDialogItemSelected adjusts for the offset.
                                    items = getResources().getTextArray(R.array.video_settings_no_continue);
                                    mVideoNoContinue = true;
                                }
                            }
                        }
                    }

                    ItemSelectorDialog.instantiate(getResources().getString(R.string.rec_video_duration),
                            items,
                            -1,
                            mVideoSettingsValue.getText(),
                            v.getId(),
                            false,
                            -1)
                            .show(getChildFragmentManager(), null, getActivity());
                }
                break;
        }
    }

    /**
     * A FenrofenController opens the schedule editor unless isAsFriend is true, in which case the
     * press is consumed and nothing is shown.
     */
    @Override
    public boolean onLongClick(View v) {
        DeviceController mDevice = null;
        if (this.mActivity != null) {
            if ((getControllers() != null) && (getControllers().size() > 0)) {
                mDevice = getControllers().get(0);
            }
        }

        if (mDevice != null && mDevice instanceof FenrofenController) {
            if (((FenrofenController) mDevice).isAsFriend()) {
                return true;
            }
            mScheduleDialog = CameraScheduleDialogFragment.instantiate();
            mScheduleDialog.show(getChildFragmentManager(), null);
            return true;
        }
        // Returning false leaves the long press unconsumed when there is no FenrofenController.
        return false;
    }

    @Override
    public void onDialogItemSelected(int dialogId, final String item) {
        DeviceController device = null;
        // item must be a decimal index; Integer.parseInt throws NumberFormatException otherwise,
        // before the controller is looked up.
        int select = Integer.parseInt(item);
        if ((mActivity != null) &&
                (getControllers() != null) &&
                (getControllers().size() > 0)) {
            device = getControllers().get(0);
        }

        if (device != null) {
            if (dialogId == R.id.sleep_mode_layout) {
                final Triplet<String, String, String> sleepMode =
                        FenrofenController.getSleepByMode(select);
                // A null mode skips the write entirely.
                if (sleepMode != null) {
                    final DeviceController controller = device;

                    // A scheduled mode with no times set asks first; a scheduled mode with times
                    // set is written without changing the description, which the later sleep_mode
                    // onWrite reply sets.
                    boolean isScheduled = FenrofenController.isLensScheduled(sleepMode.getSecond());
                    if (isScheduled) {
                        // This path casts the controller to FenrofenController, so a sleep-mode
                        // selection assumes that controller type.
                        if (((FenrofenController) controller).hasNoTimeSet()) {

                            // Cancel writes nothing; the positive button writes the mode, shows
                            // its text at once and opens the schedule editor so times can be set.
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.cam_sleepmode)
                                    .setMessage(R.string.cam_toast_sleep_mode_schedule)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.cam_sleep_schedule_edit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            controller.write("fenrofen_camera_sleep_mode", sleepMode.getSecond());
                                            mSleepModeDesc.setText(sleepMode.getFirst());

                                            dialog.dismiss();

                                            mScheduleDialog = CameraScheduleDialogFragment.instantiate();
                                            mScheduleDialog.show(getChildFragmentManager(), null);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                            return;
                        }
                        controller.write("fenrofen_camera_sleep_mode", sleepMode.getSecond());
                    } else {
                        // Modes that aren't scheduled show their text before the write is
                        // confirmed.
                        mSleepModeDesc.setText(sleepMode.getFirst());
                        controller.write("fenrofen_camera_sleep_mode", sleepMode.getSecond());
                    }
                }
            } else if (dialogId == R.id.motion_detection_layout) {
                Triplet<Integer, Integer, Integer> triplet = mMotionDetection;
                if (triplet != null) {
                    // Example: index 0 writes first 0 (off); index 2 writes first 1 with
                    // MOVEMENT_DETECTION_MEDIUM_LEVEL; index 3 or above gives high. The stored
                    // triplet is changed in place before the device answers.
                    mMotionDetection.setFirst(select == 0 ? 0 : 1);
                    mMotionDetection.setThird(select == 1 ? FenrofenController.MOVEMENT_DETECTION_LOW_LEVEL :
                            (select == 2 ? FenrofenController.MOVEMENT_DETECTION_MEDIUM_LEVEL :
                                    FenrofenController.MOVEMENT_DETECTION_HIGH_LEVEL));
                    device.write("fenrofen_camera_params", FenrofenController.PARAMS_DEVICE_MOVING_DETECTION, mMotionDetection);
                }
            } else if (dialogId == R.id.sound_detection_layout) {
                Triplet<Integer, Integer, Integer> triplet = mSoundDetection;
                if (triplet != null) {
                    // Same mapping for sound, with the level in second.
                    mSoundDetection.setFirst(select == 0 ? 0 : 1);
                    mSoundDetection.setSecond(select == 1 ? FenrofenController.SOUND_DETECTION_LOW_LEVEL :
                            (select == 2 ? FenrofenController.SOUND_DETECTION_MEDIUM_LEVEL :
                                    FenrofenController.SOUND_DETECTION_HIGH_LEVEL));
                    device.write("fenrofen_camera_params", FenrofenController.PARAMS_DEVICE_SOUND_DETECTION, mSoundDetection);
                }
            } else if (dialogId == R.id.video_option_layout) {
                Triplet<Integer, Integer, Integer> triplet = mVideoSettings;
                // Nothing is written until a params read has filled the triplet.
                if (triplet != null) {
                    // Index 0 writes first = 0, which reads back as continuous recording. Indexes
                    // 1 and 2 give low and medium size, and larger indexes give high. The list
                    // without continuous recording starts at index 1 of this mapping.
                    if (mVideoNoContinue) {
                        // Example: picking index 0 in the shorter list becomes 1, which writes
                        // first 1 with VIDEO_SETTINGS_LOW_SIZE.
                        select++;
                    }
                    mVideoSettings.setFirst(select == 0 ? 0 : 1);
                    mVideoSettings.setSecond(select == 1 ? FenrofenController.VIDEO_SETTINGS_LOW_SIZE :
                            (select == 2 ? FenrofenController.VIDEO_SETTINGS_MEDIUM_SIZE :
                                    FenrofenController.VIDEO_SETTINGS_HIGH_SIZE));
                    device.write("fenrofen_camera_params", FenrofenController.PARAMS_DEVICE_VIDEO_SETTINGS, mVideoSettings);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

}
