package com.melmelio.bluetooth.le;

import android.bluetooth.le.ScanSettings;
import android.os.Build;

public class ScanSettingsCompat {

    /**
     * Perform Bluetooth LE scan in low power mode.
     */
    public static final int SCAN_MODE_LOW_POWER = 0;

    /**
     * Perform Bluetooth LE scan in balanced power mode.
     */
    public static final int SCAN_MODE_BALANCED = 1;

    /**
     * Perform Bluetooth LE scan in low latency mode.
     */
    public static final int SCAN_MODE_LOW_LATENCY = 2;

    private final ScanSettings mScanSettings;

    private ScanSettingsCompat(final ScanSettings scanSettings) {
        mScanSettings = scanSettings;
    }

    /**
     * Null below Lollipop, where no platform settings exist.
     */
    ScanSettings getScanSettings() {
        return mScanSettings;
    }

    public static class Builder {
        private final ScanSettings.Builder mBuilder;

        public Builder() {
            // Below Lollipop there is no builder, so setters are ignored and build wraps null.
            mBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ScanSettings.Builder() : null;
        }

        public Builder setScanMode(final int scanMode) {
            if (mBuilder != null) {
                mBuilder.setScanMode(scanMode);
            }
            return this;
        }

        /**
         * Create a {@link ScanSettingsCompat} Bluetooth LE scan.
         */
        public ScanSettingsCompat build() {
            if (mBuilder != null) {
                return new ScanSettingsCompat(mBuilder.build());
            }
            return new ScanSettingsCompat(null);
        }
    }
}
