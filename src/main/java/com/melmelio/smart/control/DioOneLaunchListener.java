/*
 * Dialog button listener that sends the user to a companion app: it asks the package manager for
 * the app's launch intent and starts it from the host fragment, or opens a store web page when no
 * launch intent exists.
 */
package com.melmelio.smart.control;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class DioOneLaunchListener implements DialogInterface.OnClickListener {

    /**
     * Its parentActivity is only assigned in the fragment's onViewCreated, so the dialog must be
     * shown after the view exists.
     */
    final WifiDiscoverySelectorFragment fragment;

    DioOneLaunchListener(WifiDiscoverySelectorFragment fragment) {
        this.fragment = fragment;
    }

    // Launch the DiO One app if installed, otherwise open its store page
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        String packageName = "com.chacon.dioone";

        Intent intent = fragment.parentActivity.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which selects the store branch.
        if (intent != null) {

            intent.putExtra("PLUG_WIFI_DISCOVERY_ACTIVITY", true);
            fragment.startActivity(intent);
        } else {

            intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

            fragment.startActivity(intent);
        }
    }
}
