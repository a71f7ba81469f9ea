/*
 * Runs a firmware update on a plug device over its controller, driven by controller callbacks as a
 * small state machine. onStartCommand connects if needed, and then startUpdate sends a sync
 * command. Each onChange reply moves the process on from sync to flush to start. After that, every
 * onWrite callback sends the next 20-byte firmware packet. stopUpdate sends a closing command
 * carrying the firmware checksum, and its reply broadcasts PROGRESS_COMPLETED. A 30-second timer
 * and disconnects broadcast PROGRESS_ABORTED, and all states go out through notify.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.RevogiSmartPlugController;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class RevogiService extends Service implements DeviceController.DeviceListener {
    public static final String FILTER = RevogiService.class.getName();

    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_FILE_RES_ID = "FIRMWARE_RES_ID";
    /**
     * Wait after onConnected before startUpdate is called, in milliseconds.
     */
    private static final long CONNECTION_DELAY = 3000;

    /**
     * STATE values sent by notify; UpdateAllService moves to the next device on COMPLETED or
     * ABORTED.
     */
    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_ABORTED = -3;
    public static final int PROGRESS_IN_PROGRESS = -4;
    public static final int PROGRESS_COMPLETED = -5;

    private DeviceController mDeviceController;

    private byte[] mFirmware;

    /**
     * Index of the next 20-byte packet to send, out of nbPackets.
     */
    private int currentPacket = 0;
    private int nbPackets = 0;

    /**
     * Sum of firmware bytes plus one, masked to 16 bits by readFirmware and sent by stopUpdate.
     */
    private int checkSum;

    /**
     * These flags mark which reply onChange expects next; at most one of launchSync,
     * launchFlushCmd and launchStartUpdate is set at a time.
     */
    private boolean canStartUpdate = false;
    private boolean updateEnded = false;
    private boolean launchSync = false;
    private boolean launchFlushCmd = false;
    private boolean launchStartUpdate = false;
    private CountDownTimer mCountDownTimer;
    private final Handler mHandler = new Handler();
    private int resId;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Device device = intent.getParcelableExtra(EXTRA_DEVICE);
        // Raw resource id that readFirmware opens; it falls back to 0 when the extra is absent.
        resId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
        mDeviceController = DeviceManager.getInstance().getController(device, false);
        // When a connection is needed, startUpdate waits for onConnected; otherwise it runs at
        // once below.
        if (!mDeviceController.isConnected()) {
            notify(PROGRESS_CONNECTING);

            mDeviceController = device.openController();
            mDeviceController.registerDeviceListener(this);
            mDeviceController.connect();

            // If neither a connection nor the flush reply arrives within 30 seconds, onFinish
            // reports an abort through onDisconnected.
            mCountDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            };
            mCountDownTimer.start();

        } else {
            mCountDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            };
            mCountDownTimer.start();
            startUpdate();
        }


        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // Drops a startUpdate still pending from onConnected.
        mHandler.removeCallbacksAndMessages(null);
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            mDeviceController.disconnect();
        }


    }
    //region processus mise a jour
    public void startUpdate() {
        Log.e(this, "Launching sync command");
        // Resets the packet state so that a restarted update begins again from the first packet.
        currentPacket = 0;
        canStartUpdate = false;
        updateEnded = false;
        notify(PROGRESS_STARTING);

        readFirmware();

        ((RevogiSmartPlugController) mDeviceController).isUpdate = true;

        // Also needed on the already-connected path, where onStartCommand registered no listener.
        mDeviceController.registerDeviceListener(this);

        launchSync = true;

        Calendar c = Calendar.getInstance();

        byte[] data = new byte[16];
        data[0] = 0x0F;
        data[1] = 0x0C;
        data[2] = 0x01;
        data[3] = 0x00;
        // Bytes 4 to 10 carry the current time: second, minute, hour, day, month from 1 to 12,
        // then the year's high and low bytes.
        data[4] = (byte) c.get(Calendar.SECOND);
        data[5] = (byte) c.get(Calendar.MINUTE);
        data[6] = (byte) c.get(Calendar.HOUR_OF_DAY);
        data[7] = (byte) c.get(Calendar.DATE);
        data[8] = (byte) (c.get(Calendar.MONTH) + 1);
        data[9] = (byte) (c.get(Calendar.YEAR) / 256);
        data[10] = (byte) (c.get(Calendar.YEAR) % 256);
        data[11] = (byte) (0x00);
        data[12] = (byte) (0x00);
        data[13] = (byte) (0x00); //CheckSum
        data[14] = (byte) (0xFF);
        data[15] = (byte) (0xFF);


        // Adds bytes 2 to 12 as signed Java bytes to a start value of 1 and keeps the low 8 bits
        // in byte 13.
        int checkSum = 0x01;
        for (int i = 2; i < 13; i++) {
            checkSum += data[i];
        }
        data[13] = (byte) (checkSum & 0xFF);

        // The device's reply arrives in onChange while launchSync is set, and that sends the flush
        // command.
        mDeviceController.write("revogi_pre_post_update", data);
    }

    private void readFirmware() {
        try {
            Context context = getApplicationContext();
            InputStream fstream = context.getResources().openRawResource(resId);
            // available() is taken as the whole resource size, and it sizes both the buffer and
            // the packet count.
            int firmwareSize = fstream.available();
            mFirmware = new byte[firmwareSize];

            // Rounds up to whole 20-byte packets; for example, 45 bytes gives 2 full packets plus
            // 1, so 3.
            nbPackets = firmwareSize / 20;
            if (firmwareSize % 20 != 0)
                nbPackets++;

            int offset = 0;
            int count;
            // read may return fewer bytes than asked, so the loop keeps reading until the buffer
            // is full or the stream ends.
            while (offset < firmwareSize
                    && (count = fstream.read(mFirmware, offset, firmwareSize - offset)) > 0) {
                offset += count;
            }

            fstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Masks each byte to 0 to 255 before adding; for example, bytes 0x10 and 0xF0 give 1 + 16
        // + 240 = 257, stored as 0x0101.
        int checkSum = 0x01;
        for (byte b : mFirmware) {
            checkSum += 0xFF & b;
        }

        this.checkSum = checkSum & 0xFFFF;
    }

    protected void notify(final int state, final int... vals) {
        Intent broadcast = new Intent(FILTER);
        broadcast.putExtra("DEVICE_ADDRESS", mDeviceController.getDevice().hardwareAddress);
        broadcast.putExtra("STATE", state);
        // Only the first extra value is sent, as PROGRESS.
        if (vals.length > 0)
            broadcast.putExtra("PROGRESS", vals[0]);
        sendBroadcast(broadcast);
    }
    //endregion

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // Runs startUpdate after CONNECTION_DELAY only if the controller is still connected by
        // then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDeviceController != null && mDeviceController.isConnected()) {
                    startUpdate();
                }
            }
        }, CONNECTION_DELAY);

    }

    @Override
    public void onDisconnected(DeviceController deviceController, int... vals) {
        // Reports an abort unless stopUpdate has already sent the closing command; the timeout
        // path comes here too.
        if (mFirmware == null || !updateEnded) {
            notify(PROGRESS_ABORTED);
        }
    }

    @Override
    public void onWrite(DeviceController deviceController, String characteristic, Object... values) {
        try {
            // Pauses 12 ms on the callback thread before each next packet is written.
            Thread.sleep(12);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (updateEnded) return;

        if (canStartUpdate) {
            mCountDownTimer.cancel();

            // The last packet holds what is left; for example, with 45 bytes and currentPacket 2,
            // it sends bytes 40 to 44.
            if (currentPacket == nbPackets - 1) {
                byte[] lastPart = new byte[mFirmware.length - currentPacket * 20];
                for (int i = 0; i < mFirmware.length - currentPacket * 20; i++)
                    lastPart[i] = (byte) (0xFF & mFirmware[currentPacket * 20 + i]);
                mDeviceController.write("revogi_update", lastPart);
            } else {
                byte[] part = new byte[20];
                for (int i = 0; i < 20; i++) {
                    part[i] = (byte) (0xFF & mFirmware[currentPacket * 20 + i]);
                }
                mDeviceController.write("revogi_update", part);
            }

            currentPacket++;

            // Goes up to 99 at most; for example, with 3 packets it reports 33, 66 and 99, and
            // stopUpdate reports 100.
            int progress = currentPacket * 99 / nbPackets;
            notify(PROGRESS_IN_PROGRESS, progress);
        }

        // Before canStartUpdate is set, this check is the only thing onWrite does.
        if (currentPacket >= nbPackets) {
            stopUpdate();
        }
    }

    private void stopUpdate() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Sends the 16-bit firmware sum high byte first in bytes 5 and 6; for example, 0x0101
        // becomes 0x01 then 0x01.
        int checkSum = this.checkSum;

        byte[] data = new byte[10];
        data[0] = 0x0F;
        data[1] = 0x06;
        data[2] = (byte) (0xFF);
        data[3] = 0x00;
        data[4] = 0x02;
        data[5] = (byte) ((checkSum >> 8) & 0xFF);
        data[6] = (byte) (checkSum & 0xFF);
        data[7] = (byte) (0x00); //CheckSum
        data[8] = (byte) (0xFF);
        data[9] = (byte) (0xFF);

        // Same rule as in startUpdate: start at 1, add the signed bytes 2 to 6, and keep the low 8
        // bits.
        int checkSum2 = 0x01;
        for (int i = 2; i < 7; i++) {
            checkSum2 += data[i];
        }
        data[7] = (byte) (checkSum2 & 0xFF);
        notify(PROGRESS_IN_PROGRESS, 100);
        // Set before the write so that its onWrite callback returns early and its reply reaches
        // the completion branch of onChange.
        updateEnded = true;
        printValue(data);
        mDeviceController.write("revogi_pre_post_update", data);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onChange(DeviceController deviceController, String characteristic, Object... values) {

        // Each reply clears the flag that was waiting and sets the next one, so replies must come
        // in order: sync, flush, start, final.
        if (launchSync) {
            printValue((byte[]) values[0]);
            launchSync = false;
            launchFlushCmd = true;
            Log.e(this, "Launching flush command");
            mDeviceController.write("revogi_pre_post_update",
                    new byte[]{15, 6, -1, 0, 0, 0, 0, 0, -1, -1});
        } else if (launchFlushCmd) {
            printValue((byte[]) values[0]);
            launchFlushCmd = false;
            // The timer is not restarted here; onWrite also cancels it for each packet.
            mCountDownTimer.cancel();
            Log.e(this, "Launch start command");
            launchStartUpdate = true;
            mDeviceController.write("revogi_pre_post_update", new byte[]{15, 6, -1, 0, 1, 0, 0, 1, -1, -1});
        } else if (launchStartUpdate) {
            printValue((byte[]) values[0]);
            launchStartUpdate = false;
            canStartUpdate = true;
            // Nothing else triggers the first packet, so this direct call starts the onWrite
            // chain.
            onWrite(null, null);
        } else if (updateEnded) {
            printValue((byte[]) values[0]);
            ((RevogiSmartPlugController) mDeviceController).isUpdate = false;
            notify(PROGRESS_COMPLETED);
        }

    }

    @Override
    public void onRead(DeviceController deviceController, String characteristic, Object... values) {

    }

    private String printValue(byte[] values) {
        StringBuilder hex = new StringBuilder();
        for (byte b : values) {
            // With %x a negative byte prints as two unsigned hex digits, for example -1 as ff.
            hex.append(String.format("%x", b)).append(" ");
        }
        Log.e(this, " - Getting command : %s", hex.toString());
        return hex.toString();
    }
}
