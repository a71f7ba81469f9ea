/*
 * Updates a list of devices one after another in the background. onStartCommand takes the device
 * list and starts the first update. startNextUpdate picks the next scanned device and starts the
 * matching per-device service. A receiver listens for the broadcasts of both per-device services,
 * and on a completed or aborted state it waits two seconds and moves on. When no scanned device
 * remains, it broadcasts PROGRESS_FINISHED and stops itself.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateAllService extends Service {
    public static final String FILTER = UpdateAllService.class.getName();

    public static final String EXTRA_DEVICES = "DEVICES";

    public static final String NOTIF_PROGRESS = "PROGRESS";

    public static final String PROGRESS_STARTED = "PROGRESS_STARTED";
    public static final String PROGRESS_FINISHED = "PROGRESS_FINISHED";

    private List<Device> mDevices;
    /**
     * Index into mDevices where the next search starts; it always points past the device currently
     * being updated.
     */
    private int mCount;

    private Intent mService;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Intent broadcast = new Intent(FILTER);
        broadcast.putExtra(NOTIF_PROGRESS, PROGRESS_STARTED);
        sendBroadcast(broadcast);

        // One receiver is registered for both filters, so either service's STATE broadcasts
        // advance the queue.
        registerReceiver(mReceiver, new IntentFilter(MeshOTAService.FILTER));
        registerReceiver(mReceiver, new IntentFilter(RevogiService.FILTER));

        mCount = 0;
        mDevices = (List<Device>) intent.getSerializableExtra(EXTRA_DEVICES);
        startNextUpdate();

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);

        if (mService != null) stopService(mService);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startNextUpdate() {
        // Stops the previous device's service before another one is started.
        if (mService != null) stopService(mService);

        Device device = getNextAvailableDevice();
        if (device == null) {
            Intent broadcast = new Intent(FILTER);
            broadcast.putExtra(NOTIF_PROGRESS, PROGRESS_FINISHED);
            sendBroadcast(broadcast);

            stopSelf();
        } else {
            mService = null;
            // Mesh and RCU devices go to MeshOTAService and legacy plugs to RevogiService; any
            // other device leaves mService null.
            if (DeviceUtils.isMeshDevice(device) || DeviceUtils.isRCUDevice(device)) {
                mService = new Intent(this, MeshOTAService.class);
            } else if (DeviceUtils.isPlugLegacy(device.modelName)) {
                mService = new Intent(this, RevogiService.class);
            }

            if (mService != null) {
                FirmwareInfo firmwareInfo = FirmwareInfo.get(this, device);

                mService.putExtra(RevogiService.EXTRA_DEVICE, device);
                // Mesh devices get -1, and so does any device without FirmwareInfo; the others get
                // the firmware resource id.
                mService.putExtra(RevogiService.EXTRA_FILE_RES_ID, !DeviceUtils.isMeshDevice(device) && firmwareInfo != null ? firmwareInfo.resId : -1);

                startService(mService);

                mCount++;
            } else {
                // Skips a device that no update service handles.
                mCount++;
                // Calls itself again right away without waiting for a broadcast, so a run of
                // unhandled devices is skipped in one call.
                startNextUpdate();
            }
        }
    }

    private Device getNextAvailableDevice() {
        Device device;
        // Skips devices that were not scanned; for example, with [A unscanned, B scanned] and
        // mCount 0, it returns B and sets mCount to 1, and the caller then raises it to 2.
        for (int i = mCount; i < mDevices.size(); i++) {
            device = mDevices.get(i);
            if (device.isScanned()) {
                mCount = i;
                return device;
            }
        }

        return null;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing STATE reads as 0, which matches no case and is ignored.
            int state = intent.getIntExtra("STATE", 0);

            switch (state) {
                case RevogiService.PROGRESS_COMPLETED:
                case RevogiService.PROGRESS_ABORTED:
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            startNextUpdate();
                        }
                    };
                    // Starts the next update after 2 seconds, on the Timer's own thread instead of
                    // the receiver's.
                    new Timer().schedule(task, 2000);
                    break;
            }
        }
    };
}
