/*
 * Lists nearby sensors that are not yet installed so the user can pick one and start its setup. In
 * onResume the screen clears the list, registers for scan results and adds the gateware devices
 * the shared scanner already holds. After that, each device reported to onScan passes the same
 * filters before it is added. A countdown started in onCreate shows the help dialog after three
 * seconds if no sensor has been added by then, and each added device dismisses that dialog.
 * Tapping a row checks the device's provisioned state and network access, then opens
 * DeviceWizardActivity for a result; an OK result closes this screen.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.List;

public class SensorScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener,
        View.OnClickListener, View.OnLongClickListener {
    /**
     * Passed to setContentView by the setContentView() override below.
     */
    public static int LAYOUT_ID = R.layout.activity_device_scanner;
    /**
     * Returned as is from onRegisterScanner, so only the BLE scanner is requested.
     */
    private static final String[] SCANNERS = new String[]{"BLE_SCANNER"};

    private RecyclerView mRecyclerView;
    private DeviceScannerAdapter mAdapter;
    private LinearLayout mEmptyView;
    private LinearLayout mRootLayout;
    private AlertDialog mAlertDialog;
    private CountDownTimer mCountDownTimer;
    /**
     * Stays true until a sensor is added to the list; the countdown reads it to decide whether
     * help is shown.
     */
    private boolean mEmptyScan;
    /**
     * Length of the countdown before the help dialog can appear on its own.
     */
    private static final int mTimeout = 3000; //msec
    private TextView mPairingText;
    private ImageButton mHelpButton;

    /**
     * Keeps the empty view in step with the list. It is registered in onResume and removed in
     * onPause, so it reacts only while the screen is in front.
     */
    RecyclerView.AdapterDataObserver mObserver =
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    // runOnUiThread makes the visibility change run on the main thread, whichever
                    // thread notified the adapter.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEmptyView.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    // The empty view shows again once the adapter holds no items.
                    if (mAdapter.getItemCount() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mEmptyView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryPointNeeded = true;

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAdapter = new DeviceScannerAdapter(this, this, this);
        mEmptyView = (LinearLayout) findViewById(android.R.id.empty);
        mRootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // The empty view is visible from the start and is hidden by the first insertion.
        mEmptyView.setVisibility(View.VISIBLE);

        // A single help dialog is built once and shared by the help button and the countdown. Each
        // added device dismisses it, and onDestroy releases it.
        mAlertDialog = new AlertDialog
                .Builder(this)
                .setTitle(R.string.help)
                .setView(View.inflate(this, R.layout.dialog_sensor_help, null))
                .create();

        // Set before the countdown starts, so onFinish sees the correct state even when no scan
        // result ever arrives.
        mEmptyScan = true;

        mPairingText = (TextView) findViewById(R.id.activate_pairing);
        mPairingText.setVisibility(View.VISIBLE);
        mPairingText.setText(R.string.activate_pairing_on_sensor);

        mHelpButton = (ImageButton) findViewById(R.id.help);
        mHelpButton.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);


        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the countdown stops onFinish from calling show() on the dialog again
                // after the user has opened it.
                mCountDownTimer.cancel();
                mAlertDialog.show();
            }
        });


        // The countdown starts immediately and ticks every second, but ticks do nothing. For
        // example, if a sensor is found at 1.2 s, mEmptyScan is false by the 3 s mark and no
        // dialog appears.
        mCountDownTimer = new CountDownTimer(mTimeout, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (mEmptyScan) {
                    mAlertDialog.show();
                }
            }
        }.start();

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The same gap is applied on all four sides, so two neighbouring cards end up two
                // gaps apart.
                int imGap = getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(imGap, imGap, imGap, imGap);
            }
        });

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        // The snackbar manager comes from the base class. It is attached to this root layout, set
        // to alert when BLE is unavailable, and asked to check internet access.
        mSnackbarManager.setParent(mRootLayout);
        mSnackbarManager.setDoAlertIfNoBle(true);
        mSnackbarManager.initBluetoothAdapter();
        mSnackbarManager.checkInternetAccess(true);
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the wizard closes this screen, so the user goes back past the scanner
        // once setup succeeds.
        if (requestCode == Constants.REQUEST_CODE_DEVICE_WIZARD) {// set by the Wizard > finish the activity
            if (resultCode == Activity.RESULT_OK) {
                SensorScannerActivity.this.finish();
            }
        } else if (requestCode == 101) {
            // For request code 101 the Bluetooth adapter is initialised again.
            if (mSnackbarManager != null) {
                mSnackbarManager.initBluetoothAdapter();
            }
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is registered before the list is refilled, so it can react to insertions
        // made while reloading.
        mAdapter.registerAdapterDataObserver(mObserver);
        // Clearing first stops devices from an earlier visit appearing twice after the reload.
        mAdapter.clear();
        mSnackbarManager.show();
        mDeviceScanner.registerOnScanListener(this);
        // Devices the scanner has already converted are added right away instead of waiting for
        // onScan.
        loadExistingGatewareDevice();
        // clear() sends notifyDataSetChanged(), which mObserver does not handle.
        if (mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Both unregistrations pair with the registrations in onResume.
        mAdapter.unregisterAdapterDataObserver(mObserver);
        mDeviceScanner.unregisterOnScanListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from trying to show the dialog after the activity is
        // gone.
        mCountDownTimer.cancel();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Gateware sensors are listed only when they are Bluefi devices whose controller reports
        // BLE advertising. The cast assumes the controller is a BluefiController. Sensors already
        // installed are not listed.
        if (device.isSensor() && !DevicesDbHelper.isDeviceExist(mHelper, device)) {
            if (device.getConnectionType() == EConnectionType.GATEWARE) {
                // Because && short-circuits, the controller is fetched and cast only for Bluefi
                // devices.
                if (device.isBluefiDevice() && ((BluefiController) DeviceManager.getInstance().getController(device, false)).isBLEAdvertised()) {
                    mAdapter.add(device);
                    // Once a sensor is listed, help is no longer needed: the dialog closes and the
                    // countdown will not reopen it.
                    mAlertDialog.dismiss();
                    mEmptyScan = false;
                }
            } else {
                // Sensors on other connection types are listed without the advertising check.
                mAdapter.add(device);
                mAlertDialog.dismiss();
                mEmptyScan = false;
            }
        }
    }


    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    /**
     * Queries the devices table for rows whose uuid matches this device's uuid under LIKE. The
     * loop only records whether at least one row came back.
     */
    private boolean isAdded(Device device) {
        boolean exist = false;

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        String[] projection = new String[]{"uuid"};

        SelectionBuilder builder = new SelectionBuilder().where("uuid"
                + " LIKE ?", device.uuid);
        Cursor cursor = databaseHelper.query("devices", projection,
                builder.getSelection(),
                builder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            exist = true;
        }

        cursor.close();
        return exist;
    }


    @Override
    public void onClick(View v) {
        // The clicked view is a direct child of the recycler view, and its view holder carries the
        // device.
        Device device = ((DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v)).device;

        // A Bluefi device that is already provisioned gets an information message and does not
        // reach the wizard.
        if (device.isBluefiDevice() && ((BluefiDevice) device).isProvisioned()) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dialog_device_already_provisioned))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    })
                    .show();
            return;
        }

        //Check the network interfaces
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // At lease one network interface (even if it is not connected to Internet) is needed (whether it a mobile Network or WiFi)
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo can return null for a network type the phone lacks. For example, Wi-Fi
        // null and mobile connected still gives true.
        boolean isConnected = (wifiNetwork != null && wifiNetwork.isConnected())
                || (mobileNetwork != null && mobileNetwork.isConnected());
        if (!isConnected) {
            // display a pop-up informing the user
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.browse_device_need_internet))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // The request code lets onActivityResult recognise the wizard's result and close this
        // screen.
        Intent intent = new Intent(SensorScannerActivity.this, DeviceWizardActivity.class);
        intent.putExtra("device", device);
        startActivityForResult(intent, Constants.REQUEST_CODE_DEVICE_WIZARD);
    }


    @Override
    public boolean onLongClick(View v) {
        // Only debug builds act on a long press, showing the hardware address and, for mesh
        // devices, the friendly name. Release builds return false, so the press is not consumed.
        if (BuildConfig.DEBUG_MODE) {
            Device device = ((DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v)).device;
            Toast.makeText(getApplicationContext(), device.hardwareAddress + (DeviceUtils.isMeshDevice(device) ? "\n" + device.friendlyName : ""), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }


    private void loadExistingGatewareDevice() {
        List<Device> gatewareDevices = mDeviceScanner.getGatewareDevicesConverted();
        for (Device device : gatewareDevices) {
            addGatewareDeviceInListAdapter(device);
        }
    }


    /**
     * Applies the same checks as the gateware branch of onScan, except isBluefiDevice. The cast
     * therefore assumes every device here has a BluefiController. Unlike onScan, it does not
     * dismiss the help dialog, but it still clears mEmptyScan so the countdown will not show it.
     */
    private void addGatewareDeviceInListAdapter(Device device) {
        if (!device.isSensor()
                || DevicesDbHelper.isDeviceExist(this.mHelper, device)
                || !((BluefiController) DeviceManager.getInstance().getController(device, false)).isBLEAdvertised()
                )
            return;
        mAdapter.add(device);
        mEmptyScan = false;
    }

}
