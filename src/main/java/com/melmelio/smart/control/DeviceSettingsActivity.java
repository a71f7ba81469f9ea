/*
 * Shows and edits the settings of one device. The device comes from the DeviceItem in the
 * launching intent, and its controller comes from DeviceManager. onCreate fills the form from the
 * "devices" table row and shows or hides each section (cloud, rules, battery, firmware upgrade,
 * LED, power-loss recovery, calibration) by device kind and listed properties. Edits collect in
 * mValues and reach the database only through save(), which returns RESULT_OK. onResume attaches
 * this activity as controller listener and connects; onPause detaches and usually disconnects;
 * read, change and connection callbacks then refresh the views. delete() removes the device along
 * a path chosen by kind: cloud unprovisioning, a mesh reset write, group rewrites for remaining
 * mesh devices, or direct removal from the database and DeviceManager.
 */
package com.melmelio.smart.control;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.L4HUnprovisioningListener;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.fenrofen.scanner.FenrofenScanner;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smart.control.ota.GenericOTAFragmentBase;
import com.melmelio.smart.control.switches.ShutterCalibrationActivity;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.AutoCompleteEditText;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as listener for the display-name field, clicks, photo dialog choices, the model switch,
 * cloud unprovisioning results and cloud connection results. Several methods below are therefore
 * entry points called by those sources rather than by this class itself.
 */
public class DeviceSettingsActivity extends DeviceListenerActivity implements TextWatcher, View.OnClickListener, ChangePhotoDialogFragment.ChangePhotoListener, CompoundButton.OnCheckedChangeListener, L4HUnprovisioningListener, L4HConnectionListener {
    public static final String EXTRA_DEVICE = "device";

    public static final int LAYOUT_ID = R.layout.activity_device_settings;

    /**
     * Request codes tell apart the results handled in onActivityResult.
     * REQUEST_CODE_FENROFEN_UPDATE is also used for the reprovisioning wizard started in
     * changeWifiAPS(), so returning from either one closes this screen.
     */
    private static final int REQUEST_CODE_OTA = 3, REQUEST_CODE_TAKE_PHOTO = 1, REQUEST_CODE_CHOOSE_PHOTO = 2, REQUEST_CODE_FENROFEN_UPDATE = 5;
    /**
     * Both values are in milliseconds. delayFinish() waits DELAY_TO_DISPLAY_DELETE_MENU before
     * closing the screen. delete() waits L4H_CONNECTION_TIMEOUT for the cloud link before showing
     * the not-connected dialog.
     */
    public static final int DELAY_TO_DISPLAY_DELETE_MENU = 3000, L4H_CONNECTION_TIMEOUT = 15000;
    /**
     * Handed to the base activity through onRegisterScanner().
     */
    private static final String[] SCANNERS = {"BLE_SCANNER"};
    /**
     * Evaluated once, when the class loads, so a later change of mesh mode does not change it. It
     * sets how long startGroupCountDownTimer() waits before closing the screen, whatever group
     * updates remain: 5000 ms with mesh enabled, 30000 ms without.
     */
    private static final int mTimeout = DeviceManager.getInstance().isMeshEnabled() ? 5000 : 30000;
    @BindView(R.id.fab_power_state)
    FloatingActionButton fab_power_state;
    @BindView(R.id.connecting_spinner)
    ProgressBar connecting_spinner;
    private SwitchCompat mModel;
    private LinearLayout mSettings;
    private CheckedTextView mLedState;
    private LinearLayout mResetPlug;
    private LinearLayout cloudSettingsLayout;
    private ImageView batteryIcon;
    @BindView(R.id.cover)
    ImageView mCover;
    private TextInputLayout mDisplayName;
    private TextInputLayout mRoom;
    private TextView debugDeviceIdTextView;
    private LinearLayout mPowerLossLayout;
    private CheckedTextView mPowerLoss;
    private AppCompatTextView mPowerLossMsg;
    private LinearLayout mLinearLayoutUpgrade;
    private TextView mUpdateAvailable;
    private LinearLayout rulesLayout;
    /**
     * Content URI of the file the camera app writes into. takePhoto() sets it before launch, and
     * onActivityResult reads it back because the camera result carries no URI.
     */
    private Uri mUri;
    /**
     * Pending column values for this device's "devices" row. They are loaded in onCreate, changed
     * by the photo actions and the form, and written to the database only by save().
     */
    private ContentValues mValues;
    /**
     * Deadline timer created by startGroupCountDownTimer(). updateListOfMeshGroupId() cancels it
     * when every group device has been handled before time runs out.
     */
    private CountDownTimer mCountDownTimer;
    private Device mDevice;
    /**
     * mFirmwareUpgradeStarted keeps onPause from disconnecting while the upgrade screen is in
     * front. mFirmwareUpgradeSuccess makes onResume skip reconnecting a non-Bluefi device after a
     * successful upgrade result.
     */
    private boolean mFirmwareUpgradeStarted, mFirmwareUpgradeSuccess;
    /**
     * Mesh devices of a deleted switch's controller group that still need their group list
     * rewritten. delete() fills it, and updateListOfMeshGroupId() and the mesh_groups read answer
     * consume it one device at a time. While it is non-empty, onDisconnected shows no toast and
     * leaves the RCU upgrade text unchanged.
     */
    private List<Device> mDevicesInGroup;
    private String mFirmwareVersion;
    public Button changeWifiAPS;
    MenuItem menu_delete;
    /**
     * Power button tints: the flavor main color while on, white while off.
     */
    ColorStateList onColor;
    ColorStateList offColor;
    /**
     * Property names captured once in onCreate. The receiver can later replace mDevice with a
     * clone, but this list is not refreshed, unlike the direct mDevice.getProperties() calls
     * elsewhere.
     */
    ArrayList<String> properties;
    TextView mParams;
    TextView mCalibrationValue;
    LinearLayout mCalibrationParams;
    /**
     * Shutter calibration times in milliseconds. They stay -1 until read, and
     * setCalibrationValue() shows "?" for any value that is not above 0.
     */
    private int mCalibrationDownTime = -1;
    private int mCalibrationUpTime = -1;
    /**
     * Starts true and is replaced by each calibration_reset answer. While it is true, the
     * calibration line shows the not-calibrated text whatever times arrive.
     */
    private boolean mReset = true;
    /**
     * Set when the reprovisioning wizard is launched, so onPause keeps the connection open while
     * the wizard runs.
     */
    private boolean reprovisioningStarted = false;
    /**
     * Only read and written through the public getter and setter at the end of the class; no
     * method here changes it.
     */
    private int unprovisionTryCount = 0;
    private AlertDialog connectionToL4HCloudTimeoutDialog;
    /**
     * Timer for the cloud connection deadline in delete(). onDestroy cancels it so its dialog task
     * does not run after the screen is gone.
     */
    private Timer l4hTimeoutTimer;
    /**
     * Controller for mDevice, or null when a non-ESP device is not valid at start. The broadcast
     * receiver can replace it, and updateListOfMeshGroupId() can swap in the controller of another
     * group device during RCU removal.
     */
    private DeviceController mDeviceController;

    /**
     * Update power state visibility according the given data
     *
     * @param hasPowerState <code>true</code> if power state is supported, <code>false</code> else
     */
    private void updatePowerStateVisibility(boolean hasPowerState) {
        // The button stays hidden unless a controller exists, the device lists power_state, and
        // the controller is connected. A Bluefi device also qualifies when its BluefiController
        // reports Wi-Fi connected.
        int visibility = View.GONE; // DEFAULT
        if (mDeviceController != null && hasPowerState && (mDeviceController.isConnected() || (mDevice.isBluefiDevice() && ((BluefiController) mDeviceController).isWifiConnected()))) {
            visibility = View.VISIBLE;
        }
        fab_power_state.setVisibility(visibility);
    }

    /**
     * Whatever the orientation, the root view gets the margins_landscape dimension on its left and
     * right and zero at top and bottom. Only RelativeLayout, FrameLayout and LinearLayout
     * parameters are changed. Other parameter types, or a root that is not a RelativeLayout, are
     * left as they are.
     */
    private void setMargins(Configuration newConfig) {


        int margin = (int) (getResources().getDimension(R.dimen.margins_landscape));
        View rootView = findViewById(R.id.root_layout);
        if (rootView instanceof RelativeLayout) {

            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                // Landscape
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((RelativeLayout.LayoutParams) layoutParams).setMargins(margin, 0, margin, 0);
                } else {
                    // Portrait
                    ((RelativeLayout.LayoutParams) layoutParams).setMargins(margin, 0, margin, 0);
                }
            } else if (layoutParams instanceof FrameLayout.LayoutParams) {

                // Landscape
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((FrameLayout.LayoutParams) layoutParams).setMargins(margin, 0, margin, 0);

                } else {
                    // Portrait
                    ((FrameLayout.LayoutParams) layoutParams).setMargins(margin, 0, margin, 0);
                }
            } else if (layoutParams instanceof LinearLayout.LayoutParams) {

                // Landscape
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((LinearLayout.LayoutParams) layoutParams).setMargins(margin, 0, margin, 0);

                } else {
                    // Portrait
                    ((LinearLayout.LayoutParams) layoutParams).setMargins(margin, 0, margin, 0);
                }


            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMargins(newConfig);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        entryPointNeeded = true;


        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up navigation drops a Bluefi connection explicitly before closing; for other
                // devices, onPause decides whether to disconnect.
                if (mDevice.isBluefiDevice() && mDeviceController != null) {
                    mDeviceController.disconnect();
                }
                finish();
            }
        });

        // The launching intent must carry a DeviceItem under "item"; nothing here works without
        // it. onClick reads the same extra again to start calibration.
        final DeviceItem deviceItem = getIntent().getParcelableExtra("item");
        mDevice = deviceItem.device;


        // Wi-Fi ESP devices always get a controller. Other devices get one only when isValid()
        // holds; otherwise mDeviceController stays null and the connection-dependent sections stay
        // hidden or inactive.
        if (mDevice.isWifiESPDevice()) {
            mDeviceController = DeviceManager.getInstance().getController(mDevice, false);
        } else {
            if (mDevice.isValid()) {
                mDeviceController = DeviceManager.getInstance().getController(mDevice, false);
            }
        }

        // A mesh controller for a device whose connection type is GATEWARE is replaced by its
        // Gateware controller, so later reads and writes go through that controller.
        if((mDeviceController instanceof MeshController)){
            if(mDevice.getConnectionType() == EConnectionType.GATEWARE){
                mDeviceController = ((MeshController)mDeviceController).getGatewareController();
            }
        }
        else{
            if(mDeviceController instanceof FenrofenController){
                // The Fenrofen controller is given the device from the intent.
                mDeviceController.updateDevice(mDevice);
            }
        }



        mDevicesInGroup = new ArrayList<>();
        mValues = new ContentValues();
        properties = mDevice.getProperties();
        final ImageButton cover = findViewById(R.id.cover_button);
        // Applies the margins for the orientation in effect at start; onConfigurationChanged
        // handles later rotations.
        setMargins(getResources().getConfiguration());

        mDisplayName = findViewById(R.id.display_name);
        mRoom = findViewById(R.id.room);
        final TextView version = findViewById(R.id.version);
        mLinearLayoutUpgrade = findViewById(R.id.linear_layout_upgrade);
        mUpdateAvailable = findViewById(R.id.update_available);
        mModel = findViewById(R.id.model_name);
        mSettings = findViewById(R.id.settings);
        mLedState = findViewById(R.id.led_state);
        mResetPlug = findViewById(R.id.linear_layout_reset);
        batteryIcon = findViewById(R.id.battery);
        debugDeviceIdTextView = findViewById(R.id.debug_device_id);
        mPowerLossLayout = findViewById(R.id.power_loss_recovery_layout);
        mPowerLoss = findViewById(R.id.power_loss_recovery_check);
        mPowerLossMsg = findViewById(R.id.power_loss_recovery_msg);

        mParams = findViewById(R.id.params);
        mCalibrationParams = findViewById(R.id.calibration_params);
        mCalibrationValue = findViewById(R.id.calibration_value);

        cloudSettingsLayout = findViewById(R.id.cloud_settings_layout);
        // The cloud section appears only for Wi-Fi and Fenrofen devices, and Fenrofen devices hide
        // the Wi-Fi change button. changeWifiAPS is looked up only in this branch, so it stays
        // null for every other device; code that colors it must run only for Wi-Fi devices.
        if (mDevice.isWifiDevice() || (DeviceUtils.isFenrofenDevice(mDevice))) {
            cloudSettingsLayout.setVisibility(View.VISIBLE);
            changeWifiAPS = findViewById(R.id.change_wifi_aps);
            if (DeviceUtils.isFenrofenDevice(mDevice)) {
                changeWifiAPS.setVisibility(View.GONE);
            } else {
                changeWifiAPS.setOnClickListener(this);
                changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
            }
            rulesLayout = findViewById(R.id.rules_layout);
            // Rules are shown only when the device descriptor says they are supported. The rules
            // fragment is found through the platform fragment manager and is given the support
            // fragment manager, the device uuid and its L4H device type.
            if (mDevice.getDeviceDescriptor() != null && mDevice.getDeviceDescriptor().isRulesSupported()) {
                rulesLayout.setVisibility(View.VISIBLE);
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                android.app.FragmentManager androidFragmentManager = this.getFragmentManager();

                RulesFragment rulesFragment = (RulesFragment) androidFragmentManager.findFragmentById(R.id.rules_fragment);
                rulesFragment.loadRules(fragmentManager, mDevice.uuid, mDevice.getDeviceDescriptor().getL4HDeviceType(), false);
            } else {
                rulesLayout.setVisibility(View.GONE);
            }


            boolean isFenrofen = DeviceUtils.isFenrofenDevice(mDevice);
            // Read before the property check, so non-Fenrofen devices keep the device's own level,
            // while Fenrofen devices replace it with their reported percentage below.
            int batteryLevel = mDevice.getBatteryLevel();
            if ((mDevice.getProperties().contains("battery_level"))) {
                int powerType = -1;
                // Fenrofen devices report charge, power type and percentage themselves, and
                // batteryLevel is replaced by that percentage.
                if (isFenrofen) {
                    int charge = ((FenrofenDevice) mDevice).getChargeStatus();
                    powerType = ((FenrofenDevice) mDevice).getPowerType();
                    batteryLevel = ((FenrofenDevice) mDevice).getBatteryPercent();
                    if(charge != 0) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_level_charging);
                    }
                }

                // The battery icon shows only for Fenrofen power types 0 and 2, or for other devices
                // that have a battery on board.
                if ((isFenrofen && (powerType == 0 || powerType == 2)) || (!isFenrofen && mDevice.isBatteryOnDevice())) {
                    batteryIcon.setVisibility(View.VISIBLE);
                    // Maps the percentage to four drawable levels in 25-point steps. For example,
                    // 60 gives level 2, 24 gives level 0, 100 gives level 3, and a negative value
                    // falls to 0.
                    if (batteryLevel < 25) {
                        batteryIcon.getDrawable().setLevel(0);
                    } else if (batteryLevel < 50) {
                        batteryIcon.getDrawable().setLevel(1);
                    } else if (batteryLevel < 75) {
                        batteryIcon.getDrawable().setLevel(2);
                    } else {
                        batteryIcon.getDrawable().setLevel(3);
                    }
                }
            }


        } else {
            cloudSettingsLayout.setVisibility(View.GONE);
        }


        final String[] columns = {"uuid", "friendlyName", "modelName", "displayName", "room", "image", "syncable", "version", "macAddress", "roomUuid"};
        String deviceUUID = mDevice.uuid;
        // For "SMS-M" devices with a scan record, the hardware address in the advertisement's
        // manufacturer data is compared with the device's address. When they differ, the lookup
        // uuid is rebuilt from the advertised address, so the query below finds the row stored
        // under it.
        if (mDevice.modelName.equals("SMS-M") && mDevice.scanRecord != null) {
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(mDevice.scanRecord, (byte) -1);
            if (advertisingPacket != null) {
                String hardwareAddress = ManufacturerSpecificData.getHardwareAddress(advertisingPacket.data, null);
                if (!hardwareAddress.equals(mDevice.hardwareAddress)) {
                    deviceUUID = HardwareUtils.getUuid(hardwareAddress);

                }
            }


        }
        // Loads the stored row into mValues. The uuid is used as a LIKE pattern, and only the
        // first match is read. With no match, mValues stays empty, the name and room fields start
        // empty, and the cover falls back to the default.
        final SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", deviceUUID);
        final Cursor cursor = mHelper.query("devices", columns, builder.getSelection(), builder.getSelectionArgs(), null);
        if (cursor.moveToFirst()) {
            mValues.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
            mValues.put("friendlyName", cursor.getString(cursor.getColumnIndex("friendlyName")));
            mValues.put("modelName", cursor.getString(cursor.getColumnIndex("modelName")));
            mValues.put("displayName", cursor.getString(cursor.getColumnIndex("displayName")));
            mValues.put("room", cursor.getString(cursor.getColumnIndex("room")));
            mValues.put("image", cursor.getString(cursor.getColumnIndex("image")));
            // Stored as an integer but kept as a Boolean, so the syncable check at the end of
            // onCreate can use getAsBoolean.
            mValues.put("syncable", cursor.getInt(cursor.getColumnIndex("syncable")) != 0);
            mValues.put("version", cursor.getString(cursor.getColumnIndex("version")));
            mValues.put("macAddress", cursor.getString(cursor.getColumnIndex("macAddress")));
            mFirmwareVersion = cursor.getString(cursor.getColumnIndex("version"));
            mValues.put("roomUuid", cursor.getString(cursor.getColumnIndex("roomUuid")));
        }
        // When the row has no version, the version from the device's FirmwareInfo is used, if
        // there is one.
        if (mFirmwareVersion == null && FirmwareInfo.get(this, mDevice) != null) {
            mFirmwareVersion = FirmwareInfo.get(this, mDevice).version;
        }

        // Reset so onResume connects normally; only a successful upgrade result in
        // onActivityResult sets it to true.
        mFirmwareUpgradeSuccess = false;
        cursor.close();
        // A saved custom image URI takes precedence over the default cover for the device kind.
        if (mValues.getAsString("image") != null) {
            mCover.setImageURI(Uri.parse(mValues.getAsString("image")));
        } else {
            mCover.setImageResource(DeviceUtils.getCover(mDevice));
        }
        cover.setOnClickListener(this);

        fab_power_state.setOnClickListener(this);
        onColor = ColorStateList.valueOf(getResources().getColor(R.color.flavor_main_color));
        offColor = ColorStateList.valueOf(Color.WHITE);
        // Visibility is decided from the connection state at this moment; onConnected,
        // onDisconnected and the receiver update it later.
        updatePowerStateVisibility(properties.contains("power_state"));

        final String displayName = mValues.getAsString("displayName");
        mDisplayName.getEditText().setText(displayName);
        // Puts the cursor after the existing name, so typing appends to it.
        mDisplayName.getEditText().setSelection(mDisplayName.getEditText().length());
        mDisplayName.getEditText().addTextChangedListener(this);
        mRoom.getEditText().setText(mValues.getAsString("room"));
        mRoom.getEditText().setSelection(mRoom.getEditText().length());
        // Removing the key listener blocks keyboard input into the room field; its suggestion list
        // comes from getRoomSuggestions().
        mRoom.getEditText().setKeyListener(null); // Set unEditable
        ((AutoCompleteEditText) mRoom.getEditText()).setTouchEnable(true);
        ((AutoCompleteEditText) mRoom.getEditText()).setSuggestions(getRoomSuggestions());
        mRoom.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each room change on a mesh device that is not currently BLE-valid shows an
                // informational dialog. Its OK button does nothing, and the new room stays in the
                // field for save().
                if (DeviceUtils.isMeshDevice(mDevice) && !mDevice.isBLEValid()) {
                    new AlertDialog.Builder(DeviceSettingsActivity.this).setMessage(getString(R.string.device_settings_room_change)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            }
        });
        String hardwareVersion;
        // Starts as version "1.0.0", so devices without upgrade support still get a version label.
        String softVersion = getString(R.string.version_short, "1.0.0");
        // No firmware upgrade for other kinds of devices
        if (!mDevice.isMesh() && !mDevice.isWifiDevice() && !DeviceUtils.isPlugLegacy(mDevice.modelName) && !DeviceUtils.isFenrofenDevice(mDevice) && !DeviceUtils.isSwitch(mDevice)) {
            mLinearLayoutUpgrade.setVisibility(View.GONE);
        } else {

            if (DeviceUtils.isFenrofenDevice(mDevice) && !TextUtils.isEmpty(mFirmwareVersion)) {
                // Fenrofen versions keep only the part after the last '-'. For example, "FW-2.0.5"
                // becomes "2.0.5".
                String version1 = mFirmwareVersion.lastIndexOf("-") == -1 ? mFirmwareVersion : mFirmwareVersion.substring(mFirmwareVersion.lastIndexOf("-") + 1);
                softVersion = getString(R.string.version_short, version1);
            } else {
                softVersion = getString(R.string.version_short, mFirmwareVersion);
            }


            hardwareVersion = DeviceUtils.getHardwareVersion(mDevice);
            // For mesh and RCU devices, an empty result from DeviceUtils falls back to the
            // hardware version stored on the device. A non-null value is appended as " (HW x)",
            // for example " (HW 1.1)" after the formatted software version.
            if ((DeviceUtils.isMeshDevice(mDevice)||DeviceUtils.isRCUDevice(mDevice)) && TextUtils.isEmpty(hardwareVersion) && !TextUtils.isEmpty(mDevice.hardwareVersion)) {
                hardwareVersion = mDevice.hardwareVersion;
            }
            if (hardwareVersion != null) {
                softVersion += String.format(" (HW %s)", hardwareVersion);
            }
            try {
                // If an update exists, the row is clickable only while connected, and otherwise
                // shows the out-of-range text. No update, or an IOException from the check, hides
                // the row.
                if (DeviceUtils.isUpdateAvailable(mDevice)) {
                    if (mDeviceController != null && mDeviceController.isConnected()) {
                        mUpdateAvailable.setText(R.string.firmware_update_available_click);
                        mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.warning));
                        mLinearLayoutUpgrade.setOnClickListener(this);
                    } else {
                        mUpdateAvailable.setText(R.string.firmware_update_available_out_of_range);
                        mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
                    }
                } else {
                    mLinearLayoutUpgrade.setVisibility(View.GONE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                mLinearLayoutUpgrade.setVisibility(View.GONE);
            }
        }
        // The label reads model name, a bullet, then the software version text built above.
        version.setText(mDevice.modelName + " \u2022 " + softVersion);

        mModel.setOnCheckedChangeListener(this);
        mPowerLossLayout.setOnClickListener(this);
        // Only devices whose friendly name is "SimpleBLEPeripheral" show the model switch, checked
        // when the model is "SML-c9". save() turns the switch back into "SML-c9" or "SML-w7".
        if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            mModel.setChecked(mDevice.modelName.equals("SML-c9"));
        } else {
            mModel.setVisibility(View.GONE);
        }

        // The LED section appears for devices with plug_led, and its reset row appears only when
        // the device also lists the reset property. With a controller, the LED state is requested,
        // and onRead shows the section when the answer arrives. Bluefi devices hide the reset row
        // and show the settings only when Wi-Fi is connected. Without a controller, the settings
        // stay hidden.
        if (properties.contains("plug_led")) {
            mLedState.setOnClickListener(this);
            if (mDevice.getProperties().contains("revogi_factory_reset")) {
                mResetPlug.setOnClickListener(this);
                mResetPlug.setVisibility(View.VISIBLE);
            }
            if (mDeviceController != null) {
                mDeviceController.read("plug_led");

                if (mDeviceController.getDevice().isBluefiDevice()) {
                    mResetPlug.setVisibility(View.GONE);

                    if (((BluefiController) mDeviceController).isWifiConnected()) {
                        mSettings.setVisibility(View.VISIBLE);
                    }

                }
            } else {
                mSettings.setVisibility(View.GONE);
            }
        }

        // The not-syncable notice is hidden only when the stored flag is true; a missing row keeps
        // it visible.
        if (Boolean.TRUE.equals(mValues.getAsBoolean("syncable"))) {
            findViewById(R.id.device_not_syncable).setVisibility(View.GONE);
        }

        // The default result. save() is the only place that sets RESULT_OK, so every other way out
        // reports the screen as cancelled.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);



        // After a successful upgrade, the new version is written to the row. It comes from
        // FirmwareInfo first, else from the "VERSION" extra, together with any hardware version.
        // The helper is then closed and the screen closes. If neither source gives a version, only
        // the hardware version is written.
        if ((requestCode == REQUEST_CODE_OTA || requestCode == REQUEST_CODE_FENROFEN_UPDATE) && resultCode == RESULT_OK) {
            mFirmwareUpgradeSuccess = true;
            final FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);
            final SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", mDevice.uuid);
            final ContentValues values = new ContentValues();
            if (firmwareInfo != null) {
                values.put("version", firmwareInfo.version);
            } else if (data != null) {
                values.put("version", data.getStringExtra("VERSION"));
            }
            final String hardwareVersion = DeviceUtils.getHardwareVersion(mDevice);
            if (!TextUtils.isEmpty(hardwareVersion)) {
                values.put("hardwareVersion", hardwareVersion);
            }
            mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
            mHelper.close();
            finish();
        }
        // Fenrofen update and reprovisioning wizard returns close this screen whatever the result
        // code.
        if (requestCode == REQUEST_CODE_FENROFEN_UPDATE) {
            finish();
        }
        Uri uri = null;
        // A camera result takes its URI from mUri because the capture intent wrote to that file,
        // and the media scan broadcast registers the new file. A gallery result takes the URI from
        // the returned data.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
            uri = mUri;
            final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(mUri);
            sendBroadcast(intent);
        } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == RESULT_OK) {
            uri = data.getData();
        }
        if (uri != null) {
            // Compression runs off the main thread. A non-null result replaces the cover and the
            // pending "image" value, which only save() persists. A null result leaves the previous
            // image in place.
            new AsyncTask<Uri, Void, Uri>() {
                @Override
                protected Uri doInBackground(Uri... uris) {
                    return BitmapUtils.compress(DeviceSettingsActivity.this, uris[0]);
                }

                @Override
                protected void onPostExecute(Uri uri) {
                    if (uri != null) {
                        mCover.setImageURI(uri);
                        mValues.put("image", uri.toString());
                    }
                }
            }.execute(uri);
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The local receiver gets device updates broadcast under the application class name.
        // onPause unregisters it under the same condition, so registration and unregistration stay
        // paired.
        if (DeviceUtils.isMeshDevice(mDevice) || mDevice.isWifiDevice()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
        }
        if (menu_delete != null) {
            menu_delete.setVisible(true);
        }
        // For Wi-Fi ESP devices, the activity only registers as listener, with no connect call,
        // and the power state comes from the controller's cached value. Shutter devices with
        // calibration_reset also request three calibration properties, answered in onRead.
        if (mDeviceController != null && mDevice.isWifiESPDevice()) {

            mDeviceController.registerDeviceListener(this);
            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.warning));
            setPowerState(((ESPTouchController) mDeviceController).getPowerState());

            if (mDevice.getProperties().contains("calibration_reset")) {
                mParams.setVisibility(View.VISIBLE);
                mCalibrationParams.setVisibility(View.VISIBLE);
                mCalibrationParams.setOnClickListener(this);
                mDeviceController.read("calibration_reset");
                mDeviceController.read("calibration_up_time");
                mDeviceController.read("calibration_down_time");
            }

        } else {
            // Other devices connect only when a controller exists and either no upgrade has just
            // succeeded on a non-Gateware device, or the device is Bluefi, which enters this
            // branch whenever it has a controller.
            if (mDeviceController != null && ((!mFirmwareUpgradeSuccess && !DeviceUtils.isGatewareDevice(mDevice)) || mDevice.isBluefiDevice())) {

                if (!mDeviceController.isConnected()) {
                    // Bluefi devices are not connected here. The button color shows whether BLE
                    // advertising is seen, and the power state comes from the controller's cached
                    // value.
                    if (mDevice.isBluefiDevice()) {
                        mDeviceController.registerDeviceListener(this);

                        if (((BluefiController) mDeviceController).isBLEAdvertised())
                            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.warning));
                        else
                            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));

                        setPowerState(((BluefiController) mDeviceController).getPowerState());

                    } else {


                        // The listener is registered before connect() so the onConnected callback
                        // is not missed. The spinner shows for everything but cameras, and the
                        // power button stays hidden until onConnected shows it.
                        mDeviceController.registerDeviceListener(this);
                        mDeviceController.connect();


                        if (mDeviceController.getDevice() == null || !mDeviceController.getDevice().isCamera()) {
                            connecting_spinner.setVisibility(View.VISIBLE);
                        }

                        fab_power_state.setVisibility(View.GONE);
                    }

                } else {
                    // When the controller is already connected, onConnected is called directly, so
                    // the views are set up exactly as for a fresh connection.
                    mDeviceController.registerDeviceListener(this);
                    onConnected(mDeviceController);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (menu_delete != null) {
            menu_delete.setVisible(false);
        }
        if (DeviceUtils.isMeshDevice(mDevice) || mDevice.isWifiDevice()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        }
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            // The connection is kept while the upgrade or reprovisioning screen is in front, and
            // for mesh devices while mesh mode is on. Otherwise the device is disconnected and the
            // power button hidden, so onResume reconnects on return.
            if (!mFirmwareUpgradeStarted && !reprovisioningStarted && !(DeviceUtils.isMeshDevice(mDevice) && DeviceManager.getInstance().isMeshEnabled())) {
                mDeviceController.disconnect();
                // Hide power state
                fab_power_state.setVisibility(View.GONE);
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The helper is closed and the display-name watcher removed. The cloud timeout timer is
        // cancelled, and a showing timeout dialog is dismissed so it does not outlive its window.
        super.onDestroy();
        mHelper.close();
        mDisplayName.getEditText().removeTextChangedListener(this);
        if (l4hTimeoutTimer != null) {
            l4hTimeoutTimer.cancel();
        }
        if(connectionToL4HCloudTimeoutDialog != null && connectionToL4HCloudTimeoutDialog.isShowing()){
            connectionToL4HCloudTimeoutDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_device_settings, menu);
        menu_delete = menu.findItem(R.id.menu_delete);
        menu_delete.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                delete();
                return true;
            case R.id.menu_save:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        super.onConnected(deviceController);
        // Callbacks for other devices skip all view setup, which happens during RCU group updates
        // when mDeviceController belongs to a group device.
        if (deviceController.getDevice().equals(mDevice)) {
            // For these device kinds, a connection makes the upgrade row clickable; whether the
            // row is visible at all stays as onCreate set it. For models "SML-CU40" and
            // "SML-SP40", power_state changes are subscribed to, and they arrive in onChange.
            if (DeviceUtils.isMeshDevice(deviceController.getDevice()) || DeviceUtils.isRCUDevice(deviceController.getDevice()) || DeviceUtils.isEGLOPIR(deviceController.getDevice()) || DeviceUtils.isPlugLegacy(deviceController.getDevice().modelName) || DeviceUtils.isFenrofenDevice(deviceController.getDevice())) {
                mUpdateAvailable.setText(R.string.firmware_update_available_click);
                mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.warning));
                mLinearLayoutUpgrade.setOnClickListener(this);
            } else {
                if (deviceController.getDevice().modelName.equals("SML-CU40") || deviceController.getDevice().modelName.equals("SML-SP40")) {

                    deviceController.subscribe("power_state");
                }
            }
            if (mDevice.getProperties().contains("power_state")) {
                fab_power_state.setVisibility(View.VISIBLE);
                deviceController.read("power_state");
            }
            connecting_spinner.setVisibility(View.GONE);



        // The power-loss section shows when FirmwareInfo.compare of the device firmware against
        // "2.6.0" does not return -1 and the device lists power_loss_recovery. The current value
        // is requested and shown in onRead; onDisconnected later greys the section out.
        if(FirmwareInfo.compare(mDevice.getFirmwareVersion(), "2.6.0") != -1 && mDevice.getProperties().contains("power_loss_recovery")) {
                mPowerLossLayout.setVisibility(View.VISIBLE);
                mPowerLossLayout.setEnabled(true);
                mPowerLoss.setEnabled(true);
                mPowerLossMsg.setEnabled(true);
                deviceController.read("power_loss_recovery");
            }
            else{
                mPowerLossLayout.setVisibility(View.GONE);
            }

            if (mDevice.isBluefiDevice()) {
                changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.warning));
            }


            // Mesh plugs request power_consumption_mesh instead of plug_led. Either way, the reset
            // row becomes clickable and the settings section visible.
            if (deviceController.getDevice().getProperties().contains("plug_led")) {
                if (DeviceUtils.isPlugMesh(deviceController.getDevice().modelName)) {
                    deviceController.read("power_consumption_mesh");
                } else {
                    deviceController.read("plug_led");
                }
                mResetPlug.setOnClickListener(this);
                mSettings.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDisconnected(DeviceController deviceController, int... statuses) {
        super.onDisconnected(deviceController);
        // The upgrade row shows out-of-range and stops reacting to clicks for mesh devices, legacy
        // plugs, and RCU devices when no group update is running.
        if (DeviceUtils.isMeshDevice(mDevice) || (DeviceUtils.isRCUDevice(mDevice) && mDevicesInGroup.isEmpty()) || DeviceUtils.isPlugLegacy(mDevice.modelName)) {
            mUpdateAvailable.setText(R.string.firmware_update_available_out_of_range);
            mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
            mLinearLayoutUpgrade.setOnClickListener(null);
        }

        // The power button and spinner are hidden when the device lists power_state, or for
        // non-Bluefi devices matching the PIR check.
        if (mDevice.getProperties().contains("power_state") || (DeviceUtils.isEGLOPIR(mDevice) && !mDevice.isBluefiDevice())) {

            fab_power_state.setVisibility(View.GONE);
            connecting_spinner.setVisibility(View.GONE);
        }
        //Disable power loss recovery layout
        if (mDevice.getProperties().contains("power_loss_recovery")) {
            mPowerLossLayout.setEnabled(false);
            mPowerLoss.setEnabled(false);
            mPowerLossMsg.setEnabled(false);
        }
        // Legacy plugs lose their LED and reset settings while disconnected; onConnected restores
        // them.
        if (DeviceUtils.isPlugLegacy(mDevice.modelName)) {
            mResetPlug.setOnClickListener(null);
            mSettings.setVisibility(View.GONE);
        }

        final Toast toast;
        if (mDevice.isBluefiDevice()) {
            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
            //Reset the BLE address on disconnection
            ((BluefiDevice) mDevice).setBleAddress(null);
        } else if (deviceController != null && deviceController.getDevice().equals(mDevice) && mDevicesInGroup.isEmpty()) {
            toast = Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG);
            toast.show();

        }
    }

    @Override
    public void onWrite(DeviceController controller, String property, Object... args) {
        super.onWrite(controller, property, args);
        // A "mesh_network" write reported with first argument 0, which is the write delete() sends
        // to a connected mesh device, starts local removal. The listener is detached, and 200 ms
        // later the device leaves DeviceManager and the database. RCU devices then run the group
        // countdown; others close the screen.
        if ((DeviceUtils.isMeshDevice(mDevice) || DeviceUtils.isRCUDevice(mDevice)) && "mesh_network".equals(property) && (int) args[0] == 0) {

            controller.unregisterDeviceListener(this);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceManager.getInstance().remove(mDevice, true);
                    DevicesDbHelper.removeDevice(mHelper, mDevice);


                    if (DeviceUtils.isRCUDevice(mDevice)) {
                        startGroupCountDownTimer();
                    } else {
                        finish();
                    }
                }
            }, 200);
        }
    }

    /**
     * Formats milliseconds as seconds with one truncated decimal: down arrow and value, a star
     * separator, then up arrow and value. For example, down 12345 and up 9870 give "↓ 12.3 ⋆ ↑
     * 9.8", while a down time of -1 shows "?" in its place.
     */
    private void setCalibrationValue() {
        String calibrationValue;

        if (mCalibrationDownTime > 0) {
            calibrationValue = (mCalibrationDownTime / 1000) + "." + (mCalibrationDownTime - (mCalibrationDownTime / 1000) * 1000) / 100;
            calibrationValue = "\u2193 " + calibrationValue;
        } else {
            calibrationValue = "\u2193  ? ";
        }

        calibrationValue += " \u22C6 ";
        calibrationValue += "\u2191 ";
        if (mCalibrationUpTime > 0) {
            calibrationValue += (mCalibrationUpTime / 1000) + "." + (mCalibrationUpTime - (mCalibrationUpTime / 1000) * 1000) / 100;
        } else {
            calibrationValue += " ? ";
        }

        mCalibrationValue.setText(calibrationValue);
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... args) {
        super.onRead(controller, property, args);
        // Each answer updates its own view. args[0] is cast by property: int for power_state and
        // times, boolean for plug_led and calibration_reset, and Byte for power_loss_recovery.
        if ("power_state".equals(property)) {
            setPowerState((int) args[0]);
        } else if ("plug_led".equals(property)) {
            final boolean state = ((boolean) args[0]);
            mLedState.setChecked(state);
            mSettings.setVisibility(View.VISIBLE);
            mLedState.setVisibility(View.VISIBLE);

        } else if ("calibration_reset".equals(property)) {
            // The three calibration answers may arrive in any order. Each one redraws from
            // whatever is known so far, so the line is complete after the last answer.
            mReset = (boolean) args[0];
            if (mReset) {
                mCalibrationValue.setText(R.string.calibration_not_calibrated);
            } else {
                setCalibrationValue();
            }
        } else if ("calibration_down_time".equals(property)) {
            mCalibrationDownTime = (int) args[0];

            if (mReset) {
                mCalibrationValue.setText(R.string.calibration_not_calibrated);
            } else {
                setCalibrationValue();
            }
        } else if ("calibration_up_time".equals(property)) {
            mCalibrationUpTime = (int) args[0];
            if (mReset) {
                mCalibrationValue.setText(R.string.calibration_not_calibrated);
            } else {
                setCalibrationValue();
            }
        } else if ("power_loss_recovery".equals(property)) {
            // A device byte of 1 means unchecked and any other value checked. This matches the
            // write in onClick, which sends 0 when checked and 1 when not.
            int state = ((Byte) args[0]);
            mPowerLoss.setChecked(state != 1);
            mSettings.setVisibility(View.VISIBLE);
        } else if ("mesh_groups".equals(property) && DeviceUtils.isRCUDevice(mDevice)) {
            controller.unregisterDeviceListener(this);
            if (!mDevicesInGroup.isEmpty()) {

                if (DeviceManager.getInstance().isMeshEnabled()) {
                    mDevicesInGroup.remove(mDevicesInGroup.get(0));
                } else {
                    controller.disconnect();
                    mDevicesInGroup.remove(controller.getDevice());
                }
                updateListOfMeshGroupId();
            }
        }
    }

    @Override
    public void onChange(final DeviceController controller, final String property, Object... values) {
        super.onChange(controller, property, values);
        // Pushed changes, such as those from the power_state subscription in onConnected, update
        // the power button.
        if (property != null && property.equals("power_state")) {

            setPowerState((int) values[0]);
        }
    }

    /**
     * Level 1 shows the on drawable level and tint; any other value shows off. toggle() reads the
     * drawable level back as the current state, so the two must stay in step.
     */
    public void setPowerState(int level) {
        if (level == 1) {
            fab_power_state.getDrawable().setLevel(1);
            fab_power_state.setBackgroundTintList(onColor);
        } else {
            fab_power_state.getDrawable().setLevel(0);
            fab_power_state.setBackgroundTintList(offColor);
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Clears the "name required" error from save() as soon as the name is edited.
        mDisplayName.setErrorEnabled(false);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.cover_button:
                askChangePhotoDialog();
                break;
            case R.id.fab_power_state:
                toggle();
                break;
            case R.id.change_wifi_aps:
                changeWifiAPS();
                break;
            case R.id.led_state:
                // The check is toggled first, and the new checked state is written to the device.
                mLedState.toggle();
                mDeviceController.write("plug_led", mLedState.isChecked());

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                break;
            case R.id.power_loss_recovery_layout:
                if (mDeviceController != null) {
                    // Toggles the check, then writes the inverted byte that onRead expects: 0 for
                    // checked, 1 for unchecked.
                    mPowerLoss.toggle();
                    mDeviceController.write("power_loss_recovery", (byte) (mPowerLoss.isChecked() ? 0 : 1));
                }
                break;
            case R.id.linear_layout_reset:
                new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_factory_reset)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The reset write is sent only after the user confirms; cancel does
                        // nothing.
                        mDeviceController.write("revogi_factory_reset");
                    }
                }).show();
                break;
            case R.id.calibration_params:
                // Passes the same "item" extra from this screen's intent on to the calibration
                // screen.
                Intent intent = new Intent(this, ShutterCalibrationActivity.class);
                final DeviceItem deviceItem = getIntent().getParcelableExtra("item");
                intent.putExtra("item", deviceItem);
                startActivityForResult(intent, Constants.REQUEST_CALIBRATION);
                break;
            case R.id.linear_layout_upgrade:

                // The flag is set before launch so onPause keeps the connection. It is cleared
                // when no upgrade intent fits the device kind, in which case nothing starts; Wi-Fi
                // devices, for example, match none of the four checks.
                mFirmwareUpgradeStarted = true;
                final FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);
                Intent upgrade = null;
                if (DeviceUtils.isFenrofenDevice(mDevice)) {
                    upgrade = GenericOTAFragmentBase.getFenrofenUpdate(this, mDevice);
                } else if (DeviceUtils.isMeshDevice(mDevice)) {
                    upgrade = GenericOTAFragmentBase.getMeshUpdate(this, mDevice);
                } else if (DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice)) {
                    upgrade = GenericOTAFragmentBase.getMeshUpdate(this, mDevice, firmwareInfo);
                } else if (DeviceUtils.isPlugLegacy(mDevice.modelName)) {
                    upgrade = GenericOTAFragmentBase.getPlugUpdate(this, mDevice, firmwareInfo);
                }
                if (upgrade != null) {
                    // Fenrofen upgrades use their own request code, so their return always closes
                    // this screen.
                    startActivityForResult(upgrade, DeviceUtils.isFenrofenDevice(mDevice) ? REQUEST_CODE_FENROFEN_UPDATE : REQUEST_CODE_OTA);
                } else {
                    mFirmwareUpgradeStarted = false;
                }
                break;
        }
    }

    void changeWifiAPS() {
        if (mDeviceController == null) {
            Log.e(getClass().getName(), "onClick() Device controller is null ... ");
            return;
        }
        // ESP devices open Wi-Fi discovery for this uuid. This screen then closes 2 s later from a
        // Timer thread.
        if (mDevice.isWifiESPDevice()) {
            Intent intent = new Intent(getApplicationContext(), WifiDiscoveryActivity.class);
            intent.putExtra(WifiDiscoveryActivity.INTENT_PARAM_DEVICE_UUID, mDevice.getUUID());
            startActivity(intent);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            };
            // Schedule a delay before finishing current activity
            Timer timer = new Timer();
            timer.schedule(timerTask, 2000);
        } else {
            // Devices that are not ESP are treated as Bluefi here through the cast. Reprovisioning
            // needs BLE advertising seen, a provisioned device, and the phone on Wi-Fi or mobile
            // data; each unmet condition shows its own dialog.
            final BluefiController bluefiController = (BluefiController) mDeviceController;

            if (bluefiController.isBLEAdvertised()) {
                if (bluefiController.isProvisioned()) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected())) {
                        new AlertDialog.Builder(this).setMessage(getString(R.string.reprovisioning_warning)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Sets the flag so onPause keeps the connection, then opens the
                                // device wizard with the device, the intro screen skipped, and
                                // reprovisioning on. Its request code is shared with the Fenrofen
                                // update, so this screen closes when the wizard returns.
                                reprovisioningStarted = true;
                                final Intent intent = new Intent(DeviceSettingsActivity.this, DeviceWizardActivity.class);
                                intent.putExtra(DeviceSettingsActivity.EXTRA_DEVICE, mDevice);
                                intent.putExtra("display_device_intro_screen", false);
                                intent.putExtra("reprovisioning", true);
                                startActivityForResult(intent, REQUEST_CODE_FENROFEN_UPDATE);
                            }
                        }).show();
                    } else {
                        new AlertDialog.Builder(this).setMessage(getString(R.string.browse_device_need_internet)).setPositiveButton(android.R.string.ok, null).show();
                    }
                } else {
                    new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_device_not_provisioned)).setPositiveButton(android.R.string.ok, null).show();
                }
            } else {
                new AlertDialog.Builder(this).setMessage(getString(R.string.activate_smartphone_mode)).setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

    @Override
    public void takePhoto() {
        // Runs only if a camera app can handle the capture intent. The photo file is created in
        // the app's external pictures directory and handed over as a FileProvider content URI
        // whose authority is the package name plus ".fileprovider". If file creation fails,
        // nothing is launched.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;
            try {
                File dest = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                file = ChangePhotoDialogFragment.createImageFile(dest);
            } catch (IOException e) {
                // Failed to create photo file, just ignore
                e.printStackTrace();
            }
            if (file != null) {
                mUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void choosePhoto() {
        try {
            // Offers a chooser over apps returning openable images. An ActivityNotFoundException
            // is only logged.
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_CHOOSE_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restoreDefaultPhoto() {
        // Restores the default cover and marks the image column null; the change is persisted only
        // by save().
        mCover.setImageResource(DeviceUtils.getCover(mDevice));
        mValues.putNull("image");
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
        if (compoundButton == mModel) {
            // The switch text follows the checked state: color when checked, white otherwise.
            mModel.setText(checked ? R.string.color : R.string.white);
        }
    }

    @Override
    public void onMtuChanged(final int mtu, final int status) {
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * From API 23, a missing permission is requested and the view is left as it is; with the
     * permission granted, or below API 23, the view is toggled at once.
     */
    private void requestPermissions(String permission, int requestCode, CheckedTextView v) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, requestCode);
            } else {
                v.toggle();
            }
        } else {
            v.toggle();
        }
    }

    /**
     * Builds the room suggestions: names of rooms whose type is not 0 and whose name is not empty,
     * sorted case-insensitively.
     */
    private List<String> getRoomSuggestions() {
        final List<String> suggestions = new ArrayList<>();
        final String[] columns1 = {"displayName", "type"};
        final String sortOrder = "displayName COLLATE NOCASE ASC";
        final Cursor cursor = mHelper.query("rooms", columns1, null, null, sortOrder);
        while (cursor.moveToNext()) {
            final int type = cursor.getInt(cursor.getColumnIndex("type"));
            if (type != 0) {
                final String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                if (!displayName.isEmpty()) {
                    suggestions.add(displayName);
                }
            }
        }
        cursor.close();
        return suggestions;
    }

    private void toggle() {
        // The current state is read from the drawable level, the opposite is written, and the
        // button is updated at once, without waiting for the device to confirm.
        if (fab_power_state.getDrawable().getLevel() > 0) {
            mDeviceController.write("power_state", 0);
            setPowerState(0);
        } else {
            mDeviceController.write("power_state", 1);
            setPowerState(1);
        }

    }

    private void delete() {
        // Deleting a Wi-Fi device needs internet, since it is unprovisioned through the cloud;
        // without it, a dialog explains this and nothing is removed.
        if (mDevice.isWifiDevice() && !InternetUtils.isInternetAvailable(getApplicationContext())) {
            new AlertDialog.Builder(DeviceSettingsActivity.this).setMessage(getString(R.string.browse_device_need_internet_unprovision)).setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        int messageId = R.string.dialog_delete_device;
        // For the mesh-family kinds, except Bluefi, the message depends on whether the controller
        // is connected or out of range.
        if ((DeviceUtils.isMeshDevice(mDevice) || DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice)) && !mDevice.isBluefiDevice()) {
            messageId = mDeviceController != null && mDeviceController.isConnected() ? R.string.dialog_delete_connected_mesh : R.string.dialog_delete_out_of_range_mesh;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setMessage(messageId).setNegativeButton(android.R.string.cancel, null);

        int positiveButtonText = R.string.delete;
        // Mesh devices that are not Bluefi and not connected get a "delete anyway" button, because
        // no reset can be sent to them.
        if (mDevice.isMesh() && !mDevice.isBluefiDevice() && (mDeviceController == null || !mDeviceController.isConnected())) {
            positiveButtonText = R.string.delete_anyway;
        }

        alertDialog.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Shows the progress message through the base class; the cloud timeout task later
                // clears it with "SUCCEED_MESSAGE".
                DeviceSettingsActivity.this.notify(DeviceSettingsActivity.this, "PROGRESS_MESSAGE");

                // Deleting a switch disbands its controller group: auto connect is turned off
                // without mesh mode, and enableAutoConnect in the group update path turns it back
                // on.
                if (DeviceUtils.isSwitch(mDevice)) {
                    //Disable auto connection when mesh is not enabled
                    if (!DeviceManager.getInstance().isMeshEnabled()) {
                        DeviceManager.getInstance().disableAutoConnect();
                    }
                    final GroupItem controller = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
                    if (controller != null) {
                        for (final DeviceItem deviceItem : controller.deviceItems) {
                            if (DeviceUtils.isMeshDevice(deviceItem.device)) {
                                DelayedMeshOperationManager.addOperation(getApplicationContext(), deviceItem.device.uuid);
                                for (Device scannedDevice : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                                    // A scanned copy counts when it is valid in mesh mode, or
                                    // scanned otherwise. A match replaces the group entry with a
                                    // clone and queues the manager's device for that address into
                                    // mDevicesInGroup. After the loop, the group link rows and the
                                    // group row are deleted.
                                    if (scannedDevice.uuid.equals(deviceItem.device.uuid) && ((DeviceManager.getInstance().isMeshEnabled() && scannedDevice.isValid()) || (!DeviceManager.getInstance().isMeshEnabled() && scannedDevice.isScanned()))) {
                                        deviceItem.device = scannedDevice.clone();
                                        mDevicesInGroup.add(DeviceManager.getInstance().getDeviceByAddress(scannedDevice.hardwareAddress));
                                    }
                                }
                            }
                        }
                        final SelectionBuilder builder2 = new SelectionBuilder().where("group_uuid LIKE ?", controller.uuid);
                        mHelper.delete("devices_groups", builder2.getSelection(), builder2.getSelectionArgs());
                        final SelectionBuilder builder3 = new SelectionBuilder().where("uuid LIKE ?", controller.uuid);
                        mHelper.delete("groups", builder3.getSelection(), builder3.getSelectionArgs());
                    }
                }
                // When the device's controller is a GatewareController with a gateway device, the
                // gateway manager is asked to unprovision it by ID. Success and error are only
                // logged, and deletion continues below without waiting for either.
                if (mDevice.isTuyaDevice()) {
                    DeviceController deviceController = DeviceManager.getInstance().getController(mDevice, false);
                    Log.v(getClass().getSimpleName(), "CALL handleTuyaWifiUnProvisioning() controller : " + deviceController);
                    if (deviceController instanceof GatewareController) {
                        GatewareController controller = (GatewareController) deviceController;
                        if (controller.getGatewareDevice() != null) {
                            DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleTuyaWifiUnProvisioning(controller.getGatewareDevice().getID(), new GWListener() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    Log.v(getClass().getSimpleName(), "handleTuyaWifiUnProvisioning() onSuccess : " + jsonObject);
                                }

                                @Override
                                public void onError(int errorCode, String error) {
                                    Log.e(getClass().getSimpleName(), "handleTuyaWifiUnProvisioning() error : " + error);
                                }
                            });
                        }
                    }
                }
                if (mDevice.isWifiDevice() || mDevice.isDIO1Device() || mDevice.isZ3Device()) {
                    if (DeviceScanner.getInstance().getGatewareScanner().isL4HCloudConnected()) {
                        // With a controller, unprovisioning runs with this activity as listener,
                        // and both result callbacks remove the device and close the screen after a
                        // delay. Without a controller, the device is removed locally right away.
                        if (mDeviceController != null) {
                            ((GatewareControllerInterface) mDeviceController).unprovision(DeviceSettingsActivity.this);
                        } else {
                            DevicesDbHelper.removeDevice(mHelper, mDevice);
                            DeviceManager.getInstance().remove(mDevice, true);
                            delayFinish();
                        }
                    } else {
                        // Without a cloud link, the cloud is marked as needed and a connection
                        // checker starts at once, reporting to onConnectedToL4H or
                        // onL4HConnectionError. A 15 s deadline task is also scheduled.
                        DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);

                        Timer l4hConnexionTimer = new Timer();
                        final L4HConnectionChecker l4hConnexionCheckTask = new L4HConnectionChecker(SmartControlApplication.getCloudType(), l4hConnexionTimer, DeviceSettingsActivity.this);

                        l4hConnexionCheckTask.schedule(l4hConnexionTimer, 0);

                        final TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the timer thread: if the cloud is still not connected,
                                // the progress message ends, and the dialog is built on the UI
                                // thread. Its OK button cancels the checker and closes the screen.
                                if (!DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudConnected()) {
                                    DeviceSettingsActivity.this.notify(DeviceSettingsActivity.this, "SUCCEED_MESSAGE");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectionToL4HCloudTimeoutDialog = new AlertDialog.Builder(DeviceSettingsActivity.this).setMessage(getApplicationContext().getString(R.string.unprovision_cloud_not_connected)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    l4hConnexionCheckTask.cancel();
                                                    finish();
                                                }
                                            }).create();
                                            connectionToL4HCloudTimeoutDialog.show();
                                        }
                                    });
                                }
                            }
                        };
                        l4hTimeoutTimer = new Timer();
                        l4hTimeoutTimer.schedule(timerTask, L4H_CONNECTION_TIMEOUT);
                    }
                } else {
                    // Drops any pending delayed mesh operation for this uuid, so nothing queued
                    // still targets the removed device.
                    if (DeviceUtils.isMeshDevice(mDevice)) {
                        DelayedMeshOperationManager.removeOperation(getApplicationContext(), mDevice.uuid);
                    }
                    // Send reset command if using mesh technology and we are connected to the device, or a Rcu device
                    if (mDevice.isMesh()) {
                        // A connected, non-Bluefi mesh device gets the reset write, and local
                        // removal waits for its onWrite answer. An out-of-range RCU device is
                        // removed, and the group updates start. Any other mesh device is removed
                        // and the screen closes.
                        if (mDeviceController != null && !mDevice.isBluefiDevice() && mDeviceController.isConnected()) {
                            mDeviceController.write("mesh_network");
                        } else if (DeviceUtils.isRCUDevice(mDevice)) {
                            DevicesDbHelper.removeDevice(mHelper, mDevice);
                            DeviceManager.getInstance().remove(mDevice, true);
                            startGroupCountDownTimer();
                        } else {
                            DevicesDbHelper.removeDevice(mHelper, mDevice);
                            DeviceManager.getInstance().remove(mDevice, true);
                            finish();
                        }
                    } else {
                        // Non-mesh devices are removed at once; Fenrofen devices are also dropped
                        // from the Fenrofen scanner's list.
                        DevicesDbHelper.removeDevice(mHelper, mDevice);
                        DeviceManager.getInstance().remove(mDevice, true);
                        if (DeviceUtils.isFenrofenDevice(mDevice)) {
                            FenrofenScanner fenrofenScanner = DeviceScanner.getInstance().getFenrofenScanner();
                            if (fenrofenScanner != null) {
                                fenrofenScanner.removeDevice(mDevice.getUUID());
                            }
                        }

                        finish();
                    }
                }
            }
        });
        // The dialog is shown only while the activity is not finishing.
        if(!isFinishing()) {
            alertDialog.show();
        }
    }

    private void save() {
        // Hides the soft keyboard before validating.
        final View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        mModel.requestFocus();
        boolean invalid = false;
        // An empty display name shows the error and keeps the screen open; this is the only check,
        // and whitespace-only names pass.
        if (mDisplayName.getEditText().getText().toString().isEmpty()) {
            mDisplayName.setError(getString(R.string.display_name_required));
            invalid = true;
        }
        if (invalid) {
            return;
        }

        /** SAVE ROOM UUID **/
        boolean needToUploadGroups = false;
        String[] columns = new String[]{"uuid"};
        // Looks up the room uuid by name using LIKE; if several rows match, the last one wins.
        // With no match, roomUuid keeps its old value, but the room text is still saved.
        SelectionBuilder builder = new SelectionBuilder().where("displayName LIKE ?", mRoom.getEditText().getText().toString());
        String roomUUID = null;
        Cursor cursor = mHelper.query("rooms", columns, builder.getSelection(), builder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            roomUUID = cursor.getString(cursor.getColumnIndex("uuid"));
        }
        cursor.close();

        // A new room uuid on a mesh device also schedules a group upload, which runs only after
        // the row update below.
        if (roomUUID != null && !roomUUID.equals(mValues.getAsString("roomUuid"))) {
            if (DeviceUtils.isMeshDevice(mDevice)) {
                needToUploadGroups = true;
            }
            mValues.put("roomUuid", roomUUID);
        }



        /** SAVE DISPLAY NAME **/
        mValues.put("displayName", mDisplayName.getEditText().getText().toString());
        mValues.put("room", mRoom.getEditText().getText().toString());
        /** SAVE MODEL NAME **/
        if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            final boolean c9 = mModel.isChecked();
            mDevice.modelName = c9 ? "SML-c9" : "SML-w7";
            mValues.put("modelName", mDevice.modelName);
        }

        // The new name is also written to the device when its controller's device lists
        // friendly_name.
        if (mDeviceController != null && mDeviceController.getDevice().getProperties().contains("friendly_name")) {
            mDeviceController.write("friendly_name", mValues.getAsString("displayName"));
        }

        final SelectionBuilder builder3 = new SelectionBuilder().where("uuid LIKE ?", mDevice.uuid);
        mHelper.update("devices", mValues, builder3.getSelection(), builder3.getSelectionArgs());
        if (needToUploadGroups) {
            // A delayed mesh operation is registered before the group write is attempted. Without
            // a mesh controller, the write is only logged as impossible, and the save still
            // completes.
            DelayedMeshOperationManager.addOperation(getApplicationContext(), mDevice.uuid);
            final TelinkMeshController controller =  DeviceManager.getInstance().getMeshController(mDevice);
            if (controller != null) {
                controller.writeInternal(mDevice.meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(this, mDevice)});
            } else {
                Log.e(getClass().getName(), "Cannot upload set mesh group if controller not found for " + mDevice);
            }
        }
        setResult(RESULT_OK);
        finish();
    }


    private void updateListOfMeshGroupId() {
        // Handles the head of mDevicesInGroup; each mesh_groups answer in onRead removes an entry
        // and calls back here, until the list is empty.
        if (!mDevicesInGroup.isEmpty()) {
            Device device = mDevicesInGroup.get(0);
            if (DeviceManager.getInstance().isMeshEnabled()) {
                Device deviceByAddress = DeviceManager.getInstance().getDeviceByAddress(device.hardwareAddress);
                // If the manager has no device for the address, this only logs and stops; the
                // countdown timer still closes the screen later.
                if (deviceByAddress == null) {
                    Log.e(getClass().getName(), "updateListOfMeshGroupId() device is null for hardwareAddress " + device.hardwareAddress + " try device by UUID = " + DeviceManager.getInstance().getDeviceByUUID(device.uuid));
                    return;
                }
                final TelinkMeshController telinkMeshController = DeviceManager.getInstance().getMeshController(deviceByAddress);
                telinkMeshController.registerDeviceListener(this);
                final List<Integer> values = MeshUtils.getMeshGroups(this, telinkMeshController.getDevice());
                telinkMeshController.writeInternal(telinkMeshController.getDevice().meshId, "mesh_groups", new Object[]{values});
                return;
            }

            // Without mesh mode, mDeviceController is replaced by the controller for the group
            // device's address, with true as the second argument. The group write is sent if that
            // controller is connected; otherwise it is asked to connect.
            mDeviceController = DeviceManager.getInstance().getController(DeviceManager.getInstance().getDeviceByAddress(device.hardwareAddress), true);
            mDeviceController.registerDeviceListener(this);
            if (mDeviceController.isConnected()) {
                ((TelinkMeshController) mDeviceController).writeInternal(mDeviceController.getDevice().meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(this, mDeviceController.getDevice())});
            } else {
                mDeviceController.connect();
            }
        } else {
            // Enable auto connection after RCU reset
            if (!DeviceManager.getInstance().isMeshEnabled()) {
                // Every group device is done, so auto connect, disabled in delete() without mesh
                // mode, is turned back on. The countdown is cancelled and the screen closes.
                DeviceManager.getInstance().enableAutoConnect();
            }

            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            finish();
        }
    }

    private void startGroupCountDownTimer() {
        // Ticks do nothing. When time runs out without mesh mode, the current controller is
        // disconnected and detached, and auto connect is turned back on; the screen then closes
        // whatever is left in the list. The first group update starts immediately after the timer.
        mCountDownTimer = new CountDownTimer(mTimeout, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (!DeviceManager.getInstance().isMeshEnabled()) {
                    mDeviceController.disconnect();
                    mDeviceController.unregisterDeviceListener(DeviceSettingsActivity.this);

                    // Enable auto connection after RCU reset
                    DeviceManager.getInstance().enableAutoConnect();
                }
                finish();
            }
        }.start();

        updateListOfMeshGroupId();
    }

    @Override
    public void onUnprovisioningSuccess(String deviceName) {
        // Success and error both remove the device locally and close after the delay; an error is
        // only logged first.
        DevicesDbHelper.removeDevice(mHelper, mDevice);
        DeviceManager.getInstance().remove(mDevice, true);
        delayFinish();
    }

    @Override
    public void onUnprovisioningError(String errorMessage, String deviceName) {
        Log.e(getClass().getName(), "onUnprovisioningSuccess() Unprovisioning error : " + errorMessage + " device : " + deviceName);
        DevicesDbHelper.removeDevice(mHelper, mDevice);
        DeviceManager.getInstance().remove(mDevice, true);
        delayFinish();
    }

    @Override
    public void onConnectedToL4H() {
        // Once the cloud is reachable, unprovisioning starts with this activity as listener. The
        // device is also removed locally here right away, and the screen closes after the delay.
        if (mDeviceController != null) {
            ((GatewareControllerInterface) mDeviceController).unprovision(DeviceSettingsActivity.this);
        }
        DevicesDbHelper.removeDevice(mHelper, mDevice);
        DeviceManager.getInstance().remove(mDevice, true);
        delayFinish();
    }

    private void delayFinish() {
        // Closes the screen DELAY_TO_DISPLAY_DELETE_MENU ms later, from a Timer thread rather than
        // the UI thread.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, DELAY_TO_DISPLAY_DELETE_MENU);
    }

    @Override
    public void onL4HConnectionError(String error) {
        // Only logged; the deadline task in delete() handles what the user sees.
        Log.e(getClass().getName(), "onL4HConnectionError() " + error);
    }

    public int getUnprovisionTryCount() {
        return unprovisionTryCount;
    }

    public void setUnprovisionTryCount(int unprovisionTryCount) {
        this.unprovisionTryCount = unprovisionTryCount;
    }

    /**
     * Gives outside callers access to the database helper that this activity uses for its queries
     * and deletions.
     */
    public DatabaseHelper getDbHelper() {
        return mHelper;
    }

    @Override
    public void onBackPressed() {
        // Before the default back handling, the manager's copy of the device is marked as closed
        // by the user and pushed to the controller, if both exist.
        if(mDevice != null) {
            Device device = DeviceManager.getInstance().getDeviceByUUID(mDevice.uuid);
            if(device != null) {
                device.setConnectionClosedByUser(true);
                if(mDeviceController != null) {
                    mDeviceController.updateDevice(device);
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Handles device updates broadcast locally under the application class name; registered in
     * onResume and unregistered in onPause.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");

            // Only updates for this device, and only for mesh or Wi-Fi devices, are handled.
            if ((DeviceUtils.isMeshDevice(mDevice) || mDevice.isWifiDevice()) && mDevice.equals(device)) {
                if (mDevice.isBluefiDevice()) {
                    // For a Bluefi device, the controller is fetched again, the Wi-Fi button color
                    // shows whether BLE advertising is seen, and the cached power state is
                    // applied.
                    DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
                    mDeviceController = controller;
                    if (((BluefiController) controller).isBLEAdvertised()) {
                        changeWifiAPS.setTextColor(ContextCompat.getColor(DeviceSettingsActivity.this, R.color.warning));
                    } else {
                        changeWifiAPS.setTextColor(ContextCompat.getColor(DeviceSettingsActivity.this, R.color.orangeDark));
                    }


                    int powerState = ((BluefiController) controller).getPowerState();
                    setPowerState(powerState);

                }else {
                    if (mDevice.isWifiESPDevice() && mDeviceController != null) {

                        int powerState = ((ESPTouchController) mDeviceController).getPowerState();

                        setPowerState(powerState);
                    }
                }


                // When validity flips, mDevice becomes a clone of the broadcast device. A valid
                // device gets a fresh controller (true for RCU), this activity as listener, and
                // onConnected. An invalid one gets a null controller and onDisconnected(null),
                // which shows no toast. The power button is then re-evaluated from the properties
                // captured in onCreate.
                if ((mDevice.isValid() != device.isValid())) {
                    mDevice = device.clone();


                    if (mDevice.isValid()) {
                        mDeviceController = DeviceManager.getInstance().getController(mDevice, DeviceUtils.isRCUDevice(mDevice));
                        mDeviceController.registerDeviceListener(DeviceSettingsActivity.this);
                        onConnected(mDeviceController);
                    } else {
                        mDeviceController = null;
                        onDisconnected(mDeviceController);
                    }

                    boolean containsPowerState = properties.contains("power_state");
                    updatePowerStateVisibility(containsPowerState);
                }
            }

        }
    };


}
