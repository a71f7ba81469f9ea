/*
 * Lists nearby devices that can still be set up and hands the one the user taps to a setup wizard.
 * Scan results arrive through onScan, which drops devices already stored in the database or not
 * fit to show and feeds the rest to a DeviceScannerAdapter. A local broadcast receiver later
 * removes rows whose device is no longer advertised or linked. onResume clears the list, registers
 * the scan listener, receiver and adapter observer, and reloads the connected device and the
 * gateware devices; onPause undoes those three registrations. The observer and checkEmptyAdapter
 * together keep the empty view in step with the list.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkBluefiController;
import com.melmelio.core.impl.WifiESPDeviceFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.Locale;
import java.util.Timer;

/**
 * Acts as its own scan listener, row click and long-click listener, and Wi-Fi ESP discovery
 * starter, so the scanner, the adapter and the snackbar manager all call back into this one
 * object.
 */
public class DeviceScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener, View.OnClickListener, View.OnLongClickListener, WifiESPDeviceFinder {
    private static final int LAYOUT_ID = R.layout.activity_device_scanner;
    /**
     * Scanner names returned by onRegisterScanner; only the BLE scanner is requested.
     */
    private static final String[] SCANNERS = {"BLE_SCANNER"};

    private LinearLayout mEmptyView;
    private ImageButton mHelpButton;
    protected SharedPreferences mPreferences;
    public static String PREFERENCE_KEY_CLOUD_ID = "cloud_id";
    private DeviceScannerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mPairingText;
    DatabaseHelper databaseHelper;
    WifiProvisioningListener snackbarListener;

    // Receiver used to update UI
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        // Finds the broadcast device among the listed items by equals. A Bluefi device keeps its
        // row only while its controller still reports Bluetooth advertising. Any other device
        // keeps its row only while it is linked by a plain or a gateware scan. A device that is
        // not listed is ignored, because this receiver only ever removes rows.
        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");
            if (mAdapter == null) {
                return;
            }
            // Check if device was already added to the list
            for (Device ngled : mAdapter.getItems()) {
                if (ngled.equals(device)) {
                    if (device.isBluefiDevice()) {
                        // Keep the Bluefi device only while it is still advertised on Bluetooth
                        final BluefiController bluefiInScanController = (BluefiController) DeviceManager.getInstance().getController(device, false);
                        if (!bluefiInScanController.isBLEAdvertised()) {
                            mAdapter.remove(ngled);
                            checkEmptyAdapter();
                        }
                        // Returning right after a possible removal ends the loop, so the list
                        // being iterated is never read again after it changed.
                        return;
                    }

                    if (!(device.getLinkedByScan() || device.getIsLinkedByGatewareScan())) {
                        mAdapter.remove(ngled);
                        checkEmptyAdapter();
                    }
                    return;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entryPointNeeded = true;

        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        mPreferences = getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The activity passes itself as both the click and the long-click listener; with no layout
        // argument the adapter falls back to its default row layout.
        mAdapter = new DeviceScannerAdapter(this, this, this);
        mEmptyView = (LinearLayout) findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.VISIBLE);
        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every row gets the same padding on all four sides, which spaces the cards
                // evenly.
                int padding = getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(padding, padding, padding, padding);
            }
        });

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        getString(R.string.help);
        mPairingText = (TextView) findViewById(R.id.activate_pairing);
        mPairingText.setVisibility(View.VISIBLE);
        mPairingText.setText(R.string.browse_device_no_devices_help);

        mHelpButton = (ImageButton) findViewById(R.id.help);
        mHelpButton.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks the help page by the device language: French and German have their own
                // pages, and every other language gets the English one.
                String helpUrl = null;
                String currentLanguage = Locale.getDefault().getLanguage();
                if (currentLanguage.equals("fr")) {
                    helpUrl = getString(R.string.no_bulb_help_fr);
                } else if (currentLanguage.equals("de")) {
                    helpUrl = getString(R.string.no_bulb_help_de);
                } else {
                    helpUrl = getString(R.string.no_bulb_help_en);
                }

                showHelp(helpUrl);
            }
        });
    }

    /**
     * Shows a full-screen dialog with the help page in a WebView, with the progress bar visible
     * until the page finishes loading. Returning false from shouldOverrideUrlLoading keeps links
     * inside the same WebView rather than handing them to another app. Dismissing the dialog
     * re-runs checkEmptyAdapter, so the empty view is shown if the list is still empty.
     */
    public void showHelp(String helpUrl) {
        Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.setContentView(R.layout.dialog_help_wifi_discovery);

        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
        final WebView helpWebView = (WebView) dialog.findViewById(R.id.webview_help);
        helpWebView.setBackgroundColor(Color.BLACK);

        helpWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        WebSettings webSettings = helpWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        helpWebView.loadUrl(helpUrl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                checkEmptyAdapter();
            }
        });
        dialog.show();
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUEST_CODE_DEVICE_WIZARD:
                if (resultCode == Activity.RESULT_OK) {
                    //Provisioning completed, so we can close this Device Scanner activity
                    finish();
                }
                break;
            case Constants.REQUEST_CODE_SETUP_WIFI_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    //WifiESPDiscovery is done, so we can close this Device Scanner activity
                    finish();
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

        // The observer is registered before the list is cleared and refilled, so every add below
        // hides the empty view through onItemRangeInserted.
        mAdapter.registerAdapterDataObserver(mObserver);

        // Register local receiver
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mReceiverLocal, new IntentFilter(SingletonApplication.INSTANCE.getApplicationContext().getClass().getName()));

        // clear() reports a full data change, which the observer does not handle; the
        // checkEmptyAdapter call at the end of this method shows the empty view when nothing is
        // re-added.
        mAdapter.clear();
        mDeviceScanner.registerOnScanListener(this);

        // The currently connected device is listed again unless the devices table already holds
        // its uuid or it is a Bluefi bridge device.
        if (DeviceManager.getInstance().getConnectedController() != null) {
            if (!isAdded(DeviceManager.getInstance().getConnectedController().getDevice())) {
                if (! (DeviceManager.getInstance().getConnectedController().getDevice().isBluefiBridgeDevice())) {
                    if (mEmptyView.getVisibility() != View.GONE) {
                        mEmptyView.setVisibility(View.GONE);
                    }
                    mAdapter.add(DeviceManager.getInstance().getConnectedController().getDevice());
                }
            }
        }
        loadExistingGatewareDevice();

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.rootLayout);
        mSnackbarManager.setParent(frameLayout);
        mSnackbarManager.initSnackbarWifiDiscovery(this);

        checkEmptyAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes the registrations made in onResume, so no scan result, broadcast or list change
        // reaches this screen while it is paused.
        mAdapter.unregisterAdapterDataObserver(mObserver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        mDeviceScanner.unregisterOnScanListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Decide whether the scanned device can be listed
        boolean displayableDevice = (device.friendlyName != null) && ((DeviceUtils.isLegacyRemoteController(device) && DeviceUtils.isMeshDevice(device))
                ? (!MeshUtils.isKnownMeshNetwork(this.getApplicationContext(), device.friendlyName)
                    || (device.friendlyName.startsWith("R-") && (MeshUtils.getPairedRCU(mHelper, device) != null)))
                : (!DeviceUtils.isSwitch(device) && !DeviceUtils.isLegacyBridgeDevice(device)));

        if (displayableDevice) {
            // Skip the device if it is already configured
            if (DevicesDbHelper.isDeviceExist(databaseHelper, device) &&
                    !Device.isMeshDeviceUnpaired(device.friendlyName)) {
                return;
            }
            if (device.getConnectionType() == EConnectionType.GATEWARE) {
                // A Bluefi device is only listed while it is advertised on Bluetooth
                if (device.isBluefiDevice() && !device.isSensor()) {
                    final BluefiController bluefiInScanController = (BluefiController) DeviceManager.getInstance().getController(device, false);
                    if (bluefiInScanController.isBLEAdvertised()) {
                        mAdapter.add(device);
                    }
                }

                // Gateware scan
                DeviceController c = DeviceManager.getInstance().getController(device, false);
                if (c instanceof GatewareController) {
                    GatewareController bridgeController = (GatewareController) c;
                    Device bridge = bridgeController.getMasterBridgeDevice();
                    // A gateware device is listed when it has no master bridge or when that bridge
                    // is already stored, so devices behind an unconfigured bridge stay hidden.
                    if (bridge == null || DevicesDbHelper.isDeviceExist(databaseHelper, bridge)) {
                        mAdapter.add(device);
                    }
                } else {
                    // Shouldn't be here, because existing gateware device should have an existing gateware controller...
                    Log.e(getClass().getName(), "onScan() controller of bridge controlled by gateware is not a a gateware controller instance " + (c == null ? "null" : c.getClass().getName()));
                }
            } else if (device.isBluefiDevice()) {
                // Simple Bluefi case (not gateware) with device advertising on Bluetooth
                if (!device.isSensor()) {
                    final BluefiController bluefiInScanController = (BluefiController) DeviceManager.getInstance().getController(device, false);
                    if (bluefiInScanController.isBLEAdvertised()) {
                        mAdapter.add(device);
                    }
                }
            } else { // All other devices are listed
                mAdapter.add(device);
            }
        }
        // Runs for every scan result, including rejected ones, so the empty view reflects the list
        // after each result.
        checkEmptyAdapter();
    }

    /**
     * Reports whether the devices table holds at least one row whose uuid matches this device's
     * uuid under LIKE. The loop only sets the flag once any row is read, and the cursor is closed
     * before returning.
     */
    private boolean isAdded(Device device) {
        String[] projection = {"uuid"};
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", new String[]{device.uuid});
        Cursor c = databaseHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        boolean existing = false;
        while (c.moveToNext()) {
            existing = true;
        }
        c.close();
        return existing;
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onClick(View v) {
        DeviceScannerAdapter.DeviceViewHolder holder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
        Device device = holder.device;

        // Intent launching the device wizard for the selected device
        Intent deviceWizardActivityIntent = new Intent(this, DeviceWizardActivity.class);
        deviceWizardActivityIntent.putExtra("device", device);

        if (device.isBluefiDevice()) {
            // A Bluefi device that is not a BluefiDevice instance, or is already provisioned, only
            // gets an information dialog and no wizard.
            if (device instanceof BluefiDevice && !((BluefiDevice) device).isProvisioned()) {
                ConnectivityManager cm =
                        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                // Internet is required, either through Wi-Fi or mobile data
                NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // A connected Wi-Fi or a connected mobile network counts as Internet; a missing
                // NetworkInfo of either type counts as not connected.
                boolean isConnected = (wifiInfo != null && wifiInfo.isConnected())
                        || (mobileInfo != null && mobileInfo.isConnected());
                if (!isConnected) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.browse_device_need_internet))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
            } else {
                new AlertDialog.Builder(DeviceScannerActivity.this)
                        .setMessage(getString(R.string.dialog_device_already_provisioned))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                return;
            }
        } else if (device.isWifiESPDevice()) {
            ESPTouchController espController = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
            // Without provisioning info the ESP device is only logged and no wizard opens.
            if (espController.getProvisioningInfo() != null) {
                // This path cancels any running ESP touch discovery, tells the gateware scanner
                // the cloud is needed, starts a gateware scan and schedules the connection checker
                // on a new Timer. The wizard then opens below, as it does for other devices.
                if (espTouchFinder != null) {
                    espTouchFinder.cancelDiscovery();
                }
                DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);

                Timer timer = new Timer();

                // Periodically check that the device is reachable from the cloud
                L4HConnectionChecker checker = new L4HConnectionChecker(SmartControlApplication.getCloudType(), timer);
                DeviceScanner.getInstance().startGatewareScan();
                checker.schedule(timer, L4HConnectionChecker.DELAY_BETWEEN_CHECK);
            }
            else {
                Log.e(getClass().getName(), "onClick() ESP device's ProvisioningInfo null => cannot provision");

                return;
            }
        } else if (device.isMesh()) {
            String modelName = device.getHardwareAddress();

            // Only hardware addresses whose first five characters equal the literal prefix
            // continue; any other address gets a dialog naming it, and no wizard opens.
            if (!"A4:C1".equals(modelName.substring(0, 5))) {
                Log.e(getClass().getName(), "onClick() The MAC address of this mesh device does not start with valid sequence => cannot install " + device);
                modelName = getResources().getString(R.string.mesh_mac_address_invalid, modelName);
                new AlertDialog.Builder(this)
                        .setMessage(modelName)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            } else if (device.friendlyName.startsWith("R-")) {
                final Device pairedRCU = MeshUtils.getPairedRCU(mHelper, device);
                boolean pairedRCUExist = pairedRCU != null;

                // A remote controller with no paired remote opens the wizard with its model name
                // and the intro screen. That wizard is started without a result, so finishing it
                // does not close this screen.
                if (!pairedRCUExist) {
                    modelName = DeviceUtils.getLegacyRemoteControllerModelName(device);

                    Intent intent = new Intent(this, DeviceWizardActivity.class);
                    intent.putExtra(DeviceWizardActivity.EXTRA_PAIRED_RCU_MODEL_NAME, modelName);
                    intent.putExtra("device", device);

                    intent.putExtra("display_device_intro_screen", true);

                    startActivity(intent);
                    return;
                } else {
                    // Install the remote controller back in the group of its paired remote
                    deviceWizardActivityIntent.putExtra(DeviceWizardActivity.EXTRA_REMOTE_DEVICE, pairedRCU);
                    deviceWizardActivityIntent.putExtra(DeviceWizardActivity.EXTRA_ADD_DEVICE_BACK_TO_RCU_GROUP, true);
                }
            }
        }

        startActivityForResult(deviceWizardActivityIntent, Constants.REQUEST_CODE_DEVICE_WIZARD);
    }

    @Override
    public boolean onLongClick(View v) {
        // Only debug builds show a long-press toast with the address, the mesh name and the
        // firmware. Returning true consumes the press; otherwise false lets normal handling
        // continue.
        if (BuildConfig.DEBUG_MODE) {
            DeviceScannerAdapter.DeviceViewHolder holder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
            Device device = holder.device;
            Toast.makeText(getApplicationContext(), "" + device.hardwareAddress + (DeviceUtils.isMeshDevice(device)?"\n"+device.friendlyName:"") +" fw:"+DeviceUtils.getFirmwareVersion(device), Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    private void loadExistingGatewareDevice() {
        // Adds every gateware device the scanner has already converted, so devices found before
        // this screen resumed are listed too.
        for (Device device : mDeviceScanner.getGatewareDevicesConverted()) {
            addGatewareDeviceInListAdapter(device);
        }
    }

    private void addGatewareDeviceInListAdapter(Device gatewareDevice) {
        // A gateware device is considered only if it is not Wi-Fi ESP, not a sensor, not a legacy
        // bridge and not already stored; devices with mesh or Telink Bluefi controllers are
        // skipped. It is then added when it has no master bridge, when the bridge model name is
        // LightifyBridge, or when the bridge is already stored.
        if (!gatewareDevice.isWifiESPDevice() && !gatewareDevice.isSensor() && !DeviceUtils.isLegacyBridgeDevice(gatewareDevice)
                && !DevicesDbHelper.isDeviceExist(databaseHelper, gatewareDevice)) {
            DeviceController gatewareDeviceController = DeviceManager.getInstance().getController(gatewareDevice, false);
            if (gatewareDeviceController == null) {
                Log.e(getClass().getName(), "addGatewareDeviceInListAdapter() deviceController not found for device " + gatewareDevice.modelName);
                return;
            }
            if (gatewareDeviceController instanceof MeshController) {
                return;
            } else if (gatewareDeviceController instanceof TelinkBluefiController) {
                return;
            }
            // The cast assumes every controller that reaches this point implements
            // GatewareControllerInterface.
            Device masterBridgeDevice = ((GatewareControllerInterface) gatewareDeviceController).getMasterBridgeDevice();
            if (masterBridgeDevice == null) {
                mAdapter.add(gatewareDevice);
            } else if (masterBridgeDevice.modelName.equals("LightifyBridge")) {
                // This device is managed by a Lightify Bridge gateware module, display the device in the adapter
                mAdapter.add(gatewareDevice);
            } else {
                if (DevicesDbHelper.isDeviceExist(databaseHelper, masterBridgeDevice)) {
                    mAdapter.add(gatewareDevice);
                }
            }
        }

        // Runs even when the device was filtered out, so the empty view is checked after each
        // call.
        checkEmptyAdapter();
    }

    /**
     * Only ever shows the empty view, and only when the list has no items; hiding it is left to
     * mObserver when items are inserted.
     */
    void checkEmptyAdapter() {
        if (mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the empty view in step with inserts and removals. runOnUiThread runs the change at
     * once when already on the UI thread and posts it otherwise, so the view is only touched on
     * the UI thread.
     */
    RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);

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

            // The empty view returns only when the last item has been removed.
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

    /**
     * Cancelled before an ESP device is set up; onClick checks it for null first.
     */
    ESPTouchFinder espTouchFinder;

    @Override
    public void startWifiESPDiscoveryProcess() {
        //Start discovery process
        Intent intent = new Intent(getApplicationContext(), WifiDiscoveryActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_SETUP_WIFI_DEVICE);
    }
}
