/*
 * Shows a splash screen while cloud data synchronizes. On each resume it requests a sync if the
 * network is reachable, and otherwise opens the internet-access screen. When the sync-finished
 * broadcast arrives, it closes itself and opens the main control screen.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.AccountUtils;

public class PendingActionActivity extends ToolbarActivity {
    private BroadcastReceiver mReceiverSyncFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            startActivity(new Intent(PendingActionActivity.this, SmartControlActivity.class));
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[]{"BLE_SCANNER"};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on resume and unregistered on pause, so the broadcast is
        // handled only while this screen is in front.
        registerReceiver(mReceiverSyncFinished, new IntentFilter("com.melmelio.smart.control.action.SYNC_FINISHED"));

        // Cloud Data Retrieve
        if (AccountUtils.hasNetworkConnection(this)) {
            notify(this, "PROGRESS_MESSAGE");
            SyncAdapter.requestSync(this, false);
        } else {
            startActivity(new Intent(this, InternetAccessActivity.class));
        }
    }

    @Override
    protected void onPause() {
        // The success message is sent on every pause, including pauses where no sync was
        // requested.
        notify(this, "SUCCEED_MESSAGE");
        super.onPause();
        unregisterReceiver(mReceiverSyncFinished);
    }

    @Override
    public void onBackPressed() {
        // back is disabled while synchronizing
    }
}
