/*
 * Returns one process-wide Bluetooth adapter, fetched on the first call that has a non-null
 * context and cached in a static field; later contexts are ignored.
 */
package com.melmelio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public class BluetoothManagerCompat {

    private static BluetoothAdapter mBluetoothAdapter;

    public static BluetoothAdapter getAdapter(Context context) {
        if (context == null) {
            return null;
        }

        // A null result from the platform is not cached, so the lookup repeats on the next call.
        if (mBluetoothAdapter == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }

        return mBluetoothAdapter;
    }

}
