/*
 * Application-wide activity callbacks that apply orientation rules, refresh the signed-in user's
 * session and drive scanning. On create and resume, screens are locked to portrait when the
 * portrait_only resource is true; the one exception is the device control screen while it shows
 * its camera detail. When an activity starts while the app is marked as not visible, the current
 * user is fetched in the background and logged out if the session token is invalid. On resume and
 * pause, an AwoxActivity is registered or unregistered as scan listener, and BLE scanning follows
 * whether that activity registered BLE_SCANNER.
 */
package com.melmelio.core.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.common.Log;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Written only through setIsAppInForeground; it defaults to false, so a start before anything
     * sets it counts as coming from the background.
     */
    private static boolean isAppInForeground;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object. In
     * the code here it is used only to drop pending callbacks before auto-connect.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String currentActivityName = activity.getLocalClassName();
        boolean isTabletDevice = activity.getResources().getBoolean(R.bool.portrait_only);
        // When the resource is false, no orientation is requested and the activity keeps its own
        // setting. The cast below runs only after the name matches, so that activity must be an
        // AwoxActivity.
        if (isTabletDevice) {
            // The camera detail of the device control screen may rotate freely. All other activities are locked to portrait.
            if (currentActivityName.compareTo("com.melmelio.smart.control.DeviceControlActivity") == 0 &&
                    ((AwoxActivity)activity).isCameraDetail()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
        final Context context = activity.getApplicationContext();
        // If the application is in background and network is available, get the user in background for updating his session token
        final boolean updateToken = !isApplicationVisible();
        final ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null && updateToken && AccountUtils.hasNetworkConnection(context) &&
                !AccountUtils.mDeletedAccount) {
            // Posting defers the fetch until this callback has returned, on the thread that runs
            // the lifecycle callbacks.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    parseUser.fetchInBackground(new GetCallback<ParseUser>() {
                        public void done(ParseUser object, ParseException e) {
                            // Only an invalid session token logs the user out. Success and every
                            // other error are ignored.
                            if (e != null && e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                Log.e(getClass().getName(), "onActivityStarted() INVALID_SESSION_TOKEN => Log out");
                                AccountUtils.logOut(context);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Activities that are not AwoxActivity get neither the orientation rule nor any scanner
        // handling here.
        if (activity != null && activity instanceof AwoxActivity) {
            String currentActivityName = activity.getLocalClassName();
            boolean isTabletDevice = activity.getResources().getBoolean(R.bool.portrait_only);
            if (isTabletDevice) {
                // The camera detail of the device control screen may rotate freely. All other activities are locked to portrait.
                if (currentActivityName.compareTo("com.melmelio.smart.control.DeviceControlActivity") == 0 &&
                        ((AwoxActivity)activity).isCameraDetail()){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            AwoxActivity awoxActivity = (AwoxActivity) activity;
            DeviceScanner deviceScanner = DeviceScanner.getInstance();
            List<String> scannersInUsed = awoxActivity.getRegisteredScanners();
            // The listener is registered only when at least one scanner was named, matching the
            // unregister condition in onActivityPaused.
            if (scannersInUsed != null && scannersInUsed.size() > 0) {
                // register listener of this activity
                deviceScanner.registerOnScanListener(awoxActivity);
            }
            // Each resumed activity sets the BLE scan state, so moving to a screen without
            // BLE_SCANNER stops a scan started by the previous one.
            if (isBLEScannerIncluded(scannersInUsed)) {
                // restart BLE scanner to ensure we scan as long as ble scanner is needed
                deviceScanner.startBLEScan();
            } else {
                deviceScanner.stopBLEScan();
            }
            // Both the activity flag and mesh support are required. Pending callbacks on mHandler
            // are cleared before auto-connect is enabled.
            if (awoxActivity.entryPointNeeded &&  DeviceManager.getInstance().isMeshEnabled()) {
                mHandler.removeCallbacksAndMessages(null);
                DeviceManager.getInstance().enableAutoConnect();
            }
        }
    }

    private boolean isBLEScannerIncluded(List<String> scannersInUsed) {
        // Exact, case-sensitive match on the constant.
        return scannersInUsed.contains(AwoxActivity.BLE_SCANNER);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The registered list is still filled here, because AwoxActivity clears it only after
        // super.onPause returns.
        if (activity != null && activity instanceof AwoxActivity) {
            AwoxActivity awoxActivity = (AwoxActivity) activity;
            DeviceScanner deviceScanner = DeviceScanner.getInstance();
            List<String> scannersInUsed = awoxActivity.getRegisteredScanners();
            if (scannersInUsed != null && scannersInUsed.size() > 0) {
                // If activity is paused, the activity doesn't need to use scanner result...
                deviceScanner.unregisterOnScanListener(awoxActivity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static boolean isApplicationVisible() {
        return isAppInForeground;
    }

    public static void setIsAppInForeground(boolean value) {
        isAppInForeground = value;
    }
}
