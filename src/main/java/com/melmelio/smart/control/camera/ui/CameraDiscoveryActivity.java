/*
 * Drives the setup of a Wi-Fi camera by swapping reused fragments, one step after another, into
 * one container and pushing each step on the back stack. It collects the target network's SSID and
 * password, then opens DioScannerActivity either directly or after a camera access-point exchange.
 * In access-point mode, a connectivity receiver watches for the camera network,
 * startProvisioningAccessPoint sends it the credentials, and the receiver waits for the phone to
 * rejoin the target network, backed by a one-shot retry timer. The wait flags, credentials and
 * timer task are shared between the UI methods, the receiver and the timer thread.
 */
package com.melmelio.smart.control.camera.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.fenrofen.common.RequestListener;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.snackbar.LocationServiceListener;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.WifiDiscoveryAccessPointConnectionFragment;
import com.melmelio.smart.control.WifiDiscoveryBlinkingFragment;
import com.melmelio.smart.control.WifiDiscoveryCredentialsFragment;
import com.melmelio.smart.control.WifiDiscoveryIntroFragment;
import com.melmelio.smart.control.WifiDiscoveryResetFragment;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.installwizard.TestInstalationFragment;

import java.util.Timer;
import java.util.TimerTask;

public class CameraDiscoveryActivity extends ToolbarActivity implements LocationServiceListener {

    /**
     * Public and not final, so the layout passed by setContentView() can be replaced before the
     * activity is created.
     */
    public static int LAYOUT_ID = R.layout.activity_camera_discovery;

    /**
     * Intent extra key read in onCreate; its value sets the screen title and picks the QR tutorial
     * layout.
     */
    public static final String PRODUCT_NAME_PARAM = "product_name_param";
    @BindView(R.id.root_layout)
    public FrameLayout root_layout;
    @BindView(R.id.fragment_container)
    RelativeLayout fragment_container;
    WifiManager wifiManager;

    protected SharedPreferences preferences;

    WifiDiscoveryIntroFragment introFragment;
    WifiDiscoveryBlinkingFragment blinkingFragment;
    WifiDiscoveryAccessPointConnectionFragment accessPointConnectionFragment;
    WifiDiscoveryResetFragment resetFragment;
    CameraQrCodeConfigPrepareFragment mConfigQrCodeFragment;
    CameraQRCodeBitmapFragment mQrCodeBitmapFragment;
    TestInstalationFragment mTutoQrCode;

    WifiDiscoveryCredentialsFragment credentialsFragment;

    /**
     * Refreshed in onResume and updateCurrentWifiInfo from the system's current connection.
     */
    String currentWifiBSSID;

    String currentWifiSSID;
    String currentWifiPassword;
    /**
     * Prefilled in onResume only when the phone is on an ordinary network, and overwritten by
     * setTargetWifiSSID when the user types it. It is compared with the connected SSID to detect a
     * rejoin.
     */
    String targetWifiSSID;
    String targetWifiPassword;
    WifiInfo accessPointWifiInfo;
    String targetAwoxAccessPoint;
    String productName;

    String defaultScreenTitle;

    /**
     * Wait flags gate the receiver and the timer task: the receiver only acts on a camera network
     * or on the target network while the matching flag is set.
     */
    boolean isWifiAccessPointMode = false;
    public boolean isWaitingForConnectionToAwoxAccessPoint = false;
    boolean isWaitingForConnectionToTargetWifi = false;
    boolean isWaitingForTargetWifiInfos = false;

    /**
     * True when the SSID cannot be read from the system, so the typed target SSID stands in for
     * the current one.
     */
    boolean useManualSSIDInput = false;

    /**
     * Delay in milliseconds (15 seconds) before the timer task checks whether the phone reached
     * the target network and retries.
     */
    public static int durationBeforeConnectingToTargetWiFi = 15000;
    PowerManager.WakeLock wakelock = null;
    BroadcastReceiver mLocationReceiver;
    TimerTaskConnectToTargetWiFi timerTaskConnectToTargetWiFi;
    Timer timerConnectToTargetWiFi;

    /**
     * The wake lock is created once and tagged with the class name, and each call acquires it
     * again without a timeout. onDestroy releases it.
     */
    private void acquireWakeLock() {
        // A partial wake lock keeps the CPU running while the screen is off, so network callbacks
        // can still arrive.
        if (wakelock == null) {
            wakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }

        wakelock.acquire();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // May be null or empty when the extra is absent; TextUtils.isEmpty below guards the
        // contains() calls.
        productName = getIntent().getStringExtra(PRODUCT_NAME_PARAM);

        defaultScreenTitle = getString(R.string.add_device);
        setScreenTitle(defaultScreenTitle);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Marks a Wi-Fi device setup as running in the shared DeviceManager singleton.
        DeviceManager.getInstance().setWifiDeviceSetupRunning(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Each step fragment is built once here and reused; the init and display methods below
        // only set its arguments and replace the container with it.
        introFragment = new WifiDiscoveryIntroFragment();
        blinkingFragment = new WifiDiscoveryBlinkingFragment();
        resetFragment = new WifiDiscoveryResetFragment();
        mConfigQrCodeFragment = new CameraQrCodeConfigPrepareFragment();
        mQrCodeBitmapFragment = new CameraQRCodeBitmapFragment();
        accessPointConnectionFragment = new WifiDiscoveryAccessPointConnectionFragment();
        // Names containing either product marker get the doorbell tutorial layout; any other name,
        // including a null or empty one, gets the generic layout.
        if (!TextUtils.isEmpty(productName) && productName.contains("DiOBELL")) {
            mTutoQrCode = new TestInstalationFragment(R.layout.fragment_tuto_doorbell_qrcode);
        } else if (!TextUtils.isEmpty(productName) && productName.contains("DiOVDP")) {
            mTutoQrCode = new TestInstalationFragment(R.layout.fragment_tuto_doorbell_qrcode);
        } else {
            mTutoQrCode = new TestInstalationFragment(R.layout.fragment_tuto_qrcode);
        }
        // Pushes the intro as the first back-stack entry, so pressing back on the intro empties
        // the stack and onBackPressed finishes.
        initIntroFragment();

        // The screen is kept on and the CPU held for the whole setup, since the flow waits on
        // network changes for many seconds.
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.acquireWakeLock();
    }

    public String getSelectedProductName() {
        return productName;
    }

    @Override
    public void onResume() {
        super.onResume();
        // From this API level the snackbar asks for location service and permission, which are
        // needed to read the Wi-Fi SSID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            mSnackbarManager.setParent(root_layout);
            mSnackbarManager.initOptionalPermissionAndServiceLocation(R.string.service_location_needed_for_wifi_name, this);
        }
        mSnackbarManager.show();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        currentWifiSSID = InternetUtils.removeQuote(wifiInfo.getSSID());
        currentWifiBSSID = wifiInfo.getBSSID();
        // A camera access point or an unknown SSID is not a network the camera should join, so the
        // target is only prefilled from any other network.
        if (!InternetUtils.isFenrofenCameraAccessPoint(currentWifiSSID) && !InternetUtils.isUnknownSSID(currentWifiSSID)) {
            targetWifiSSID = currentWifiSSID;
        }

        // Registered here and unregistered in onPause, so connectivity changes are handled only
        // while the activity is in the foreground.
        registerReceiver(modeAPWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // With location on and the permission granted the SSID is readable and the snackbar is
            // hidden. Otherwise manual input is switched on; this path never sets it back to
            // false.
            if (InternetUtils.isLocationEnabled(getApplicationContext()) && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mSnackbarManager.hide();
            } else {
                // Without location the SSID can't be read, so the user enters it manually
                useManualSSIDInput = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sticky-Wi-Fi reset is skipped while waiting for either the camera network or the
        // target network, so a pending connection step is left as it is during a pause.
        if (!isWaitingForConnectionToTargetWifi && !isWaitingForConnectionToAwoxAccessPoint)
            InternetUtils.resetStickyWifiPreference(getApplicationContext());
        // The location receiver is handed over through setLocationReceiver and is unregistered
        // through the snackbar manager, then forgotten so it is not unregistered twice.
        if (mLocationReceiver != null) {
            mSnackbarManager.unregisterLocationReceiver();
            mLocationReceiver = null;
        }
        unregisterReceiver(modeAPWifiReceiver);
    }

    public boolean snackbarIsShown() {
        return mSnackbarManager.isShown();
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    public String getCurrentWifiSSID() {
        return currentWifiSSID;
    }


    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * In manual mode the system SSID is not trusted, so the typed target SSID is used; the BSSID
     * is always read from the system.
     */
    public void updateCurrentWifiInfo() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (useManualSSIDInput) {
            currentWifiSSID = targetWifiSSID;
        } else {
            currentWifiSSID = InternetUtils.removeQuote(wifiInfo.getSSID());
        }
        currentWifiBSSID = wifiInfo.getBSSID();
    }

    /**
     * Only changes the flag and the toolbar title.
     */
    public void setIsWifiAccessPointMode(boolean isAccessPointMode) {
        isWifiAccessPointMode = isAccessPointMode;
        if (isAccessPointMode) {
            getSupportActionBar().setTitle(R.string.cam_importmode_ap_btn);
        } else {
            getSupportActionBar().setTitle(R.string.wifi_discovery);
        }
    }

    public void setScreenTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public String getTargetWifiSSID() {
        return targetWifiSSID;
    }

    /**
     * Ignored unless continueDiscovery chose access-point mode. When accepted, it stores the
     * camera's SSID and notifies the connection fragment.
     */
    public void onConnectionToAwoxAccessPoint(String connectedSSID) {
        if (isWaitingForConnectionToAwoxAccessPoint) {
            InternetUtils.stickToWifiConnexion(this.getApplicationContext());
            targetAwoxAccessPoint = connectedSSID;
            accessPointConnectionFragment.onConnectionToAwoxAccessPoint();
        }
    }

    /**
     * Connection broadcast receiver.
     * Triggered on connectivity status changed, i.e Wifi connexion ON/OFF.
     */
    private BroadcastReceiver modeAPWifiReceiver = new BroadcastReceiver() {
        // Runs on every connectivity change. A camera SSID goes to onConnectionToAwoxAccessPoint,
        // a match with the target SSID ends the target wait, and any other network is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (InternetUtils.isWifiAvailable(context)) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String currentWifiSSID = InternetUtils.removeQuote(wifiInfo.getSSID());
                if (InternetUtils.isFenrofenCameraAccessPoint(currentWifiSSID)) {
                    onConnectionToAwoxAccessPoint(currentWifiSSID);
                } else if (currentWifiSSID.equals(targetWifiSSID)) {
                    // Reaching the target network makes the pending retry useless, so it is
                    // cancelled and marked unscheduled. That also lets a later
                    // connectToTargetWifiWithDelayedAttempt schedule a new one.
                    if (null != timerTaskConnectToTargetWiFi) {
                        timerTaskConnectToTargetWiFi.cancel();
                        timerTaskConnectToTargetWiFi.setScheduled(false);
                    }

                    // The flag is cleared before launching, so repeated connectivity broadcasts
                    // for the same network open the scanner only once.
                    if (isWaitingForConnectionToTargetWifi) {
                        isWaitingForConnectionToTargetWifi = false;
                        FenrofenUtils.getInstance().configureApMode();
                        Intent openScanCode = new Intent(context, DioScannerActivity.class);
                        openScanCode.putExtra("import_ssid", targetWifiSSID);
                        openScanCode.putExtra("import_pwd", targetWifiPassword);
                        openScanCode.putExtra("import_monitor", false);
                        openScanCode.putExtra("install_mode", "ap");
                        // Request code 6 is shared with the direct scanner launch in
                        // continueDiscovery; onActivityResult finishes on either one returning
                        // RESULT_OK.
                        startActivityForResult(openScanCode, 6);
                    }
                }
            }
        }
    };

    /**
     * Call while connected to the camera network with the target credentials set. Clearing the
     * wait flag first stops further camera-network broadcasts from re-entering this step.
     */
    public void startProvisioningAccessPoint() {
        isWaitingForConnectionToAwoxAccessPoint = false;
        accessPointWifiInfo = wifiManager.getConnectionInfo();
        FenrofenUtils.getInstance().setApMode(targetWifiSSID, targetWifiPassword, new RequestListener() {
            @Override
            public void onSuccess(String msg) {
                // Only after the camera accepts the credentials does the phone start moving back
                // to the target network.
                connectToTargetWifiWithDelayedAttempt();
            }

            @Override
            public void onItem(String msg, int category) {

            }

            @Override
            public void onError(int code, String msg) {
                Log.e(CameraDiscoveryActivity.class.getSimpleName(), "Setting AP mode failed:" + msg);
                // The toast is posted through runOnUiThread because it must be shown from the main
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CameraDiscoveryActivity.this, R.string.prov_error_unspecified, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the task and its Timer are cancelled, so no retry runs against a destroyed
        // activity.
        if (null != timerTaskConnectToTargetWiFi) {
            timerTaskConnectToTargetWiFi.cancel();
        }
        if (null != timerConnectToTargetWiFi) {
            timerConnectToTargetWiFi.cancel();
        }
        // Balances the acquire made in onCreate.
        if (wakelock != null) {
            wakelock.release();
        }
    }

    /**
     * Asks the system to join the target network, then arms a single retry. While a retry task is
     * still pending, a second call does nothing, which avoids overlapping attempts.
     */
    private void connectToTargetWifiWithDelayedAttempt() {
        if (null != timerTaskConnectToTargetWiFi && timerTaskConnectToTargetWiFi.isScheduled()) {
            return;
        }

        // Router connection attempt started
        InternetUtils.connectOperatingSystemToWifiAccessPoint(targetWifiSSID, targetWifiPassword, wifiManager);
        isWaitingForTargetWifiInfos = true;
        isWaitingForConnectionToTargetWifi = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A TimerTask can be scheduled only once, so a fresh task is built for every attempt.
            timerTaskConnectToTargetWiFi = new TimerTaskConnectToTargetWiFi();
            timerTaskConnectToTargetWiFi.setScheduled(true);
            // Cancelling the earlier Timer also ends its thread before a new Timer replaces it.
            if (null != timerConnectToTargetWiFi) {
                timerConnectToTargetWiFi.cancel();
            }
            timerConnectToTargetWiFi = new Timer();
            timerConnectToTargetWiFi.schedule(timerTaskConnectToTargetWiFi, durationBeforeConnectingToTargetWiFi);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass pops one back-stack entry first; if that leaves the stack empty, the
        // setup is cancelled and the activity finishes.
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Pops every entry one at a time and immediately, for example three pops for three entries,
     * leaving the container empty.
     */
    public void clearStack() {
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (stackCount > 0) {
            for (int i = 0; i < stackCount; i++) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    public boolean isUseManualSSIDInput() {
        return useManualSSIDInput;
    }

    public void setTargetWifiSSID(String targetWifiSSID) {
        this.targetWifiSSID = targetWifiSSID;
    }

    @Override
    public void onLocationServiceStateUpdated(boolean isEnabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            useManualSSIDInput = !isEnabled;
            if (credentialsFragment != null && credentialsFragment.getContext() != null && credentialsFragment.isAdded())
                credentialsFragment.onResume();
            if (mConfigQrCodeFragment != null && mConfigQrCodeFragment.getContext() != null && mConfigQrCodeFragment.isAdded())
                mConfigQrCodeFragment.setPadding();
        }
    }

    @Override
    public void setLocationReceiver(BroadcastReceiver receiver) {
        this.mLocationReceiver = receiver;
    }

    /**
     * Created on first use and reused. Arguments are set and the fragment is pushed only when it
     * is not already added, so a second call while it is on screen changes nothing.
     */
    public void displayCredentialsFragment(int installation_flag) {
        if (credentialsFragment == null) {
            credentialsFragment = new WifiDiscoveryCredentialsFragment();
        }
        if (!credentialsFragment.isAdded()) {
            Bundle args = new Bundle();
            args.putBoolean("camera_flag", true);
            args.putInt("installation_flag", installation_flag);
            credentialsFragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragment_container, credentialsFragment).addToBackStack(null);
            // commitAllowingStateLoss lets the step change proceed after the state is saved
            // instead of throwing; the change can then be lost on restore.
            ft.commitAllowingStateLoss();
        }
    }

    public void setTargetAwoxAccessPoint(String ssid) {
        this.targetAwoxAccessPoint = ssid;
    }


    public void initIntroFragment() {
        setScreenTitle(productName);
        Bundle args = new Bundle();
        args.putBoolean("camera_flag", true);
        introFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, introFragment).addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    public void initResetStateFragment() {
        setScreenTitle(productName);
        Bundle args = new Bundle();
        args.putBoolean("camera_flag", true);
        resetFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, resetFragment).addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Pops all but the bottom two entries, for example from five entries down to two. With one or
     * two entries the loop does not run.
     */
    public void revertToResetStateFragment() {
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (stackCount > 0) {
            for (int i = 0; i < stackCount - 2; i++) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }


    public void displayBlinkingStateFragment(int installation_flag) {

        Bundle args = new Bundle();
        args.putBoolean("camera_flag", true);
        args.putInt("installation_flag", installation_flag);
        blinkingFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, blinkingFragment).addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    public void initCameraConfigModeFragmentQrCode() {
        Bundle args = new Bundle();
        args.putBoolean("camera_flag", true);
        mConfigQrCodeFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, mConfigQrCodeFragment).addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    public void initCameraTutoQrCodeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, mTutoQrCode).addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Hands the target SSID and password to the QR fragment. Both are null until onResume or the
     * user sets the SSID and continueDiscovery sets the password.
     */
    public void initCameraQrCodeBitmapFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("ssid", targetWifiSSID);
        bundle.putString("pwd", targetWifiPassword);
        mQrCodeBitmapFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, mQrCodeBitmapFragment).addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    public void initAccessPointConnectionFragment() {

        Bundle args = new Bundle();
        args.putBoolean("camera_flag", true);
        accessPointConnectionFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, accessPointConnectionFragment).addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * The password is stored for both current and target. Mode 0 shows the QR tutorial, mode 1
     * opens the scanner in "ez" mode, and any other value starts access-point mode and begins
     * waiting for the camera network.
     */
    public void continueDiscovery(String password, int mode) {
        currentWifiPassword = password;
        targetWifiPassword = password;

        if (mode == 0) {
            initCameraTutoQrCodeFragment();
        } else if (mode == 1) {
            // Refreshes the current network data before the scanner is launched.
            updateCurrentWifiInfo();
            Intent openScanCode = new Intent(this, DioScannerActivity.class);
            openScanCode.putExtra("import_ssid", targetWifiSSID);
            openScanCode.putExtra("import_pwd", targetWifiPassword);
            openScanCode.putExtra("install_mode", "ez");
            startActivityForResult(openScanCode, 6);
        } else {
            initAccessPointConnectionFragment();
            isWaitingForConnectionToAwoxAccessPoint = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner returns RESULT_OK when the device was added; that result is passed up and
        // this activity closes. Any other result leaves the current step on screen.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Runs once on the Timer's background thread after the delay, and also clears isScheduled so a
     * new attempt can be armed.
     */
    private class TimerTaskConnectToTargetWiFi extends TimerTask {
        private boolean isScheduled = false;

        @Override
        public void run() {
            isScheduled = false;
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = InternetUtils.removeQuote(wifiInfo.getSSID());
            // If the phone is already on the target network nothing happens. Otherwise the current
            // network, for example the camera network still held, is disconnected, disabled and
            // removed so the system does not rejoin it, and the target connection is requested
            // again.
            if (!ssid.equals(targetWifiSSID)) {

                wifiManager.disconnect();
                wifiManager.disableNetwork(wifiInfo.getNetworkId());
                wifiManager.removeNetwork(wifiInfo.getNetworkId());
                wifiManager.saveConfiguration();

                InternetUtils.connectOperatingSystemToWifiAccessPoint(targetWifiSSID, targetWifiPassword, wifiManager);
                isWaitingForTargetWifiInfos = true;
                isWaitingForConnectionToTargetWifi = true;
            }
        }

        public boolean isScheduled() {
            return isScheduled;
        }

        public void setScheduled(boolean scheduled) {
            isScheduled = scheduled;
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }


    /**
     * Maps each help topic to the page address that showHelp loads.
     */
    public enum HelpPage {
        DOORBELL_DISCOVERY_MODE("https://player.vimeo.com/video/499679489?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0"),
        DOORBELL_ACCESS_POINT_MODE("https://player.vimeo.com/video/499679541?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0"),
        DOORBELL_QRCODE_MODE("https://player.vimeo.com/video/499679427?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0"),
        DOORBELL_RESET_STATE("https://player.vimeo.com/video/499679302?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0"),
        DOORBELL_UPDATE_STATE("https://player.vimeo.com/video/499679596?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0"),
        DIOVDP_DISCOVERY_MODE("https://player.vimeo.com/video/507564714?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0"),
        DIOVDP_ACCESS_POINT_MODE("https://player.vimeo.com/video/507564549?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0"),
        DIOVDP_RESET_STATE("https://player.vimeo.com/video/507564090?autoplay=0&loop=0&color=c9ff23&title=0&byline=0&portrait=0");

        String url;

        HelpPage(String urlValue) {
            this.url = urlValue;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Opens a full-screen dialog whose WebView loads the topic page; the progress bar stays
     * visible until the first page finishes loading.
     */
    public static void showHelp(Context context, HelpPage page) {
        final Dialog dialog = new Dialog(context, R.style.AppTheme);
        dialog.setContentView(R.layout.dialog_help_wifi_discovery);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
        WebView webviewHelp = (WebView) dialog.findViewById(R.id.webview_help);
        webviewHelp.setBackgroundColor(Color.BLACK);
        webviewHelp.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps link navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        // JavaScript is switched on before loadUrl so it applies to the first page load.
        webviewHelp.getSettings().setJavaScriptEnabled(true);
        webviewHelp.loadUrl(page.getUrl());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
