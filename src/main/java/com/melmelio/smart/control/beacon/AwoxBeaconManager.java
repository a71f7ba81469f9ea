/*
 * Listens for device connections and, when a mesh controller connects, keeps it connected for 500
 * ms before disconnecting it and detaching this listener. The controller is held in a field that
 * both onConnected and the delayed task use. Disconnects and writes are only logged, and the other
 * callbacks do nothing.
 */
package com.melmelio.smart.control.beacon;

import android.content.Context;
import android.os.Handler;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.smart.control.common.Log;

public class AwoxBeaconManager implements DeviceController.DeviceListener {

    /**
     * Set only when the connecting controller is a TelinkMeshController, and cleared by the
     * delayed task, so a second pending task finds null and does nothing.
     */
    private TelinkMeshController mController;
    private Context mContext;

    public AwoxBeaconManager(Context context) {
        mContext = context;
    }

    @Override
    public void onConnected(final DeviceController deviceController) {
        if (deviceController instanceof TelinkMeshController) {
            mController = (TelinkMeshController) deviceController;
        }
        // We keep the mesh up for 500ms before disconnecting
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // When a non-mesh controller connects, the task is still posted, but it acts only
                // if an earlier mesh controller is still held.
                if (mController != null) {
                    mController.disconnect();
                    mController.unregisterDeviceListener(AwoxBeaconManager.this);
                    mController = null;
                }
            }
        }, 500);
    }


    @Override
    public void onDisconnected(final DeviceController deviceController, final int... reasonCodes) {
        Log.e(this, "Mesh network is on time !");
    }


    @Override
    public void onRead(final DeviceController deviceController, final String deviceProperty, final Object... values) {
    }

    @Override
    public void onWrite(final DeviceController deviceController, final String deviceProperty, final Object... values) {
        Log.e(this, "write " + deviceProperty);
    }

    @Override
    public void onChange(final DeviceController deviceController, final String deviceProperty, final Object... values) {

    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }
}
