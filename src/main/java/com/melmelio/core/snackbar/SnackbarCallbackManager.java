/*
 * Manages an ordered queue of indefinite snackbars and permission dialogs that prompt the user to
 * turn on Bluetooth, internet/Wi-Fi and the location service, grant fine location permission, rate
 * the app or start Wi-Fi device discovery. Entry 0 of mSnackbarList is the one shown; a swipe
 * removes it and shows the next one. Broadcast receivers for Bluetooth state, connectivity and
 * location provider changes add and remove entries as conditions change. The location receiver is
 * reference-counted, so each registerLocationReceiver call needs a matching
 * unregisterLocationReceiver call. setParent must be called before any snackbar is built, and the
 * hosting activity must forward its activity results and permission results to onActivityResult
 * and onRequestPermissionsResult.
 */
package com.melmelio.core.snackbar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.impl.WifiESPDeviceFinder;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;

/**
 * Handles a stack of snackbars by hiding each other.
 * When a snackbar is dismissed, the snackbar behind in stack is displayed.
 */
public class SnackbarCallbackManager extends Snackbar.Callback {

    /**
     * Each of these fields holds the last snackbar built for one kind of prompt. Methods check the
     * reference against mSnackbarList to tell whether that prompt is already pending, so they
     * don't queue a duplicate.
     */
    Snackbar mSnackbarInternet;
    Snackbar mSnackbarBluetooth;
    Snackbar mSnackbarLocation;
    Snackbar mSnackbarPermission;
    Snackbar mSnackbarWifiDiscovery;
    Snackbar mSnackbarRateApp;

    private ViewGroup mParent;
    private AwoxActivity mActivity;
    private BluetoothStateObserver bluetoothStateObserver;
    /**
     * True while no snackbar is treated as on screen; isShown returns its negation. Only this
     * class's own calls change it, not the snackbars' real visibility.
     */
    private boolean hide = true;
    private AlertDialog mPermissionLocationDialog;
    /**
     * When false, a disabled adapter builds no Bluetooth snackbar, but the state observer is still
     * registered.
     */
    private boolean doAlertIfNoBle = true;
    WifiBroadcastReceiver wifiScanReceiver;
    LocationServiceListener locationServiceListener;
    WifiESPDeviceFinder wifiESPDeviceFinder;
    /**
     * Message used by the location snackbar and by the permission-denied snackbar. The location
     * receiver reuses the value stored by the last init call when it rebuilds the location
     * snackbar.
     */
    int serviceLocationMessageResId = R.string.service_location;

    /**
     * Count of outstanding registerLocationReceiver calls. The receiver is registered on the 0 to
     * 1 step and unregistered on the 1 to 0 step.
     */
    private int mGpsRegisteredCount = 0;
    /**
     * True when the Bluetooth-driven location check holds one reference on the location receiver.
     * initInternalPermissionAndServiceLocation and release use it to keep that reference at most
     * one.
     */
    private boolean mInternalLocationRegistered = false;
    /**
     * Starts as the error colour. initOptionalPermissionAndServiceLocation replaces it with the
     * warning colour, and that colour then applies to every snackbar built afterwards.
     */
    private int mBackgroundColor;
    private LocationManager mLocationManager;

    public SnackbarCallbackManager(AwoxActivity mActivity) {
        this.mActivity = mActivity;
        mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        mBackgroundColor = ContextCompat.getColor(mActivity, R.color.snackbarError);
    }

    /**
     * Only a swipe pops the snackbar from the queue. Dismissals made through dismiss(), as in
     * hide(), report a different event, so the queue survives and show() can restore it.
     */
    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);
        if (event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
            mSnackbarList.remove(snackbar);
            displayPendingSnackbar();
        }
    }

    /**
     * Shows the head of the queue and keeps the hide flag in step: false when something was shown,
     * true when the queue is empty.
     */
    private void displayPendingSnackbar() {
        if (!mSnackbarList.isEmpty()) {
            hide = false;
            mSnackbarList.get(0).show();
        }else{
            hide = true;
        }
    }

    /**
     * Sets the parent ViewGroup, mandatory for snackbars that need to display
     * ("android.R.id.content" view).
     * @param view
     */
    public void setParent(ViewGroup view) {
        mParent = view;
    }

    /**
     * When the adapter is on, this clears any Bluetooth snackbar, runs the location check and
     * shows whatever is pending. When it is off, this puts a Bluetooth snackbar at the front of
     * the queue but does not show it; it appears on the next show() or displayPendingSnackbar(). A
     * null adapter skips this part and only reaches the receiver registration.
     */
    public void initBluetoothAdapter() {

        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(mActivity);
        if (doAlertIfNoBle && adapter != null) {
            if ( adapter.isEnabled() ) {
                if (mSnackbarBluetooth != null) {
                    mSnackbarBluetooth.dismiss();
                    mSnackbarList.remove(mSnackbarBluetooth);
                }

                // Bluetooth is already enabled, check the location service state
                initInternalPermissionAndServiceLocation();

                // And display other pending snackbars : we may have an internet service snackbar
                displayPendingSnackbar();
            } else {
                // The early return also skips the observer re-registration below, so the observer
                // already registered stays in place.
                if (mSnackbarBluetooth != null && mSnackbarList.contains(mSnackbarBluetooth)) {
                    return;
                }
                mSnackbarBluetooth = getSnackbarBluetooth(adapter);
                mSnackbarBluetooth.getView().setBackgroundColor(mBackgroundColor);
                // Index 0 gives the Bluetooth prompt precedence over snackbars already queued.
                mSnackbarList.add(0, mSnackbarBluetooth);
            }
        }

        // Unregistering the previous observer first keeps a single observer registered when this
        // method is called again.
        if (bluetoothStateObserver != null) {
            mActivity.getApplicationContext().unregisterReceiver(bluetoothStateObserver);
        }
        bluetoothStateObserver = new BluetoothStateObserver(adapter);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mActivity.getApplicationContext().registerReceiver(bluetoothStateObserver, filter);
    }

    /**
     * The enable action starts the system Bluetooth request under request code 107; the activity
     * handles that result. Setting this manager as callback makes a swipe pop the snackbar from
     * the queue.
     */
    private Snackbar getSnackbarBluetooth(final BluetoothAdapter adapter) {
        Snackbar snackbar = Snackbar.make(mParent, R.string.service_bluetooth, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.enable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // Let's leverage onActivityResult in the app side
                        mActivity.startActivityForResult(intent, 107);
                    }
                })
                .setActionTextColor(Color.WHITE)
                .setCallback(this);

        return snackbar;
    }

    /**
     * Check if the phone has access to internet to provide it
     * @param requestFeatureFlag
     */
    public void checkInternetAccess(boolean requestFeatureFlag) {
        // Same check with no Wi-Fi listener.
        checkInternetAccess(requestFeatureFlag, null);
    }

    /**
     * Check if the phone has access to internet to provide it and listen to wifi state changes
     * @param requestFeatureFlag
     * @param onWifiListener
     */
    public void checkInternetAccess(boolean requestFeatureFlag, final WifiBroadcastReceiver.onWifiListener onWifiListener) {
        // When the flag is false nothing happens: no receiver is registered and no snackbar
        // changes. When it is true, the shared connectivity receiver is registered on every call,
        // and this manager and the listener are handed to it.
        if (requestFeatureFlag) {
            wifiScanReceiver = WifiBroadcastReceiver.getInstance();
            wifiScanReceiver.setSnackbarManager(this, onWifiListener);
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mActivity.getApplicationContext().registerReceiver(wifiScanReceiver, intentFilter);

            // Get the Android wifi system service.
            final WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService( Context.WIFI_SERVICE );

            if (!InternetUtils.isInternetAvailable(mActivity.getApplicationContext())) {
                // A pending internet snackbar stops a new one from being built.
                if (mSnackbarInternet != null && mSnackbarList.contains(mSnackbarInternet)) {
                    // The receiver was already registered above, so returning here only skips
                    // building a second internet snackbar.
                    return;
                }
                mSnackbarInternet = getSnackbarWifiService(wifiManager);
                if (mSnackbarInternet != null) {
                    // The internet prompt goes to the front and is shown at once, even if another
                    // snackbar is on screen.
                    mSnackbarList.add(0, mSnackbarInternet);
                    mSnackbarInternet.show();
                }

            } else {
                if (mSnackbarInternet != null) {
                    mSnackbarInternet.dismiss();
                    mSnackbarList.remove(mSnackbarInternet);
                }
                displayPendingSnackbar();
            }

        }
    }

    /**
     * Returns null when setParent has not been called; the caller then queues nothing.
     */
    Snackbar getSnackbarWifiService(final WifiManager wifiManager) {
        if (mParent == null) {
            Log.e(getClass().getName(), "getSnackbarWifiService() mParent is null");
            return null;
        }

        int actionText = R.string.enable;
        // Example: on API level 29, 29 > 28, so the action is labelled settings and opens the
        // Wi-Fi settings screen. On API 28 and below, the action turns Wi-Fi on through
        // WifiManager directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            actionText = R.string.settings;
        }
        Snackbar snackbar = Snackbar.make(mParent, R.string.service_internet_disabled, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            getActivity().startActivity(intent);
                        } else {
                            wifiManager.setWifiEnabled(true);
                        }
                    }
                })
                .setActionTextColor(Color.WHITE)
                .setCallback(this);

        snackbar.getView().setBackgroundColor(mBackgroundColor);

        return snackbar;
    }

    /**
     *
     * @param activated - Displays the rate app popup if true
     */
    public void checkRateApp(boolean activated) {
        // The rate snackbar is appended to the end of the queue but shown immediately, so it can
        // appear while earlier entries are still pending.
        if (activated) {
            mSnackbarRateApp = getSnackbarRateApp();
            if (mSnackbarRateApp != null) {
                mSnackbarList.add(mSnackbarRateApp);
                this.mSnackbarRateApp.show();
            }
        }
    }

    /**
     * Init the snackbar display to ask if user wants to activate the WIFI ESP discovery process.
     * The user can click YES and the wifiESPDeviceFinder object will be used
     * to activate discovery process
     * @param wifiESPDeviceFinder
     */
    public void initSnackbarWifiDiscovery(WifiESPDeviceFinder wifiESPDeviceFinder) {
        // Register wifi state change detector
        wifiScanReceiver = WifiBroadcastReceiver.getInstance();
        // Registers the shared connectivity receiver the same way checkInternetAccess does, with
        // no Wi-Fi listener.
        wifiScanReceiver.setSnackbarManager(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mActivity.getApplicationContext().registerReceiver(wifiScanReceiver, intentFilter);

        this.wifiESPDeviceFinder = wifiESPDeviceFinder;
        mSnackbarWifiDiscovery = getSnackbarWifiDiscovery(wifiESPDeviceFinder);

        // When there is no parent, the finder is still stored but no snackbar is queued.
        if (mSnackbarWifiDiscovery != null) {
            mSnackbarList.add(mSnackbarWifiDiscovery);
            this.mSnackbarWifiDiscovery.show();
        }
    }

    /**
     * Builds a VIEW intent for the store details page, with the app's own package name as the id
     * query parameter.
     */
    static Intent getIntentForGooglePlay(Context context) {
        String packageName = context.getPackageName();
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return intent;
    }

    /**
     * Only the manager's anonymous callback is attached, not this manager. A swipe therefore does
     * not pop this snackbar from the queue; only the rate action removes it.
     */
    private Snackbar getSnackbarRateApp() {
        Snackbar snackbar;
        if (mParent == null) {
            Log.e(getClass().getName(),"SnackbarCallbackManager.getSnackbarRateApp() CANNOT DISPLAY SNACKBAR BECAUSE PARENT ACTIVITY IS NULL");
            return null;
        }

        String appName = mParent.getResources().getString(R.string.app_name);
        String message = mParent.getResources().getString(R.string.intro_rate_the_app, appName);
        snackbar = Snackbar.make(mParent, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.rate_app, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rate app, don't ask more
                        final SharedPreferences.Editor editor = mActivity.getApplicationContext().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
                        // Clearing this flag stops the rate prompt from being offered again
                        // through that preference file.
                        editor.putBoolean("android_rate_is_agree_show_dialog", false);
                        editor.apply();
                        if (mSnackbarList.contains(mSnackbarRateApp)) {
                            mSnackbarRateApp.dismiss();
                            mSnackbarList.remove(mSnackbarRateApp);
                        }
                        // Open Google Play to rate the app
                        Intent intent = getIntentForGooglePlay(mActivity.getApplicationContext());
                        mActivity.startActivity(intent);
                    }
                })
                .setActionTextColor(ContextCompat.getColor(mActivity, R.color.flavor_main_color));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbarRateApp));

        // Runs on every dismissal, including the dismissal the rate action triggers and the one
        // from hide(). Each run resets the action counter and restarts the reminder interval.
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
                pref.edit().putInt("successful_action_count_key", 0).apply();

                // Modify the last date of dialog dismiss
                final SharedPreferences.Editor editor = mActivity.getApplicationContext().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
                editor.remove("android_rate_remind_interval");
                // Stores the current time in milliseconds since the epoch as the start of the next
                // reminder interval.
                editor.putLong("android_rate_remind_interval", (new Date()).getTime()).apply();
            }

            @Override
            public void onShown(Snackbar snackbar) {}
        });

        return snackbar;
    }

    /**
     * Does nothing below API 23. Otherwise it takes one reference on the location receiver and
     * reports the current service state to the listener. If location is off, it queues a location
     * snackbar without showing it. If location is on, it drops that snackbar and moves to the
     * permission flow.
     */
    public void initPermissionAndServiceLocation(int serviceLocationMessageResId, LocationServiceListener locationServiceListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.serviceLocationMessageResId = serviceLocationMessageResId;
            this.locationServiceListener = locationServiceListener;

            registerLocationReceiver();

            boolean isLocationServiceEnabled = InternetUtils.isLocationEnabled(mActivity.getApplicationContext());

            if (locationServiceListener != null) {
                locationServiceListener.setLocationReceiver(mGpsSwitchStateReceiver);
                locationServiceListener.onLocationServiceStateUpdated(isLocationServiceEnabled);
            }

            if (!isLocationServiceEnabled) {
                if (mSnackbarLocation != null && mSnackbarList.contains(mSnackbarLocation)) {
                    // The receiver reference taken above is kept even on this early return.
                    return;
                }

                createLocationSnackbar(serviceLocationMessageResId);

            } else {
                if (mSnackbarLocation != null) {
                    mSnackbarLocation.dismiss();
                    mSnackbarList.remove(mSnackbarLocation);
                }

                // Display only permission dialog
                showLocationPermissionDialog();
            }
        }
    }

    /**
     * Example: the first call sees 0, registers the receiver and leaves the count at 1. A second
     * call only raises the count to 2. The filter also has a second provider action, but the
     * receiver acts only on PROVIDERS_CHANGED_ACTION.
     */
    void registerLocationReceiver() {
        if (mGpsRegisteredCount == 0) {
            // Register mGpsSwitchStateReceiver for location service state change
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction("android.intent.action.PROVIDER_CHANGED");

            if (mActivity != null && mActivity.getApplicationContext() != null) {
                mActivity.getApplicationContext().registerReceiver(mGpsSwitchStateReceiver, filter);
            }
        }
        mGpsRegisteredCount++;
    }

    /**
     * Example: at 2 the count just drops to 1; at 1 the receiver is unregistered and the count
     * becomes 0. At 0 nothing is unregistered and the count stays at 0.
     */
    public void unregisterLocationReceiver() {
        if (mGpsRegisteredCount == 1) {
            // Unregister mGpsSwitchStateReceiver on last release
            if (mActivity != null && mActivity.getApplicationContext() != null) {
                mActivity.getApplicationContext().unregisterReceiver(mGpsSwitchStateReceiver);
            }
        }
        mGpsRegisteredCount--;
        if (mGpsRegisteredCount < 0) {
            mGpsRegisteredCount = 0;
        }
    }

    /**
     * Same service check as initPermissionAndServiceLocation, but it never removes the location
     * snackbar. It also switches later snackbars to the warning colour and shows an informational
     * permission popup at most once, as long as the preference is honoured.
     */
    public void initOptionalPermissionAndServiceLocation(int serviceLocationMessageResId, LocationServiceListener locationServiceListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBackgroundColor = ContextCompat.getColor(mActivity, R.color.snackbarWarning);
            this.serviceLocationMessageResId = serviceLocationMessageResId;
            this.locationServiceListener = locationServiceListener;

            registerLocationReceiver();

            boolean isLocationServiceEnabled = InternetUtils.isLocationEnabled(mActivity.getApplicationContext());

            if (locationServiceListener != null) {
                locationServiceListener.setLocationReceiver(mGpsSwitchStateReceiver);
                locationServiceListener.onLocationServiceStateUpdated(isLocationServiceEnabled);
            }

            if (!isLocationServiceEnabled) {
                if (mSnackbarLocation != null && mSnackbarList.contains(mSnackbarLocation)) {
                    return;
                }

                createLocationSnackbar(serviceLocationMessageResId);
            }

            // Display permission info popup
            int defaultMessage = R.string.permission_location_for_wifi;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean doDisplayPopup;

            // Skip the popup when location is enabled and the permission is granted or already being asked
            if ((ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                doDisplayPopup = !isLocationServiceEnabled ? pref.getBoolean("PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP", true) : false;
            } else if ( mPermissionLocationDialog != null && mPermissionLocationDialog.isShowing()) {
                doDisplayPopup = !isLocationServiceEnabled ? pref.getBoolean("PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP", true) : false;
            } else {
                doDisplayPopup = pref.getBoolean("PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP", true);
            }

            if (doDisplayPopup) {
                displayLocationPopup(defaultMessage);

                // Don't display the popup again
                pref.edit().putBoolean("PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP", false).apply();
            }
        }
    }

    /**
     * Uses the default location message and no listener.
     */
    public void initPermissionAndServiceLocation() {
        initPermissionAndServiceLocation(R.string.service_location, null);
    }

    /**
     * Comparing the count before and after the call shows whether a receiver reference was taken,
     * which happens only on API 23 and up. Example: count 0 becomes 1 with the flag false, so the
     * flag is set and the reference kept. The next call takes the count from 1 to 2; with the flag
     * already true, the extra reference is released and the count returns to 1.
     */
    public void initInternalPermissionAndServiceLocation() {
        int count = mGpsRegisteredCount;
        initPermissionAndServiceLocation();
        if (mGpsRegisteredCount > count) {
            if (mInternalLocationRegistered) {
                unregisterLocationReceiver();
            } else {
                mInternalLocationRegistered = true;
            }
        }
    }

    /**
     * Drops any permission snackbar. If the permission is missing and no permission dialog is
     * showing, it shows the popup and stops; the service prompt then waits for
     * onRequestPermissionsResult. If a dialog is already showing, the code falls through to the
     * service check.
     */
    private void showLocationPermissionDialog() {
        if (mSnackbarPermission != null) {
            mSnackbarPermission.dismiss();
            mSnackbarList.remove(mSnackbarPermission);
        }

        boolean isLocationServiceEnabled = InternetUtils.isLocationEnabled(mActivity.getApplicationContext());

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Display the permission dialog to see permission info
            if (mPermissionLocationDialog == null || !mPermissionLocationDialog.isShowing()) {
                displayLocationPopup(R.string.permission_location_advanced);
                return;
            }
        }

        if (!isLocationServiceEnabled) {
            // Display service enabling prompt
            requestLocationActivation();
        }
    }

    /**
     * The dialog cannot be cancelled; OK requests fine location under request code 0. The new
     * dialog replaces mPermissionLocationDialog, so later isShowing checks look at it.
     */
    private void displayLocationPopup(int message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.permission_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Request the permission here
                        mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                    }
                });
        mPermissionLocationDialog = builder.create();
        mPermissionLocationDialog.show();
    }

    /**
     * Receives only the result code, so the caller must pass the result of the location resolution
     * request alone. On success the location snackbar leaves the queue and the next entry shows.
     * Otherwise the snackbar is re-appended if it is missing, without being shown.
     */
    public void onActivityResult(int resultCode) {
        if (mSnackbarLocation != null) {
            if (resultCode == Activity.RESULT_OK) {
                // Location enabled
                if ( mSnackbarLocation.isShownOrQueued() ) {
                    mSnackbarLocation.dismiss();
                }
                mSnackbarList.remove(mSnackbarLocation);
                displayPendingSnackbar();
            } else if (!mSnackbarList.contains(mSnackbarLocation)) {
                mSnackbarList.add(mSnackbarLocation);
            }
        }
    }

    public void onRequestPermissionsResult(int[] grantResults) {
        // An empty result array counts as a denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (mSnackbarPermission != null && mSnackbarList.contains(mSnackbarPermission)) {
                // A denial snackbar already queued is kept; no second one is built.
                return;
            }
            if (mParent == null) {
                Log.e(getClass().getName(),"SnackbarCallbackManager.onRequestPermissionsResult() CANNOT DISPLAY SNACKBAR BECAUSE PARENT ACTIVITY IS NULL: from activity " + mActivity.getApplicationContext().getPackageName() );
                return;
            }
            mSnackbarPermission = Snackbar.make(mParent, serviceLocationMessageResId, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Build intent that displays the App settings screen.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The package URI points the settings screen at this app's details
                            // page. The two flags keep that screen out of the back stack and out
                            // of recents.
                            intent.setData(Uri.parse("package:" + mActivity.getApplicationContext().getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            mActivity.startActivity(intent);
                        }
                    })
                    .setActionTextColor(Color.WHITE)
                    .setCallback(this);

            addOnClickForMoreInfoListener(mSnackbarPermission);
            mSnackbarPermission.getView().setBackgroundColor(mBackgroundColor);
            mSnackbarList.add(mSnackbarPermission);
            // Shown at once only when it is the only entry. Example: with a Bluetooth snackbar
            // queued, the size is 2, so this one waits its turn.
            if ( mSnackbarList.size() == 1 ) {
                mSnackbarList.get(0).show();
            }
        } else {
            if ( mSnackbarPermission != null && mSnackbarPermission.isShownOrQueued() ) {
                mSnackbarPermission.dismiss();
            }
            // mSnackbarPermission may be null here; ArrayList.remove(null) then just returns
            // false.
            mSnackbarList.remove(mSnackbarPermission);

            // Inspect the location service state
            boolean isLocationServiceEnabled = InternetUtils.isLocationEnabled(mActivity.getApplicationContext());
            if (!isLocationServiceEnabled) {
                // Display service activation prompt
                requestLocationActivation();
            }
        }
    }

    /**
     * When location turns on, this removes the location snackbar, shows the next entry and
     * notifies the listener. When it turns off, it recreates or re-queues the location snackbar,
     * shows it directly and sets the hide flag false. Because createLocationSnackbar appends, the
     * snackbar shown here may not be entry 0.
     */
    private final BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                if ( InternetUtils.isLocationEnabled(mActivity.getApplicationContext()) ) {
                    if ( mSnackbarLocation != null) {
                        mSnackbarLocation.dismiss();
                        mSnackbarList.remove(mSnackbarLocation);
                    }
                    displayPendingSnackbar();
                    if (locationServiceListener != null) {
                        locationServiceListener.onLocationServiceStateUpdated(true);
                    }
                } else {
                    if ( mSnackbarLocation != null && mSnackbarList.contains(mSnackbarLocation) ) {
                        // Both conditions are needed. A snackbar that is queued but not visible,
                        // for example after hide(), falls through and is shown again.
                        if ( mSnackbarLocation.isShown() ) {
                            return;
                        }
                    }
                    Log.e(getClass().getName(),"mGpsSwitchStateReceiver.onReceive() location disabled ");

                    if (mSnackbarLocation == null) {
                        createLocationSnackbar(serviceLocationMessageResId);
                    } else if (!mSnackbarList.contains(mSnackbarLocation)) {
                        mSnackbarList.add(mSnackbarLocation);
                    }

                    mSnackbarLocation.show();
                    hide = false;
                    if (locationServiceListener != null) {
                        locationServiceListener.onLocationServiceStateUpdated(false);
                    }
                }
            }
        }
    };
    /**
     * Ordered queue of pending snackbars; show() and displayPendingSnackbar() display entry 0.
     * Bluetooth and internet prompts are inserted at the front, all others are appended. Declaring
     * it after mGpsSwitchStateReceiver is harmless, because the receiver reads it only when a
     * broadcast arrives.
     */
    ArrayList<Snackbar> mSnackbarList = new ArrayList<Snackbar>();

    /**
     * Displays the first pending snackbar, if any.
     */
    public void show() {
        // Unlike displayPendingSnackbar, an empty queue leaves the hide flag unchanged here.
        if (! mSnackbarList.isEmpty()) {
            hide = false;
            mSnackbarList.get(0).show();
        }
    }

    /**
     * Temporarily (until next show()) hide every pending snackbars.
     */
    public void hide() {
        // dismiss() reports a manual dismissal, so onDismissed keeps every entry queued and show()
        // can bring back the head.
        hide = true;
        for(Snackbar snackbar : mSnackbarList) {
            snackbar.dismiss();
        }
        if (mPermissionLocationDialog != null && mPermissionLocationDialog.isShowing()) {
            mPermissionLocationDialog.dismiss();
        }
    }

    /**
     * Reflects the hide flag, not whether a snackbar view is really attached.
     */
    public boolean isShown() {
        return !hide;
    }

    /**
     * The GPS receiver is not released here. It is reference-counted and only
     * unregisterLocationReceiver() and release() release it.
     */
    public void reset() {
        // After this, the three references set to null no longer match anything queued, so the
        // next checks build fresh snackbars. The permission, rate-app and discovery references are
        // kept.
        hide();
        mSnackbarList.clear();

        if (bluetoothStateObserver != null) {
            mActivity.getApplicationContext().unregisterReceiver(bluetoothStateObserver);
            bluetoothStateObserver = null;
        }

        if (wifiScanReceiver != null) {
            mActivity.getApplicationContext().unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
        }

        mSnackbarInternet = null;
        mSnackbarBluetooth = null;
        mSnackbarLocation = null;
    }

    /**
     * Releases the GPS receiver reference held for the Bluetooth checks. Called when the screen is
     * destroyed.
     */
    public void release() {
        // Gives back only the reference recorded by initInternalPermissionAndServiceLocation;
        // references taken by other callers stay counted.
        if (mInternalLocationRegistered) {
            unregisterLocationReceiver();
            mInternalLocationRegistered = false;
        }
    }

    /**
     * Acts only on full on and off states; turning on, turning off and missing extras match
     * neither branch.
     */
    class BluetoothStateObserver extends BroadcastReceiver {
        BluetoothAdapter bluetoothAdapter;

        BluetoothStateObserver(BluetoothAdapter adapter) {
            this.bluetoothAdapter = adapter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is returned when the extra is absent, and it matches neither branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // An on broadcast is acted on only if the adapter still reports on when it is
                // handled.
                if ((state == BluetoothAdapter.STATE_ON) && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {

                    bluetoothAdapter.enable();
                    DeviceScanner.getInstance().restartBLEScan();
                    if (mSnackbarBluetooth != null) {
                        mSnackbarBluetooth.dismiss();
                        mSnackbarList.remove(mSnackbarBluetooth);
                    }

                    // Inspect permission and location service status
                    initInternalPermissionAndServiceLocation();

                    displayPendingSnackbar();

                    // Mesh is activated after the snackbar queue is updated, on every on broadcast
                    // that passes the check above.
                    MeshUtils.activateMesh(mActivity.getApplicationContext());
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    mSnackbarList.remove(mSnackbarLocation); // Hide the location snackbar if there is only bt issue
                    if (doAlertIfNoBle) {
                        // A new snackbar is built and pushed to the front on each off broadcast,
                        // then shown at once.
                        mSnackbarBluetooth = getSnackbarBluetooth(bluetoothAdapter);
                        mSnackbarBluetooth.getView().setBackgroundColor(mBackgroundColor);
                        mSnackbarList.add(0, mSnackbarBluetooth);
                        mSnackbarBluetooth.show();
                    }

                    // BLE links and mesh are reset whether or not an alert is shown.
                    DeviceManager.getInstance().resetAllLinkedByBLE();
                    DeviceManager.getInstance().setMeshEnabled(false);
                }
            }
        }
    };

    /**
     * Finds the snackbar's message view by the Material library id. Tapping the message text, not
     * the action, opens the permission info dialog.
     */
    private void addOnClickForMoreInfoListener(Snackbar snackbar) {
        TextView textView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPermissionLocationInfoDialog();
            }
        });
    }

    /**
     * Appends the snackbar without showing it, and expects mParent to be set. Its action reruns
     * the permission-then-service flow in showLocationPermissionDialog.
     */
    private void createLocationSnackbar(int serviceLocationMessageResId) {
        mSnackbarLocation = Snackbar.make(mParent, serviceLocationMessageResId, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.enable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLocationPermissionDialog();
                    }
                })
                .setActionTextColor(Color.WHITE)
                .setCallback(this);

        addOnClickForMoreInfoListener(mSnackbarLocation);
        mSnackbarLocation.getView().setBackgroundColor(mBackgroundColor);
        mSnackbarList.add(mSnackbarLocation);
    }

    /**
     * A cancellable variant with a cancel button. It also replaces mPermissionLocationDialog, so
     * the popup-skip checks see this dialog too.
     */
    private void displayPermissionLocationInfoDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.permission_title)
                .setMessage(R.string.permission_location_advanced)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Request the permission here
                        mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                    }
                });
        mPermissionLocationDialog = builder.create();
        mPermissionLocationDialog.show();
    }

    /**
     * Connects a client and asks Play services whether high-accuracy location with BLE is
     * satisfied. If a resolution is needed, a system dialog opens under request code 101, and the
     * activity must pass its result code to onActivityResult. The client is disconnected as soon
     * as a result arrives; success, no-resolution and send failures change nothing here.
     */
    private void requestLocationActivation() {
        // Activate location service
        final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .build();
        mGoogleApiClient.connect();

        // Displays the location service activation popup
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setNeedBle(true)
                .setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                mGoogleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(mActivity, 101);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    /**
     * Affects later initBluetoothAdapter calls and off broadcasts; a Bluetooth snackbar already
     * queued stays queued.
     */
    public void setDoAlertIfNoBle(boolean doAlertIfNoBle) {
        this.doAlertIfNoBle = doAlertIfNoBle;
    }

    /**
     * Returns null without a parent. Tapping YES starts ESP discovery through the given finder. As
     * with the rate snackbar, this manager is not the callback, so a swipe leaves this entry in
     * the queue.
     */
    private Snackbar getSnackbarWifiDiscovery(final WifiESPDeviceFinder wifiESPDeviceFinder) {
        Snackbar snackbar;
        if (mParent == null) {
            Log.e(getClass().getName(),"SnackbarCallbackManager.getSnackbarWifiDiscovery() CANNOT DISPLAY SNACKBAR BECAUSE PARENT ACTIVITY IS NULL");
            return null;
        }

        snackbar = Snackbar.make(mParent, R.string.snackbar_wifi_discovery_ready, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            wifiESPDeviceFinder.startWifiESPDiscoveryProcess();
                    }
                })
                .setActionTextColor(ContextCompat.getColor(mActivity, R.color.flavor_main_color));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbarRateApp));

        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }
        });

        return snackbar;
    }

    /**
     * Exposes the activity passed to the constructor.
     */
    public AwoxActivity getActivity() {
        return mActivity;
    }

}
