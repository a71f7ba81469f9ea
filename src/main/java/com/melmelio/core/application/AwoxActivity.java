/*
 * Base activity that records which scanners a screen needs and routes permission, GPS and
 * Bluetooth results to a snackbar manager. Subclasses name their scanners through
 * onRegisterScanner. The list is rebuilt on each resume and cleared on each pause, and
 * LifecycleHandler reads it to register this activity as scan listener and to start or stop BLE
 * scanning. The scan listener methods are empty, so subclasses override only the ones they use.
 */
package com.melmelio.core.application;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.snackbar.SnackbarCallbackManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AwoxActivity extends AppCompatActivity implements DeviceScanner.OnScanListener {
    public static final String BLE_SCANNER = "BLE_SCANNER";
    public static final String FENROFEN_SCANNER = "FENROFEN_SCANNER";
    public static final String GATEWARE_SCANNER = "GATEWARE_SCANNER";

    /**
     * ArrayList allows duplicates; it does not grow across resumes only because onPause clears it.
     */
    private ArrayList<String> mRegisteredScanners;

    public static final int REQUEST_GPS = 101;
    public static final int REQUEST_ENABLE_BT = 107;

    public SnackbarCallbackManager mSnackbarManager;

    public boolean entryPointNeeded = false;
    public boolean isOTA = false;
    public boolean isDeviceWizard = false;

    public AwoxActivity() {
        this.mRegisteredScanners = new ArrayList<>();
    }

    /**
     * Returns scanner names such as BLE_SCANNER; null or an empty array registers nothing.
     */
    public abstract String[] onRegisterScanner();

    public void registerScanner(String[] scanners) {
        if (scanners != null && scanners.length > 0)
            this.mRegisteredScanners.addAll(Arrays.asList(scanners));
    }


    /**
     * Returns the live list, not a copy, so callers see the clear made in onPause.
     */
    public List<String> getRegisteredScanners() {
        return this.mRegisteredScanners;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSnackbarManager = new SnackbarCallbackManager(this);
    }

    @Override
    protected void onResume() {
        // register all scanners to use in the activity
        registerScanner(onRegisterScanner());
        // Registration comes before super.onResume because the lifecycle callbacks, including
        // LifecycleHandler.onActivityResumed, are dispatched from inside it and read this list.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSnackbarManager.reset();
        // Clearing happens after super.onPause, so LifecycleHandler.onActivityPaused still sees
        // the scanners and can unregister the listener.
        mRegisteredScanners.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSnackbarManager.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A GPS result only forwards the result code. A Bluetooth result with the adapter already
        // on initialises permissions and location, then restarts the BLE scan.
        if (requestCode == REQUEST_GPS) {
            mSnackbarManager.onActivityResult(resultCode);
        } else if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                BluetoothAdapter blueToothAdapter = BluetoothManagerCompat.getAdapter(this);
                // Not on yet: the state observer that initBluetoothAdapter registers restarts the
                // scan once the adapter reports STATE_ON.
                if (blueToothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    mSnackbarManager.initBluetoothAdapter();
                    return;
                }
                mSnackbarManager.initInternalPermissionAndServiceLocation();
                DeviceScanner.getInstance().restartBLEScan();
            } else {
                // When enabling is refused, the adapter flow starts again through the snackbar
                // manager.
                mSnackbarManager.initBluetoothAdapter();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mSnackbarManager.onRequestPermissionsResult(grantResults);
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
        //NOT USED
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        //NOT USED
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
        //NOT USED
    }

    public boolean isCameraDetail() {
        return false;
    }
}
