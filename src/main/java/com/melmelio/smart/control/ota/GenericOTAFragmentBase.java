/*
 * Runs a firmware update for one device, taken from the fragment arguments, after showing its
 * target version and release note. Mesh and plug updates run in a started service, and a broadcast
 * receiver turns that service's state extras into UI changes. Nordic DFU updates run in DfuService
 * and report through the DfuProgressListener callbacks, which map each stage to a negative code
 * for updateProgress. Fenrofen updates are requested through FenrofenController and then tracked
 * by two runnables on mHandler: one polls the upgrade status every 3 seconds, the other checks
 * every 30 seconds that the value has moved. The toolbar and back navigation are locked while an
 * update runs and are released on error, abort, stuck or completion; onDestroy removes the
 * runnables and unregisters the listeners and the receiver.
 */
package com.melmelio.smart.control.ota;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.fenrofen.common.RequestListener;
import com.melmelio.core.fenrofen.utils.CommonUtils;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.error.GattError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firmware update screen for mesh, Nordic DFU, plug and Fenrofen camera devices. Progress comes from
 * DFU callbacks, from broadcasts of the mesh and plug services, or from polling the Fenrofen device.
 */
public class GenericOTAFragmentBase extends Fragment implements DfuProgressListener, DialogInterface.OnDismissListener, View.OnClickListener, DeviceController.DeviceListener{

    /**
     * Saved-state key for mProgress. onActivityCreated replays it only when it is positive, so a
     * saved percentage comes back but a saved negative stage code does not.
     */
    private static final String KEY_PROGRESS = "progress";

    /**
     * Keys written by the static intent builders and read back in onCreate from the fragment
     * arguments.
     */
    public static final String EXTRA_OTA_TYPE = "OTA_TYPE";
    public static final String EXTRA_MODEL_NAME = "MODEL_NAME";
    public static final String EXTRA_RELEASE_NOTE = "RELEASE_NOTE";
    public static final String EXTRA_VERSION = "VERSION";

    public static final int LAYOUT_ID = R.layout.fragment_firmware_upgrade;

    public static final String TAG = GenericOTAFragmentBase.class.getSimpleName();
    /**
     * Extras of the broadcasts handled by the receiver from initReceiver: STATE selects the case,
     * and PROGRESS gives the percentage for any state not handled explicitly.
     */
    public static final String NOTIF_STATE = "STATE";
    public static final String NOTIF_PROGRESS = "PROGRESS";
    public static final String NOTIF_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Set by prepareStartUpdate and cleared by startUpdate. While it is true, onConnected may
     * start the update and onDestroy unregisters this fragment as a device listener.
     */
    private boolean mFwUpgdRequested = false;

    /**
     * Runs both Fenrofen polling runnables, so onDestroy must remove them from this handler or
     * they keep firing against a dead view.
     */
    private final Handler mHandler = new Handler();

    public static final int NO_OF_COUNT_FOR_IGNORING_UPGD_STATUS = 2;

    /**
     * Before any real progress has been seen, a reading of 100 keeps the poll going while this
     * count is above zero. For example, from 2, three readings of 100 in a row give 1, then 0,
     * then stuck. The value -1 marks that a reading below 100 changed, and that is what lets a
     * later stop count as completion.
     */
    private int mNoOfCountForIgnoringUpgdStatus = NO_OF_COUNT_FOR_IGNORING_UPGD_STATUS;

    public static final int NO_OF_COUNT_ALLOWED_FOR_SAME_VALUE_OF_UPGD_STATUS = 10;

    /**
     * Number of repeated identical non-100 readings the 3-second poll tolerates before giving up.
     * Each new value resets it to 10, so about 30 seconds without change ends the poll.
     */
    private int mNoOfCountAllowedForSameValueOfUpgdStatus = NO_OF_COUNT_ALLOWED_FOR_SAME_VALUE_OF_UPGD_STATUS;

    /**
     * Last distinct non-100 reading. Starting at -1 makes the first real reading count as a
     * change.
     */
    private int mOldValueOfUpgdStatus = -1;
    /**
     * Value seen by the previous 30-second check; -1 makes the first check always reschedule
     * instead of reporting stuck.
     */
    private int mLastProgressValueChecked = -1;

    /**
     * Watchdog that runs every 30 seconds, independent of the 3-second poll. If two checks in a
     * row see the same status, it stops the poll and shows the stuck state. For example, readings
     * of 40 at both check times trip it, even if the poll's own repeat budget is not yet spent.
     */
    private Runnable mCheckSameProgresssValue = new Runnable() {
        @Override
        public void run() {
            if(mDevice instanceof FenrofenDevice) {
                Device deviceRefreshed = DeviceManager.getInstance().getDeviceByUUID(mDevice.uuid);
                // Prefers the device instance held by DeviceManager and falls back to mDevice when
                // the uuid is not found there.
                int currentValueOfUpgdStatus = (deviceRefreshed != null ? ((FenrofenDevice) deviceRefreshed).getUpgradeStatus() : ((FenrofenDevice) mDevice).getUpgradeStatus());
                if (mLastProgressValueChecked == currentValueOfUpgdStatus) {
                    // The poll is removed first, so no scheduled poll can redraw progress after
                    // stuck() resets the UI.
                    mHandler.removeCallbacks(mRefreshIotParam);
                    stuck();
                } else {
                    mLastProgressValueChecked = currentValueOfUpgdStatus;
                    mHandler.postDelayed(mCheckSameProgresssValue, 30000);
                }
            }
        }
    };

    /**
     * 3-second poll. It asks the device for its IoT properties, then reads the upgrade status from
     * the cached device record, not from the response string. From that reading it decides whether
     * to poll again, declare completion or declare stuck.
     */
    private Runnable mRefreshIotParam = new Runnable() {
        @Override
        public void run() {
            if(mDevice instanceof FenrofenDevice) {
                FenrofenController.getIotPropertiesFromDevice((FenrofenDevice) mDevice, new RequestListener() {
                    @Override
                    public void onError(int code, String errorMsg) {
                        // On a failed request nothing reposts this runnable, so polling ends here;
                        // both counters are reset so that a retry starts from scratch.
                        Log.e(TAG, "mRefreshIotParam onError code:" + code + "; errorMsg:" + errorMsg);
                        mNoOfCountForIgnoringUpgdStatus = NO_OF_COUNT_FOR_IGNORING_UPGD_STATUS;
                        mNoOfCountAllowedForSameValueOfUpgdStatus = NO_OF_COUNT_ALLOWED_FOR_SAME_VALUE_OF_UPGD_STATUS;
                        mProgressBar.setIndeterminate(true);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        if (!mDevice.modelName.toLowerCase().contains("diobell")) {
                            enableToolbar();
                        }
                        mStartUpdate.setEnabled(true);
                    }

                    @Override
                    public void onItem(String item, int status) {
                        // do nothing
                    }

                    @Override
                    public void onSuccess(String item) {
                        // Decides below whether the poll is rescheduled. When it ends false,
                        // mNoOfCountForIgnoringUpgdStatus tells completion (-1) from stuck
                        // (anything else).
                        boolean stillValidValue = false;
                        Device deviceRefreshed = DeviceManager.getInstance().getDeviceByUUID(mDevice.uuid);

                        int currentValueOfUpgdStatus = (deviceRefreshed != null ? ((FenrofenDevice) deviceRefreshed).getUpgradeStatus() : ((FenrofenDevice) mDevice).getUpgradeStatus());

                        // A reading of 100 before any change is tolerated only while the ignore
                        // count lasts. After progress has been seen, the count is -1, so 100 falls
                        // into the else branch below and ends the poll as completion.
                        if (currentValueOfUpgdStatus == 100) {
                            if (mNoOfCountForIgnoringUpgdStatus > 0) {
                                mNoOfCountForIgnoringUpgdStatus--;
                                stillValidValue = true;
                            } else {
                                stillValidValue = false;
                            }
                        } else {
                            // A new value resets the repeat budget and records the value. It also
                            // sets the ignore count to -1, so from now on a stop is read as
                            // success.
                            if (currentValueOfUpgdStatus != mOldValueOfUpgdStatus) {
                                mNoOfCountAllowedForSameValueOfUpgdStatus = NO_OF_COUNT_ALLOWED_FOR_SAME_VALUE_OF_UPGD_STATUS;
                                stillValidValue = true;
                                mOldValueOfUpgdStatus = currentValueOfUpgdStatus;
                                // Views are touched only while the host activity is alive, but the
                                // counters are updated either way so the decision below stays
                                // consistent.
                                if (mParentActivity != null && !mParentActivity.isFinishing()) {
                                    mProgressBar.setIndeterminate(false);
                                    mProgressBar.setProgress(currentValueOfUpgdStatus);
                                    mUpdateStateTV.setVisibility(View.VISIBLE);
                                    mUpdateStateTV.setText(currentValueOfUpgdStatus + "%");
                                }
                                mNoOfCountForIgnoringUpgdStatus = -1;
                            } else {
                                // Same value as last time: use up one unit of the repeat budget.
                                if (mNoOfCountAllowedForSameValueOfUpgdStatus > 0) {
                                    mNoOfCountAllowedForSameValueOfUpgdStatus--;
                                    stillValidValue = true;
                                } else {
                                    stillValidValue = false;
                                    // Resetting to 2, rather than leaving -1, sends the stop below
                                    // into the stuck branch even if progress was seen earlier.
                                    mNoOfCountForIgnoringUpgdStatus = NO_OF_COUNT_FOR_IGNORING_UPGD_STATUS;
                                }
                            }
                        }
                        if (stillValidValue) {
                            // Reposts itself, so exactly one poll chain is kept alive for as long
                            // as readings stay valid.
                            mHandler.postDelayed(mRefreshIotParam, 3000);
                        } else {
                            // Completion path: the watchdog is cancelled, the counters are reset
                            // for any later update, the restart message is shown, and the
                            // completed dialog only appears 45 seconds later.
                            if (mNoOfCountForIgnoringUpgdStatus == -1) {
                                mHandler.removeCallbacks(mCheckSameProgresssValue);

                                mNoOfCountForIgnoringUpgdStatus = NO_OF_COUNT_FOR_IGNORING_UPGD_STATUS;
                                mNoOfCountAllowedForSameValueOfUpgdStatus = NO_OF_COUNT_ALLOWED_FOR_SAME_VALUE_OF_UPGD_STATUS;

                                if (mParentActivity != null && !mParentActivity.isFinishing()) {
                                    mUpdateStateTV.setText(R.string.ota_controller_camera_restart);
                                    mProgressBar.setIndeterminate(false);
                                    mProgressBar.setProgress(100);
                                    // This delay is posted on the progress bar, not on mHandler,
                                    // so onDestroy does not remove it; the isFinishing check
                                    // inside keeps the dialog from opening on a finished activity.
                                    mProgressBar.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mParentActivity != null && !mParentActivity.isFinishing()) {
                                                mUpdateStateTV.setText(R.string.dfu_completed);
                                                new AlertDialog.Builder(getContext())
                                                        .setTitle(R.string.firmware_update)
                                                        .setMessage(R.string.firmware_update_completed)
                                                        .setPositiveButton(android.R.string.ok, null)
                                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                // Dismissing the completed dialog only restores
                                                                // navigation; unlike onDismiss, it does not finish
                                                                // the activity.
                                                                end();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        }
                                    }, 45000);
                                }
                                // RESULT_OK is set at once, before the delayed dialog, so leaving
                                // the screen during the wait still reports success.
                                if (mParentActivity != null) {
                                    mParentActivity.setResult(Activity.RESULT_OK, mParentActivity.getIntent());
                                }
                            } else {
                                // The poll stopped without progress having been seen, or because
                                // the repeat budget ran out.
                                stuck();
                            }
                        }
                    }
                });
            }
        }
    };


    /**
     * Shared failure state for the Fenrofen path. It resets both counters so a new attempt starts
     * fresh, hides the bar and re-enables the start button. enableToolbar supplies the error text,
     * the retry label and the navigation state.
     */
    private void stuck() {
        mNoOfCountForIgnoringUpgdStatus = NO_OF_COUNT_FOR_IGNORING_UPGD_STATUS;
        mNoOfCountAllowedForSameValueOfUpgdStatus = NO_OF_COUNT_ALLOWED_FOR_SAME_VALUE_OF_UPGD_STATUS;
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.INVISIBLE);
        mUpdateStateTV.setVisibility(View.VISIBLE);
        enableToolbar();
        mStartUpdate.setEnabled(true);
    }

    /**
     * Re-enables leaving the screen once the Fenrofen update has finished; diobell models keep back
     * disabled.
     */
    private void end() {
        // Unlike enableToolbar, it leaves the state text, the progress bar and the start button
        // untouched.
        if (mParentActivity != null) {
            mParentActivity.getToolbar().setNavigationIcon(R.drawable.ic_close);
            if(mParentActivity instanceof GenericOTAActivityBase) {
                ((GenericOTAActivityBase) mParentActivity).setUpdateInProgress(false);
                if(!mDevice.modelName.toLowerCase().contains("diobell")) {
                    ((GenericOTAActivityBase) mParentActivity).setDisableBack(false);
                }
            }
        }
    }

    /**
     * Assigned in onActivityCreated and null before that; most UI and navigation calls check it
     * first.
     */
    private ToolbarActivity mParentActivity;

    /**
     * Created in initReceiver and registered for two filters. A single unregisterReceiver in
     * onDestroy removes both registrations.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Built but not shown in initReceiver. The receiver shows it on a fail state, and onDestroy
     * dismisses it if it is still visible.
     */
    private AlertDialog firmwareUpdateAbortedDialog;

    /**
     * Read from the arguments. onActivityCreated, onClick and enableToolbar read mDevice.modelName
     * directly, so the arguments must carry a device.
     */
    private Device mDevice;

    private EOTAType mOTAType;
    private String mModelName;

    private String mVersion;
    private String mReleaseNote;

    TextView mReleaseNoteTV;
    TextView mVersionTV;

    /**
     * The value -9 means the Nordic file extra was absent, which makes startUpdate replay
     * mProgress instead of starting DfuService.
     */
    private int mFileResId;
    /**
     * Last state code passed to updateProgress: negative stage codes, 0 to 4095 as a percentage,
     * or larger error codes.
     */
    private int mProgress;

    /**
     * The bundle is expected to hold the extras produced by one of the intent builders below.
     */
    public static GenericOTAFragmentBase newInstance(Bundle parameters) {
        GenericOTAFragmentBase fragment = new GenericOTAFragmentBase();
        fragment.setArguments(parameters);
        return fragment;
    }

    /**
     * mModelName is set in onCreate, which runs before onCreateView, so the warning can name the
     * model; an empty or missing name falls back to the unknown-device string.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LAYOUT_ID, container, false);

        mUpdateStateTV = (TextView) root.findViewById(R.id.update_state);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar);

        TextView textView = (TextView) root.findViewById(R.id.warning);
        String modelString = getString(R.string.unknown_device);
        if (!TextUtils.isEmpty(mModelName)) {
            modelString = mModelName;
        }
        textView.setText(getString(R.string.firmware_update_warning, modelString));

        mStartUpdate = (Button) root.findViewById(R.id.start_update);
        mStartUpdate.setOnClickListener(this);

        mReleaseNoteTV = (TextView) root.findViewById(R.id.release_note);
        mVersionTV = (TextView) root.findViewById(R.id.new_version);
        return root;
    }

    /**
     * Mesh update that carries the firmware resource id. startUpdate copies the activity's whole
     * extras bundle into the service intent, so DEVICE and FIRMWARE_RES_ID reach MeshOTAService as
     * written here.
     */
    public static Intent getMeshUpdate(Context context, Device device, FirmwareInfo firmwareInfo) {
        Intent intent = new Intent(context, GenericOTAActivityBase.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.MESH);
        intent.putExtra(EXTRA_MODEL_NAME, DeviceUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfo.releaseNote);
        intent.putExtra(EXTRA_VERSION, firmwareInfo.version);
        intent.putExtra("DEVICE", device);
        intent.putExtra("FIRMWARE_RES_ID", firmwareInfo.resId);
        return intent;
    }

    /**
     * Mesh variant without a FirmwareInfo: the release note comes from resources and the resource
     * id is -1.
     */
    public static Intent getMeshUpdate(Context context, Device device) {
        Intent intent = new Intent(context, GenericOTAActivityBase.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.MESH);
        intent.putExtra(EXTRA_MODEL_NAME, DeviceUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, context.getString(R.string.release_note_mesh_light));
        intent.putExtra(EXTRA_VERSION, smartLedRxVersion());
        intent.putExtra("DEVICE", device);
        intent.putExtra("FIRMWARE_RES_ID", -1);
        return intent;
    }

    /**
     * Returns null for non-Fenrofen devices. No OTA type is set, because the Fenrofen path branches on
     * the device class.
     */
    public static Intent getFenrofenUpdate(Context context, Device device) {
        if(device instanceof FenrofenDevice) {
            FenrofenDevice fenrofenDevice = (FenrofenDevice)device;
            // The raw version and note are stored here; updateUI later keeps only the text after
            // the last dash of the version and picks one language from a JSON note.
            String desc = fenrofenDevice.getVersionDesc();
            String version = fenrofenDevice.getNewVersion();
            Intent intent = new Intent(context, GenericOTAActivityBase.class);
            intent.putExtra(EXTRA_MODEL_NAME, DeviceUtils.getCommercialName(device));
            intent.putExtra(EXTRA_RELEASE_NOTE, desc);
            intent.putExtra(EXTRA_VERSION, version);
            intent.putExtra("DEVICE", device);
            intent.putExtra("FIRMWARE_RES_ID", -1);
            return intent;
        } else {
            return null;
        }
    }

    public static String smartLedRxVersion() {
        return "";
    }

    /**
     * Besides the common extras, it writes the Nordic library's own extra keys, which reach
     * DfuService unchanged through the extras copy in startUpdate. onCreate reads the file
     * resource id back under the same key to decide between starting the service and replaying a
     * stored progress.
     */
    public static Intent getNordicUpdate(Context context, Device device, FirmwareInfo firmwareInfo, int fileResId) {
        Intent intent = new Intent(context, GenericOTAActivityBase.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.NORDIC_DFU);
        intent.putExtra(EXTRA_MODEL_NAME, DeviceUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfo.releaseNote);
        intent.putExtra(EXTRA_VERSION, firmwareInfo.version);
        intent.putExtra("DEVICE", device);
        // required parameters for nordic service
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", device.hardwareAddress);
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", device.modelName);
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/zip");
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_RES_ID", fileResId);
        return intent;
    }

    /**
     * Same layout as the mesh builder; the PLUG type makes startUpdate start RevogiService.
     */
    public static Intent getPlugUpdate(Context context, Device device, FirmwareInfo firmwareInfo) {
        Intent intent = new Intent(context, GenericOTAActivityBase.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.PLUG);
        intent.putExtra(EXTRA_MODEL_NAME, DeviceUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfo.releaseNote);
        intent.putExtra(EXTRA_VERSION, firmwareInfo.version);
        intent.putExtra("DEVICE", device);
        intent.putExtra("FIRMWARE_RES_ID", firmwareInfo.resId);
        return intent;
    }

    /**
     * For Fenrofen devices, the version and note are re-read from the device instead of the
     * arguments. For example, a version of "V-2.0.7" is shown as "2.0.7". A note that parses as
     * JSON is replaced by its entry for the app's language code; one that does not parse is shown
     * as is. Other device types show the argument values.
     */
    private void updateUI(Device device) {
        if(device != null) {
            if(device instanceof FenrofenDevice) {
                FenrofenDevice fenrofenDevice = (FenrofenDevice) device;

                mReleaseNote = fenrofenDevice.getVersionDesc();

                mVersion = fenrofenDevice.getNewVersion();
                if (!TextUtils.isEmpty(mVersion)) {
                    if (mVersion.lastIndexOf("-") == -1) {
                        mVersion = mVersion;
                    } else {
                        // keep only the part after the last dash
                        mVersion = mVersion.substring(mVersion.lastIndexOf("-") + 1);
                    }

                }
                if (!TextUtils.isEmpty(mReleaseNote)) {
                    try {
                        JSONObject j = new JSONObject(mReleaseNote);
                        String langType = CommonUtils.getLangType(SingletonApplication.INSTANCE.getApplicationContext());
                        mReleaseNote = j.optString(langType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mReleaseNoteTV.setText(mReleaseNote);
                mVersionTV.setText(getString(R.string.release_note_news, mVersion));
            } else {
                mReleaseNoteTV.setText(mReleaseNote);
                mVersionTV.setText(getString(R.string.release_note_news, mVersion));
            }
        }
    }

    private void putExtras(Intent intent) {
    }

    /**
     * When the page becomes visible, the texts are refreshed from the device record DeviceManager
     * holds for the uuid, or from mDevice when none is found.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser) {
            Device device = DeviceManager.getInstance().getDeviceByUUID(mDevice.uuid);
            updateUI(device != null ? device : mDevice);
        }
    }

    /**
     * Missing Nordic extras default to -9, which startUpdate and the Nordic branch treat as
     * absent.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mDevice = arguments.getParcelable("DEVICE");
            mModelName = arguments.getString(EXTRA_MODEL_NAME);
            mVersion = arguments.getString(EXTRA_VERSION);
            mReleaseNote = arguments.getString(EXTRA_RELEASE_NOTE);
            mOTAType = (EOTAType) arguments.getSerializable(EXTRA_OTA_TYPE);
            mFileResId = arguments.getInt("no.nordicsemi.android.dfu.extra.EXTRA_FILE_RES_ID", -9);
            mProgress = arguments.getInt("no.nordicsemi.android.dfu.extra.EXTRA_PROGRESS", -9);
        }
    }

    /**
     * A positive saved progress is redrawn; otherwise the screen starts idle. Diobell models skip
     * the idle screen: the button is hidden and onClick starts the update at once.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mParentActivity = (ToolbarActivity) getActivity();

        if (savedInstanceState != null && savedInstanceState.getInt(KEY_PROGRESS) > 0) {
            updateProgress(savedInstanceState.getInt(KEY_PROGRESS));
        } else {
            if(!mDevice.modelName.toLowerCase().contains("diobell")) {
                enableToolbar();
            } else {
                mStartUpdate.setVisibility(View.INVISIBLE);
                onClick(mStartUpdate);
            }
            mStartUpdate.setEnabled(true);
        }

        // Inside DeviceWizardActivity, the texts are filled only through setUserVisibleHint.
        if(!(mParentActivity instanceof DeviceWizardActivity)){
            updateUI(mDevice);
        }
    }

    /**
     * Saves the last state code; onActivityCreated replays it only if it is positive.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PROGRESS, mProgress);
    }

    /**
     * Stops both Fenrofen runnables before anything else so they cannot touch views after
     * teardown. The device listener is unregistered only while an update request is still pending.
     */
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mCheckSameProgresssValue);
        mHandler.removeCallbacks(mRefreshIotParam);
        if (mFwUpgdRequested && mDevice != null) {
            DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
            if (controller != null) {
                controller.unregisterDeviceListener(this);
            }
        }

        if (mParentActivity != null) {
            mParentActivity.hideProgressDialog();
        }

        if (firmwareUpdateAbortedDialog != null && firmwareUpdateAbortedDialog.isShowing()) {
            firmwareUpdateAbortedDialog.dismiss();
        }
        DfuServiceListenerHelper.unregisterProgressListener(getContext(), this);
        if(mReceiver != null && mParentActivity != null) {
            mParentActivity.unregisterReceiver(mReceiver);
        }
    }
    
    /**
     * DFU stages map to codes for updateProgress: connecting -1, starting -2, enabling DFU mode
     * -3, validating -4, disconnecting -5, completed -6, aborted -7. Percentages pass through as 0
     * to 100.
     */
    public void onDeviceConnecting(String deviceAddress) {
        updateProgress(-1);
    }
    
    public void onDfuProcessStarting(String deviceAddress) {
        updateProgress(-2);
    }
    
    public void onEnablingDfuMode(String deviceAddress) {
        updateProgress(-3);
    }
    
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        updateProgress(percent);
    }
    
    public void onFirmwareValidating(String deviceAddress) {
        updateProgress(-4);
    }
    
    public void onDeviceDisconnecting(String deviceAddress) {
        updateProgress(-5);
    }
    
    /**
     * A disconnect re-enables the wizard's next button without changing this screen's state.
     */
    public void onDeviceDisconnected(String deviceAddress) {
        if(mParentActivity instanceof DeviceWizardActivity) {
            Button wizardNextButton = (Button) mParentActivity.findViewById(R.id.next);
            if(wizardNextButton != null) {
                wizardNextButton.setEnabled(true);
            }
        }
    }
    
    /**
     * updateProgress shows the completed dialog, and the wizard's next button is re-enabled behind
     * it.
     */
    public void onDfuCompleted(String deviceAddress) {
        updateProgress(-6);
        if(mParentActivity instanceof DeviceWizardActivity) {
            Button wizardNextButton = (Button) mParentActivity.findViewById(R.id.next);
            if(wizardNextButton != null) {
                wizardNextButton.setEnabled(true);
            }
        }
    }
    
    /**
     * enableToolbar runs after updateProgress, so its error text replaces the aborted text set for
     * -7.
     */
    public void onDfuAborted(String deviceAddress) {
        updateProgress(-7);
        enableToolbar();

        if(mParentActivity instanceof DeviceWizardActivity) {
            Button wizardNextButton = (Button) mParentActivity.findViewById(R.id.next);
            if(wizardNextButton != null) {
                wizardNextButton.setEnabled(true);
            }
        }
    }
    
    /**
     * The DFU error code goes straight to updateProgress, where codes from 4096 up show the
     * GattError text; enableToolbar then overwrites the state text with the generic error.
     */
    public void onError(String deviceAddress, int error, int errorType, String message) {
        updateProgress(error);
        enableToolbar();

        if(mParentActivity instanceof DeviceWizardActivity) {
            Button wizardNextButton = (Button) mParentActivity.findViewById(R.id.next);
            if(wizardNextButton != null) {
                wizardNextButton.setEnabled(true);
            }
        }
    }
    
    /**
     * Dismiss listener for the DFU completed, aborted and error dialogs and for the abort dialog
     * from initReceiver. Any of these dismissals cancels the notification, stops the started
     * service and finishes the host activity.
     */
    public void onDismiss(DialogInterface dialog) {
        NotificationManagerCompat.from(getContext()).cancel(283);
        if (mServiceIntent != null && mParentActivity != null) {
            mParentActivity.stopService(mServiceIntent);
        }

        if (mParentActivity != null) {
            mParentActivity.finish();
        }
    }


    private Button mStartUpdate;
    private Intent mServiceIntent;
    private ProgressBar mProgressBar;
    private TextView mUpdateStateTV;

    /**
     * For diobell models, once the state text is visible, the button acts as a way out: back is
     * re-enabled and pressed. Otherwise an update that moves a mesh device across 1.3 first asks
     * for confirmation in a dialog that cannot be cancelled by tapping outside.
     */
    public void onClick(View view) {
        if(mDevice.modelName.toLowerCase().contains("diobell") && mUpdateStateTV.getVisibility() == View.VISIBLE){
            if(mParentActivity instanceof GenericOTAActivityBase){
                ((GenericOTAActivityBase) mParentActivity).setDisableBack(false);
                ((GenericOTAActivityBase) mParentActivity).onBackPressed();
            }
        } else {
            if (checkUpdateAbove1_3_0()) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.alarms_removed))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prepareStartUpdate();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false)
                        .show();
            } else {
                prepareStartUpdate();
            }
        }
    }

    /**
     * True only for a mesh device whose current firmware is below 1.3 and whose target version is
     * 1.3 or higher. For example, device "1.2.9" with target "1.3.0" gives true, device "0.9" with
     * target "2.0" gives true, and device "1.3.0" gives false. When the device object carries no
     * version, the value stored in the devices database is used.
     */
    private boolean checkUpdateAbove1_3_0() {
        if(mDevice != null && DeviceUtils.isMeshDevice(mDevice)) {
            String deviceVersion = DeviceUtils.getFirmwareVersion(mDevice);
            if(deviceVersion == null) {
                deviceVersion = DevicesDbHelper.getFirmwareVersionOfDevice(mDevice.uuid);
            }
            if(deviceVersion != null && mVersion != null) {
                String[] deviceVersions = deviceVersion.split("\\.");
                String[] versions = mVersion.split("\\.");
                try {
                    if (Integer.parseInt(deviceVersions[0]) < 1 || (Integer.parseInt(deviceVersions[0]) == 1 && Integer.parseInt(deviceVersions[1]) < 3)) {
                        if (Integer.parseInt(versions[0]) > 1) {
                            return true;
                        } else if (Integer.parseInt(versions[0]) == 1) {
                            if (Integer.parseInt(versions[1]) >= 3) {
                                return true;
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e(this.getClass().getName(), "Cannot parse deviceVersion : " + deviceVersion + " and version : " + mVersion);
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * For the two listed models, the controller must connect first: this fragment listens for
     * onConnected, which calls startUpdate after 3 seconds. If no controller is found, nothing
     * starts and the flag stays set. All other models start at once.
     */
    private void prepareStartUpdate(){
        mFwUpgdRequested = true;
        if(mDevice !=null && (mDevice.modelName.equalsIgnoreCase("IPCAM-BE02") || mDevice.modelName.equalsIgnoreCase("DIOVDP-B02"))) {
            DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
            if (controller != null) {
                controller.registerDeviceListener(this);
                controller.connect();
                mProgressBar.setIndeterminate(true);
                mProgressBar.setVisibility(View.VISIBLE);
                mUpdateStateTV.setVisibility(View.INVISIBLE);
                disableToolbar();
                mStartUpdate.setEnabled(false);
            }
        }
        else {
            startUpdate();
        }
    }

    /**
     * Stops BLE scanning before any transfer and clears the pending-request flag. A null device is
     * reported to Crashlytics but execution continues. Fenrofen devices go through a delayed cloud
     * upgrade request; all other devices lock the UI and branch on mOTAType.
     */
    private void startUpdate(){
        DeviceScanner.getInstance().stopBLEScan();
        mFwUpgdRequested = false;
        if (mDevice == null) {
            Log.e(GenericOTAFragmentBase.class.getSimpleName(), "startUpdate with null device. modelName = " + mModelName);
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_DEVICE_NOT_FOUND"));
        }
        if(DeviceUtils.isFenrofenDevice(mDevice)) {
            // DIOBELL-B01 and B02 show a blocking progress dialog and wait 3 s before the upgrade
            // request; other Fenrofen models wait 10 ms.
            if(mDevice.modelName.compareToIgnoreCase("DIOBELL-B01") == 0 ||
                    mDevice.modelName.compareToIgnoreCase("DIOBELL-B02") == 0){
                if(mParentActivity != null) {
                    mParentActivity.showProgressDialog();
                }
            }
            // The delay is 3000 ms for the two DIOBELL models, which also show the blocking
            // progress dialog, and 10 ms otherwise; the dialog is hidden first thing when the
            // delay ends.
            mStartUpdate.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mParentActivity != null) {
                        mParentActivity.hideProgressDialog();
                    }
                    if (mParentActivity != null && !mParentActivity.isFinishing()) {
                        mProgressBar.setIndeterminate(true);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mUpdateStateTV.setVisibility(View.INVISIBLE);
                        disableToolbar();
                        mStartUpdate.setEnabled(false);
                        // The upgrade URL and firmware code come from the device record passed in
                        // the arguments.
                        FenrofenController.upgradeFirmware(mDevice.getUUID(), ((FenrofenDevice) mDevice).getUrlUpgrade(), ((FenrofenDevice) mDevice).getFwCode(), new RequestListener() {
                            @Override
                            public void onError(int code, String errorMsg) {
                                // A failed request leaves the bar hidden and calls enableToolbar
                                // for the error text and a re-enabled start button; no polling is
                                // scheduled.
                                mUpdateStateTV.setVisibility(View.VISIBLE);
                                mProgressBar.setIndeterminate(true);
                                mProgressBar.setVisibility(View.INVISIBLE);
                                enableToolbar();
                            }

                            @Override
                            public void onItem(String item, int status) {
                                // do nothing
                            }

                            @Override
                            public void onSuccess(String item) {
                                // Existing callbacks are removed before posting, so repeated
                                // success callbacks never run two poll chains. The first poll runs
                                // after 4 seconds and the watchdog after 30.
                                if (mParentActivity != null && !mParentActivity.isFinishing()) {
                                    mHandler.removeCallbacks(mRefreshIotParam);
                                    mHandler.postDelayed(mRefreshIotParam, 4000);

                                    mHandler.removeCallbacks(mCheckSameProgresssValue);
                                    mHandler.postDelayed(mCheckSameProgresssValue, 30000);
                                }
                            }
                        });
                    }
                }
            }, (mDevice.modelName.compareToIgnoreCase("DIOBELL-B01") == 0 ||
                    mDevice.modelName.compareToIgnoreCase("DIOBELL-B02") == 0) ? 3000 : 10);
        } else {
            // Text is cleared and the bar set to indeterminate until the first progress callback
            // or broadcast arrives.
            disableToolbar();
            mStartUpdate.setEnabled(false);
            mUpdateStateTV.setText(null);
            mProgressBar.setIndeterminate(true);
            mUpdateStateTV.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            if (mOTAType == EOTAType.MESH) {
                // The receiver is registered before the service starts, so early state broadcasts
                // are not lost. The service intent gets a copy of every extra of the activity's
                // intent.
                initReceiver();

                mServiceIntent = new Intent(getContext(), MeshOTAService.class);
                if (mParentActivity != null) {
                    mServiceIntent.putExtras(mParentActivity.getIntent().getExtras());
                    mParentActivity.startService(mServiceIntent);
                }
            } else if (mOTAType == EOTAType.NORDIC_DFU) {
                // Registered before DfuService starts, so no callback is missed.
                DfuServiceListenerHelper.registerProgressListener(getContext(), this);

                // With a file resource id present, DfuService gets the activity's extras,
                // including the Nordic keys. Without one, a progress extra is only redrawn and no
                // transfer starts.
                if (mFileResId != -9) {
                    mServiceIntent = new Intent(getContext(), DfuService.class);
                    if (mParentActivity != null) {
                        mServiceIntent.putExtras(mParentActivity.getIntent().getExtras());
                        mParentActivity.startService(mServiceIntent);
                    }
                } else if (mProgress != -9) {
                    updateProgress(mProgress);
                }
            } else if (mOTAType == EOTAType.PLUG) {
                // Same flow as mesh, with RevogiService; the one receiver listens to both service
                // filters.
                initReceiver();

                mServiceIntent = new Intent(getContext(), RevogiService.class);
                if (mParentActivity != null) {
                    mServiceIntent.putExtras(mParentActivity.getIntent().getExtras());
                    mParentActivity.startService(mServiceIntent);
                }
            }
        }
    }

    /**
     * Stores the code and draws it. Negative codes are DFU stages, 0 to 4095 is a percentage, and
     * 4096 or more is an error shown through GattError. For example, 57 shows "57%" on a
     * determinate bar. The completed, aborted and error cases open dialogs whose dismissal runs
     * onDismiss and finishes the activity.
     */
    private void updateProgress(int currentState) {
        mProgress = currentState;

        switch (currentState) {
            case -1: {
                mUpdateStateTV.setText(R.string.dfu_connecting);
                mProgressBar.setIndeterminate(true);
                break;
            }
            
            case -3:
            case -2: {
                mUpdateStateTV.setText(R.string.dfu_starting);
                mProgressBar.setIndeterminate(true);
                break;
            }

            case -5: {
                mUpdateStateTV.setText(R.string.dfu_disconnecting);
                mProgressBar.setIndeterminate(true);
                break;
            }

            case -4: {
                mUpdateStateTV.setText(R.string.dfu_validating);
                mProgressBar.setIndeterminate(true);
                break;
            }
            
            case -6: {
                mUpdateStateTV.setText(R.string.dfu_completed);
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(100);

                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.firmware_update)
                        .setMessage(R.string.firmware_update_completed)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(this)
                        .show();

                if (mParentActivity != null) {
                    mParentActivity.setResult(Activity.RESULT_OK, mParentActivity.getIntent());
                }
                break;
            }
            
            case -7: {
                mUpdateStateTV.setText(R.string.dfu_aborted);
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(100);
                // After an abort across the 1.3 boundary, the device uuid is handed to
                // DelayedMeshOperationManager.
                if(checkUpdateAbove1_3_0() && mDevice != null) {
                    DelayedMeshOperationManager.addOperation(getContext(), mDevice.uuid);
                }

                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.firmware_update)
                        .setMessage(R.string.firmware_update_aborted)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(this)
                        .show();

                break;
            }
            
            default: {
                // values from 4096 on are DFU error codes
                if (currentState < 4096) {
                    mUpdateStateTV.setText(this.mProgress + "%");
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(this.mProgress);
                } else {
                    mUpdateStateTV.setText(GattError.parse(currentState));
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(100);

                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.firmware_update)
                            .setMessage(GattError.parse(mProgress))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setOnDismissListener(this)
                            .show();
                }
            }
        }
    }

    /**
     * Puts the screen into its error and retry state, not just the toolbar: it sets the error
     * text, shows and enables the start button (labelled retry on diobell models), fills the bar,
     * restores the close icon and clears the in-progress flag. Back is re-enabled except on
     * diobell models.
     */
    private void enableToolbar() {
        mUpdateStateTV.setText(R.string.firmware_update_error);
        mStartUpdate.setVisibility(View.VISIBLE);
        mStartUpdate.setEnabled(true);
        if(mDevice.modelName.toLowerCase().contains("diobell")) {
            mStartUpdate.setText(R.string.retry);
        }

        mProgressBar.setProgress(100);
        if (mParentActivity != null) {
            mParentActivity.getToolbar().setNavigationIcon(R.drawable.ic_close);
            if(mParentActivity instanceof GenericOTAActivityBase) {
                ((GenericOTAActivityBase)mParentActivity).setUpdateInProgress(false);
                if(!mDevice.modelName.toLowerCase().contains("diobell")) {
                    ((GenericOTAActivityBase) mParentActivity).setDisableBack(false);
                }
            }
        }
    }

    /**
     * Cancels the same notification id that onDismiss cancels, and does nothing when the fragment
     * has no activity.
     */
    public void cancelNotif(){
        if(getActivity() != null) {
            NotificationManagerCompat.from(getActivity()).cancel(283);
        }
    }

    /**
     * Counterpart of enableToolbar and end: it marks the update as in progress, disables back and
     * removes the navigation icon until one of those runs.
     */
    private void disableToolbar() {
        if (mParentActivity != null) {
            if(mParentActivity instanceof GenericOTAActivityBase) {
                ((GenericOTAActivityBase)mParentActivity).setUpdateInProgress(true);
                ((GenericOTAActivityBase) mParentActivity).setDisableBack(true);
            }
            mParentActivity.getToolbar().setNavigationIcon(null);
        }
    }

    /**
     * Success dialog for mesh and plug broadcasts. RESULT_OK is set before it shows, and
     * dismissing it only re-enables the wizard's next button, so the activity stays open.
     */
    private void showSuccessDialog() {
        if (mParentActivity != null) {
            mParentActivity.setResult(Activity.RESULT_OK, mParentActivity.getIntent());
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.firmware_update)
                    .setMessage(R.string.firmware_update_completed)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(mParentActivity instanceof DeviceWizardActivity) {
                                Button wizardNextButton = (Button) mParentActivity.findViewById(R.id.next);
                                if(wizardNextButton != null) {
                                    wizardNextButton.setEnabled(true);
                                }
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * The abort dialog is built before the receiver so that the fail case can show it at once.
     * State codes here differ from updateProgress: -3 is fail, -5 is done, -1 is connecting, -2 is
     * installing, and any other value, including 0 when STATE is missing, shows the PROGRESS
     * extra. For example, state 0 with progress 35 shows "35%".
     */
    private void initReceiver() {
        firmwareUpdateAbortedDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.firmware_update)
                .setMessage(R.string.firmware_update_aborted)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(this)
                .create();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(NOTIF_STATE, 0);
                switch (state) {
                    case -3:
                        // FAIL
                        mUpdateStateTV.setText(R.string.dfu_aborted);
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(100);

                        firmwareUpdateAbortedDialog.show();
                        break;
                    case -5:
                        mUpdateStateTV.setText(R.string.firmware_update_completed);
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(100);

                        showSuccessDialog();

                        break;
                    case -1:
                        mUpdateStateTV.setText(R.string.dfu_connecting);
                        mProgressBar.setIndeterminate(true);
                        break;
                    case -2:
                        mUpdateStateTV.setText(R.string.dfu_installing);
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(0);
                        break;
                    default:
                        mUpdateStateTV.setText(intent.getIntExtra(NOTIF_PROGRESS, 0) + "%");
                        mProgressBar.setProgress(intent.getIntExtra(NOTIF_PROGRESS, 0));
                        break;
                }
            }
        };
        // The receiver is registered for both services' filters whatever the update type.
        if(mParentActivity != null) {
            mParentActivity.registerReceiver(mReceiver, new IntentFilter(MeshOTAService.FILTER));
            mParentActivity.registerReceiver(mReceiver, new IntentFilter(RevogiService.FILTER));
        }
    }

    /**
     * Starts the update only while a request is pending and the connected controller's model name
     * matches mDevice's. Unregistering first means a later reconnect cannot schedule a second
     * start; startUpdate then runs 3 seconds later.
     */
    @Override
    public void onConnected(DeviceController controller) {
        if(mFwUpgdRequested && mDevice != null && controller.getDevice().modelName.equalsIgnoreCase(mDevice.modelName)){
            controller.unregisterDeviceListener(this);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startUpdate();
                }
            }, 3000);
        }
    }

    /**
     * The remaining DeviceListener and DfuProgressListener callbacks are required by the
     * interfaces and do nothing here.
     */
    @Override
    public void onDisconnected(DeviceController controller, int... reason) {
    }

    @Override
    public void onMtuChanged(int newMtu, int status) {

    }

    @Override
    public void onChange(DeviceController controller, String characteristicUuid, Object... values) {
    }

    @Override
    public void onRead(DeviceController controller, String characteristicUuid, Object... values) {

    }

    @Override
    public void onWrite(DeviceController controller, String characteristicUuid, Object... values) {

    }
    @Override
    public void onDeviceConnected(String deviceAddress) {

    }
    @Override
    public void onDfuProcessStarted(String deviceAddress) {

    }
}
