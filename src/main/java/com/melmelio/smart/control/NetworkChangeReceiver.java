/*
 * Requests a sync each time a connectivity broadcast arrives while a network is available.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.AccountUtils;

public class NetworkChangeReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            // A missing extra counts as no connectivity; the sync then still runs if AccountUtils
            // reports a connection.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
            if(!noConnectivity || AccountUtils.hasNetworkConnection(context))
                SyncAdapter.requestSync(context, false);
        }
    }
}
