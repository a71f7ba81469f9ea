/*
 * Holds the raw advertisement bytes of a scan result, which may be null.
 */
package com.melmelio.bluetooth.le;

public class ScanRecordCompat {

    private final byte[] mBytes;

    ScanRecordCompat(final byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
