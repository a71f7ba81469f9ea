package com.fenrofen.sdk;

import android.content.Context;

/**
 * Stand-in for the camera SDK's global holder: the application context once the SDK is
 * initialised, and the cloud address in use.
 */
public class FenrofenSmartSdk {

    /** Base address of the cloud, as set with FenrofenSdk.setPrivateCloudUrl; nothing connects to it. */
    public static String apiServer = "";

    private static Context sContext;

    /** Null until FenrofenSdk.init has run. */
    public static Context getContext() {
        return sContext;
    }

    static void setContext(Context context) {
        sContext = context;
    }
}
