/*
 * Starts and stops Bluetooth LE scans through one shared instance. It uses BluetoothLeScanner on
 * Lollipop and later, and BluetoothAdapter LE scanning from Jelly Bean MR2 up to Lollipop. Each
 * ScanCallbackCompat is wrapped in a platform callback that turns results into ScanResultCompat.
 * The wrapper is kept in a map keyed by the compat callback, so stopScan can hand the platform the
 * same object that startScan gave it. With no adapter or on older versions, both calls do nothing.
 */
package com.melmelio.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class BluetoothLeScannerCompat {

    private BluetoothAdapter mAdapter;

    private Map<ScanCallbackCompat, ScanCallback> mScanCallback;

    private Map<ScanCallbackCompat, BluetoothAdapter.LeScanCallback> mLeScanCallback;

    /**
     * Singleton: the adapter passed on the first getBluetoothLeScanner call is used for the life
     * of the process, and later arguments are ignored.
     */
    private static BluetoothLeScannerCompat sInstance;

    public static synchronized BluetoothLeScannerCompat getBluetoothLeScanner(BluetoothAdapter adapter) {
        if (sInstance == null) {
            sInstance = new BluetoothLeScannerCompat(adapter);
        }
        return sInstance;
    }

    private BluetoothLeScannerCompat(BluetoothAdapter adapter) {
        mAdapter = adapter;
        mScanCallback = new HashMap<>();
        mLeScanCallback = new HashMap<>();
    }

    /**
     * Uses a default ScanSettingsCompat.Builder, so default platform scan settings apply on
     * Lollipop and later.
     */
    public void startScan(final ScanCallbackCompat callback) {
        startScan(new ScanSettingsCompat.Builder().build(), callback);
    }

    public void startScan(ScanSettingsCompat settings,
                            final ScanCallbackCompat callback) {
        if (mAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    // Removing and then re-putting reuses any existing wrapper for this callback,
                    // so a repeated startScan keeps one map entry and a single stopScan releases
                    // it.
                    ScanCallback scanCallback = mScanCallback.remove(callback);
                    if (scanCallback == null) {
                        scanCallback = new ScanCallback() {
                            @Override
                            public void onScanResult(int callbackType, ScanResult result) {
                                final BluetoothDevice device = result.getDevice();
                                // The platform result may carry no scan record; null bytes are
                                // then passed into ScanRecordCompat.
                                final byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                                final int rssi = result.getRssi();
                                callback.onScanResult(new ScanResultCompat(device, new ScanRecordCompat(scanRecord), rssi));
                            }
                        };
                    }
                    mScanCallback.put(callback, scanCallback);
                    // A null filter list scans without filtering. settings.getScanSettings() is
                    // non-null here because the builder creates platform settings on Lollipop and
                    // later.
                    scanner.startScan(null, settings.getScanSettings(), scanCallback);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothAdapter.LeScanCallback leScanCallback = mLeScanCallback.remove(callback);
                if (leScanCallback == null) {
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            callback.onScanResult(new ScanResultCompat(device, new ScanRecordCompat(scanRecord), rssi));
                        }
                    };
                }
                mLeScanCallback.put(callback, leScanCallback);
                mAdapter.startLeScan(leScanCallback);
            }
        }
    }

    public void stopScan(final ScanCallbackCompat callback) {

        if (mAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    // If the scanner is unavailable, this branch is not reached and the mapping
                    // stays until a later stopScan finds a scanner.
                    ScanCallback scanCallback = mScanCallback.remove(callback);
                    if (scanCallback != null) {
                        scanner.stopScan(scanCallback);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothAdapter.LeScanCallback leScanCallback = mLeScanCallback.remove(callback);
                if (leScanCallback != null) {
                    mAdapter.stopLeScan(leScanCallback);
                }
            }
        }
    }
}
