/*
 * Receives each LE scan result in the same shape on every supported API level.
 */
package com.melmelio.bluetooth.le;

public abstract class ScanCallbackCompat {

    public abstract void onScanResult(final ScanResultCompat scanResult);

}
