/*
 * Immutable bundle of device, scan record and signal strength for one LE scan result; its
 * constructor is package-private, so instances come from this package.
 */
package com.melmelio.bluetooth.le;

import android.bluetooth.BluetoothDevice;

public class ScanResultCompat {

    private final BluetoothDevice mDevice;

    private final ScanRecordCompat mScanRecord;

    /**
     * RSSI as reported by the platform, in dBm.
     */
    private final int mRssi;

    ScanResultCompat(final BluetoothDevice device,
                     final ScanRecordCompat scanRecord,
                     final int rssi) {
        mDevice = device;
        mScanRecord = scanRecord;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public ScanRecordCompat getScanRecord() {
        return mScanRecord;
    }

    public int getRssi() {
        return mRssi;
    }

}
