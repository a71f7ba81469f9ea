/*
 * Keeps one sync adapter for the whole process and hands its binder to whoever binds to the
 * service.
 */
package com.melmelio.core.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the sync adapter for the system's sync manager.
 */
public class SyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static lock ensures that service instances created concurrently build only one
        // adapter; onBind relies on onCreate having run first.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true, false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
