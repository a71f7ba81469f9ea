package com.melmelio.core.snackbar;

import android.net.wifi.WifiManager;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class does wifi scanning using time intervals set by {@link com.melmelio.core.snackbar.WifiScanTask#DELAY_BETWEEN_WIFI_SCAN DELAY_BETWEEN_WIFI_SCAN}
 * and stops scanning when {@link com.melmelio.core.snackbar.WifiScanTask#cancel() cancel()} is called
 */
public class WifiScanTask extends TimerTask {
    WifiManager wifiManager;
    WifiScanTask task;
    Timer taskTimer;
    private boolean cancelled;
    static private HashSet spawnedTasks = new HashSet<>();

    /**
     * Delay in milliseconds before the next scan; 5000 gives one scan about every 5 seconds.
     */
    public static int DELAY_BETWEEN_WIFI_SCAN = 5000;


    /**
     * Each run schedules its successor on a Timer, so cancelling must stop that task and timer
     * too, not only this one.
     */
    @Override
    public synchronized boolean cancel() {
        cancelled = true;
        if (task != null) {
            task.cancel();
        }
        if (taskTimer != null) {
            taskTimer.cancel();
        }
        return super.cancel();
    }


    WifiScanTask(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        this.taskTimer = taskTimer;
    }

    @Override
    public synchronized void run() {
        // Scans once, then chains the next scan on a shared Timer, so scanning repeats until
        // cancel.
        if (cancelled) {
            return;
        }
        wifiManager.startScan();
        if (taskTimer == null) {
            taskTimer = new Timer();
        }
        task = new WifiScanTask(wifiManager);
        task.taskTimer = taskTimer;
        taskTimer.schedule(task, DELAY_BETWEEN_WIFI_SCAN);
    }
}
