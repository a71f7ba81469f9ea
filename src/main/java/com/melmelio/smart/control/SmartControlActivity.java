/*
 * Main screen built around a navigation drawer that swaps the content fragment between devices,
 * groups, sensors and either controllers or cameras, with the account in the header and update,
 * settings, help, news and version entries in the footer. onCreate builds the drawer, picks the
 * starting fragment from saved state or the launching intent, fills the account header
 * asynchronously and, when the Fenrofen keys are present, logs in to Fenrofen. An update check is
 * a delayed Runnable posted on the drawer list; it scans the local devices table and either opens
 * UpdatePopUpActivity or initializes beacons. onActivityResult continues that flow, and receivers
 * registered in onResume keep the header current.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.melmelio.apprate.AppRate;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.fenrofen.common.RequestListener;
import com.melmelio.core.fenrofen.utils.CommonUtils;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.smart.control.camera.ui.CamerasFragment;
import com.melmelio.smart.control.cloud.AccountActivity;
import com.melmelio.smart.control.cloud.WearableJobIntentService;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.util.GravatarUtils;
import com.melmelio.smart.control.widget.MyDrawerLayout;
import com.melmelio.smart.control.widget.NavigationDrawer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.tenmiles.helpstack.HSHelpStack;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as the drawer row click listener, the click listener for the header cover and footer
 * entries, and the NewsHandler callback.
 */
public class SmartControlActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, View.OnClickListener, NewsHandlerListener {

    static public String TAG = SmartControlActivity.class.getSimpleName();
    static public String DRAWER_SELECTION = "Drawer_selection";
    static public int LAYOUT_ID = R.layout.activity_smart_control;
    private static final String[] SCANNERS = {"BLE_SCANNER"};
    /**
     * Set in onSaveInstanceState and cleared in onResume; isSaveInstanceCalled reports it together
     * with isFinishing.
     */
    private boolean mSaveInstanceCalled = false;

    private MyDrawerLayout mDrawerLayout;
    private NavigationDrawer mNavigationDrawer;
    private ListView mDrawerList;
    private DrawerAdapter mDrawerAdapter;
    private View footerView;

    /**
     * Number of devices with an available update, recomputed by refreshUpgradeNumber and shown in
     * the footer badge.
     */
    private int mNoOfupgradeAvailable = 0;

    private TextView mDisplayName;
    private TextView mAccountName;
    private NetworkImageView mProfilePhoto;

    /**
     * True for 2 seconds after a first back press; a second press within that window leaves the
     * activity.
     */
    private boolean mOnBackPressed;

    /**
     * Absolute ListView position of the selected row, header included, so with one header the
     * devices row is 1; -1 means no selection yet. Saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private int mDrawerSelection = -1;
    /**
     * True when the drawer is locked open; every closeDrawer call and the back-press close are
     * then skipped.
     */
    private boolean mIsDrawerLocked = false;
    /**
     * Keeps a second UpdatePopUpActivity from being launched; cleared when the REQUEST_CODE_UPDATE
     * result arrives.
     */
    private boolean mUpdatePopDisplayed = false;
    /**
     * Set by checkUpdate; when true the timeout opens the update screen even if no device is
     * updatable.
     */
    private boolean mForceCheckUpdate = false;

    /**
     * Footer news views, looked up again from footerView on every resume.
     */
    TextView drawer_news, drawer_news_count_badge;
    NewsHandler newsHandler;

    private ImageView cloudIconStatus;

    /**
     * Set only when the activity starts with the start_install extra; onResume then starts the
     * camera install.
     */
    CamerasFragment camerasFragment;

    /**
     * Registered at most once, on the application context, in onResume and unregistered in
     * onDestroy.
     */
    private NetworkChangeReceiver mNetworkChangeReceiver = null;

    /**
     * True only when both manifest metadata values are non-empty; a missing or empty one keeps the
     * Fenrofen SDK off.
     */
    private boolean isInitAppkey() {
        String appKey = CommonUtils.getMataData("FENROFEN_APPKEY", this);
        String appSecrete = CommonUtils.getMataData("FENROFEN_SECRET", this);


        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecrete)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Posted on mDrawerList by checkUpdate and removed in onPause. Decides from the stored pop-up
     * date, the updatable devices and the forced flag whether to open the update pop-up or to
     * initialize beacons.
     */
    private Runnable mDisplayUpdateActivityTimeout = new Runnable() {
        @Override
        public void run() {
            // These preferences are cleared on an account reset in onActivityResult, which makes
            // the pop-up due at once again.
            SharedPreferences preferences = getSharedPreferences("UPDATE_POP_UP", MODE_PRIVATE);

            // With no stored date the pop-up counts as due straight away.
            boolean forceUpdateDetectionTime = true;
            if (preferences.contains("UPDATE_POP_UP_DATE")) {
                long previousUpdatePopupShown = preferences.getLong("UPDATE_POP_UP_DATE", 0L);

                Calendar previousUpdatePopUpCalendar = GregorianCalendar.getInstance();
                previousUpdatePopUpCalendar.setTimeInMillis(previousUpdatePopupShown);

                // Due again three days after the stored date: a pop-up shown on the 10th at 12:00
                // is due from the 13th at 12:00 on.
                previousUpdatePopUpCalendar.add(Calendar.DAY_OF_MONTH, 3);

                forceUpdateDetectionTime = GregorianCalendar.getInstance().getTimeInMillis() >=
                        previousUpdatePopUpCalendar.getTimeInMillis();
            }

            // Retrieve list of update available devices
            HashMap<Device, String> devices = getUpdatableDevices();
            // Set when any mesh device runs firmware below 1.3; such a device makes the pop-up due
            // regardless of the three-day wait.
            boolean forceUpdateDetected = false;
            for (Device device : devices.keySet()) {
                if (DeviceUtils.isMeshDevice(device)) {
                    String version = null;

                    SelectionBuilder b = new SelectionBuilder();
                    // The raw uuid is used as the LIKE pattern; only the first matching row's
                    // version is read and the cursor is closed right after.
                    b.where("uuid LIKE ?", device.uuid);

                    Cursor c = mHelper.query("devices", new String[]{"version"}, b.getSelection(), b.getSelectionArgs(), null);
                    if (c.moveToFirst())
                        version = c.getString(c.getColumnIndex("version"));
                    c.close();

                    if (version != null) {
                        // Splits on literal dots: "1.2.5" gives ["1","2","5"], while "1." gives
                        // just ["1"] because trailing empty parts are dropped.
                        String[] versionStr = version.split("\\.");
                        // Fewer than two parts or an empty major part, such as "7" or ".3", cannot
                        // be compared; the case is reported to Crashlytics and the device does not
                        // force an update.
                        if (versionStr.length < 2 || versionStr[0].equals("")) {
                            if (versionStr.length > 0) {
                                String strTouched = " versionStr[0] = " + versionStr[0];
                            }
                            if (versionStr.length > 1) {
                                String strTouched = versionStr[1];
                            }
                            FirebaseCrashlytics.getInstance().recordException(new NumberFormatException("AWOX_CAUGHT_EXCEPTION_FIRMWARE_VERSION_UNIDENTIFIED"));
                        } else {
                            // An empty minor part, as in "1..4", counts as 0.
                            if (versionStr[1].equals("")) {
                                versionStr[1] = "0";
                            }
                            // Compares major then minor: "0.9" and "1.2" force the update, "1.3"
                            // and "2.0" do not. A non-numeric part makes parseInt throw
                            // NumberFormatException out of run().
                            if (Integer.parseInt(versionStr[0]) < 1 ||
                                    (Integer.parseInt(versionStr[0]) == 1 && Integer.parseInt(versionStr[1]) < 3)) {
                                forceUpdateDetected = true;
                                // One outdated mesh device is enough, so the scan stops here.
                                break;
                            }
                        }
                    }
                }
            }
            forceUpdateDetectionTime = forceUpdateDetectionTime || forceUpdateDetected;

            // Without a forced check, beacons start when the pop-up is not due or no device is
            // updatable, and the pop-up opens only when both hold; a forced check always takes the
            // pop-up branch, even with an empty map.
            if ((!forceUpdateDetectionTime || devices.isEmpty()) && !mForceCheckUpdate) {
                ((SmartControlApplication) getApplicationContext()).initializeBeacons();
            } else if (!devices.isEmpty() || mForceCheckUpdate) {
                // Beacons are not initialized on this path; onActivityResult does it when the
                // pop-up returns.
                if (!mUpdatePopDisplayed) {
                    mUpdatePopDisplayed = true;
                    Intent intent = new Intent(SmartControlActivity.this, UpdatePopUpActivity.class);
                    // Sent as a Serializable extra, which HashMap implements; the forced flag
                    // tells the pop-up how the check was started.
                    intent.putExtra("DEVICES", devices);
                    intent.putExtra("FORCE_UPDATE_VERIFICATION", mForceCheckUpdate);
                    startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
                }
            }
        }
    };

    /**
     * True from onSaveInstanceState until the next onResume, and while the activity is finishing.
     */
    public boolean isSaveInstanceCalled() {
        return mSaveInstanceCalled || isFinishing();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSaveInstanceCalled = true;

        // The saved position overrides the launching intent's fragment choice when onCreate
        // restores it.
        outState.putInt(DRAWER_SELECTION, mDrawerSelection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mDrawerSelection = savedInstanceState.getInt(DRAWER_SELECTION);
        }
        entryPointNeeded = true;

        mDrawerLayout = (MyDrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawer = (NavigationDrawer) findViewById(R.id.navigation_drawer);

        mDrawerList = (ListView) findViewById(R.id.drawer_list);

        mDrawerAdapter = new DrawerAdapter(this);

        // A non-zero drawer_content_padding locks the drawer open: swiping is off, the scrim is
        // transparent and later close calls are skipped through mIsDrawerLocked.
        final int contentPadding = (int) getResources().getDimension(R.dimen.drawer_content_padding);
        final boolean forceDisable = contentPadding != 0;

        if (forceDisable) {
            mDrawerLayout.openDrawer(Gravity.START);
            mDrawerLayout.enableSwipe(false);
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
            mIsDrawerLocked = true;
        } else {
            mDrawerLayout.enableSwipe(true);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            // Only the swipeable drawer gets the toolbar toggle, which also refreshes the cloud
            // status icon whenever the drawer opens.
            mDrawerLayout.addDrawerListener(new DrawerToggle());
        }

        // Adapter order fixes the indices: devices 0, groups 1, sensors 2, and index 3 holds
        // controllers or cameras depending on INCLUDE_CAMERA.
        mDrawerAdapter.add(new DrawerItem(R.string.drawer_devices, R.drawable.ic_drawer_devices, DevicesFragment.class.getName()));
        mDrawerAdapter.add(new DrawerItem(R.string.drawer_groups, R.drawable.ic_drawer_groups, GroupsFragment.class.getName()));
        mDrawerAdapter.add(new DrawerItem(R.string.drawer_sensors, R.drawable.ic_sensor, SensorsFragment.class.getName()));
        if (!BuildConfig.INCLUDE_CAMERA) {
            mDrawerAdapter.add(new DrawerItem(R.string.drawer_controllers, R.drawable.ic_drawer_switches, ControllersFragment.class.getName()));
        }
        if (BuildConfig.INCLUDE_CAMERA) {
            mDrawerAdapter.add(new DrawerItem(R.string.cam_selection_title, R.drawable.ic_cameras, CamerasFragment.class.getName()));
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // Inflated with the list as parent for layout params but not attached; it is added later
        // as a non-selectable header.
        View headerView = layoutInflater.inflate(R.layout.drawer_list_header, mDrawerList, false);
        mProfilePhoto = (NetworkImageView) headerView.findViewById(R.id.profile_photo);
        mDisplayName = (TextView) headerView.findViewById(R.id.account_name);
        mAccountName = (TextView) headerView.findViewById(R.id.account_email);
        cloudIconStatus =
                ((ImageView) headerView.findViewById(R.id.cloud_status));


        // In demo mode the email line is hidden and the cover gets no click listener, so the
        // account screen cannot be opened from the header.
        if (BuildConfig.DEMO_MODE) {
            mAccountName.setVisibility(View.GONE);
        } else {
            View cover = headerView.findViewById(R.id.cover);
            cover.setOnClickListener(this);
        }


        footerView = layoutInflater.inflate(R.layout.drawer_list_footer, mDrawerList, false);

        // Runs on a later pass of the main thread's message loop: fills the footer update badge
        // and closes an unlocked drawer.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refreshUpgradeNumber();
                if (!forceDisable)
                    mDrawerLayout.closeDrawer(Gravity.START);
            }
        });
        footerView.findViewById(R.id.drawer_update).setOnClickListener(this);
        footerView.findViewById(R.id.drawer_settings).setOnClickListener(this);
        footerView.findViewById(R.id.drawer_help).setOnClickListener(this);

        newsHandler = ((SmartControlApplication) getApplicationContext()).getNewsHandler();

        TextView versionNumber = (TextView) footerView.findViewById(R.id.drawer_version);
        versionNumber.setText(getString(R.string.version_short, "6.7.0"));
        // A long press opens a dialog with the long version text instead of the short one shown in
        // the footer.
        versionNumber.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(SmartControlActivity.this)
                        .setTitle(R.string.version)
                        .setMessage(getString(R.string.version_long, "6.7.0", "88167", "prodmychacon"))
                        .show();
                return true;
            }
        });

        // Header and footer are added before setAdapter and marked non-selectable, so onItemClick
        // positions include the header row.
        mDrawerList.addHeaderView(headerView, null, false);
        mDrawerList.addFooterView(footerView, null, false);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(this);

        setupNavigationDrawer();

        // The first-run overview or the startup update check happens only on a fresh start, never
        // after recreation and never in demo mode.
        if (!BuildConfig.DEMO_MODE && savedInstanceState == null) {
            SharedPreferences preferences = getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, MODE_PRIVATE);
            if (!preferences.getBoolean("overview_shown", false)) {
                // First run: the overview first; its result launches the check update
                preferences.edit().putBoolean("overview_shown", true).apply();
                startActivityForResult(new Intent(this, OverviewActivity.class), Constants.REQUEST_CODE_OVERVIEW);
            } else {
                // Launch a check update on startup
                checkUpdate(false);
            }
        }

        Intent intent = getIntent();
        // Positions are absolute, so the header count is added: with one header, devices is 1,
        // groups 2 and sensors 3.
        int fragmentPosition = mDrawerList.getHeaderViewsCount(); // Select first to display by default

        if (intent.hasExtra("fragment")) {
            String fragmentClass = intent.getStringExtra("fragment");

            // matches treats the class name as a regex whose dots match any character, which still
            // matches the exact name.
            if (fragmentClass.matches(DevicesFragment.class.getName())) {
                fragmentPosition = mDrawerList.getHeaderViewsCount();
            } else if (fragmentClass.matches(GroupsFragment.class.getName())) {
                fragmentPosition = mDrawerList.getHeaderViewsCount() + 1;
            } else if (fragmentClass.matches(SensorsFragment.class.getName())) {
                fragmentPosition = mDrawerList.getHeaderViewsCount() + 2;
            } else if (fragmentClass.matches(ControllersFragment.class.getName())) {
                fragmentPosition = mDrawerList.getHeaderViewsCount() + 3;
            } else if (fragmentClass.matches(CamerasFragment.class.getName())) {
                if (!BuildConfig.INCLUDE_CAMERA) {
                    fragmentPosition = mDrawerList.getHeaderViewsCount() + 4;
                } else {
                    fragmentPosition = mDrawerList.getHeaderViewsCount() + 3;
                }
            }
        }

        // A restored selection wins over the intent extra.
        if (mDrawerSelection != -1) {
            fragmentPosition = mDrawerSelection;
        }

        Fragment selectedFragment = selectItemFragment(fragmentPosition);
        // The cast assumes the selected fragment is a CamerasFragment; any other type throws
        // ClassCastException.
        if (intent.getBooleanExtra("start_install", false)) {
            camerasFragment = (CamerasFragment) selectedFragment;

            camerasFragment.setStartInstall(true);
        }

        // Fills the account header on a later main-loop pass; see the Runnable inside
        // setupAccount().
        setupAccount();

        // Sets the thresholds for the rating prompt; onResume asks shouldShowRateDialog before
        // showing it.
        AppRate appRate = AppRate.with(this)
                .setInstallDays(3)
                .setLaunchTimes(3)
                .setRemindInterval(30)
                .setShowLaterButton(true)
                .setDebug(false);
        appRate.monitor();

        // The Fenrofen SDK is set up only when both FENROFEN_APPKEY and FENROFEN_SECRET are non-empty.
        if (isInitAppkey()) {
            FenrofenUtils.initFenrofenSdk();

            FenrofenUtils.postTokenChange();

            //check for conscordance between the Parse account associated to the app and the associate parse account

            String password = "";
            // Finds the stored password: with a Parse user, the device account whose name equals
            // the user's email; without one, the first account of the type. password stays empty
            // when nothing matches.
            ParseUser parseUser = ParseUser.getCurrentUser();
            AccountManager accountManager = AccountManager.getInstance(this.getApplicationContext());
            android.accounts.Account[] accounts = accountManager.getAccountsByType("com.chacon.mychacon");
            if (parseUser != null) {
                String email = parseUser.getEmail();
                for (android.accounts.Account account : accounts) {
                    if (account.name.equals(email)) {
                        email = account.name;
                        password = accountManager.getAccountManager().getPassword(account);
                        break;
                    }
                }
            } else {
                if (accounts.length > 0) {
                    android.accounts.Account account = accounts[0];
                    String email = account.name;
                    password = accountManager.getAccountManager().getPassword(account);
                }
            }


            // Only with a signed-in user not yet logged in to Fenrofen. A successful login starts the
            // Fenrofen scan; errors are only logged.
            if ((parseUser != null && !FenrofenUtils.isLogin())) {
                // The region and country code are fixed; the Parse session token goes in the
                // mobile number argument and the account password in the captcha argument.
                String countryCodeStr = "33";
                String mobileNumber = parseUser.getSessionToken();
                String captcha = password;
                FenrofenUtils.login2("FR", countryCodeStr, mobileNumber, captcha, new RequestListener() {
                    @Override
                    public void onSuccess(String o) {
                        DeviceScanner.getInstance().startFenrofenScan();
                    }

                    @Override
                    public void onItem(String s, int i) {
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(TAG, "login error code:" + i + "; msg:" + s);
                    }
                });
            }
        }
    }


    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An ACTION extra from AccountActivity resets local state: the device manager, the
        // database and several preference files are cleared before restarting from the splash
        // screen.
        if (requestCode == Constants.REQUEST_CODE_ACCOUNT_ACTIVITY) {
            if (data != null && data.hasExtra("ACTION")) {
                DeviceManager.getInstance().reset();

                DatabaseHelper.getInstance(getApplicationContext()).clear();

                getApplicationContext().getSharedPreferences(Mesh.PREFS_NAME, 0).edit().clear().apply();

                // Only the room_migration key is removed from this file, while the other two files
                // are cleared entirely.
                getApplicationContext().getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", 0).edit().remove("room_migration").apply();

                getApplicationContext().getSharedPreferences("UPDATE_POP_UP", 0).edit().clear().apply();

                startActivity(new Intent(getApplicationContext(), SplashScreenActivity.class));

                // Finishing keeps this activity from staying below the new splash screen.
                finish();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == Constants.REQUEST_CODE_OVERVIEW) {
            // Once the first-run overview closes, whatever its result, the regular delayed update
            // check starts.
            checkUpdate(false);
        } else if (requestCode == Constants.REQUEST_CODE_UPDATE) {
            // Clears the one-pop-up guard, recounts updates for the footer badge and starts the
            // beacons that the timeout skipped when it opened the pop-up.
            mUpdatePopDisplayed = false;
            refreshUpgradeNumber();
            ((SmartControlApplication) getApplicationContext()).initializeBeacons();
        } else if (requestCode == 101) {
            // Re-initializes Bluetooth through the inherited snackbar manager only when one
            // exists.
            if (mSnackbarManager != null) {
                mSnackbarManager.initBluetoothAdapter();
            }
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fragment transactions can run again once the activity is back in the foreground.
        mSaveInstanceCalled = false;

        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered on every resume and unregistered in onPause, so each registration is matched
        // by one unregistration.
        registerReceiver(mReceiver, filter);

        updateUserName();

        // The null check keeps a single network receiver on the application context across
        // resumes, since onPause does not remove it.
        if (mNetworkChangeReceiver == null) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            getApplicationContext().registerReceiver(mNetworkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        TextView updateNumberTextView = (TextView) findViewById(R.id.drawer_update_nb);
        refreshUpgradeNumber();

        drawer_news = (TextView) footerView.findViewById(R.id.drawer_news);
        drawer_news_count_badge = (TextView) footerView.findViewById(R.id.drawer_news_count_badge);
        // With no news yet, this activity becomes the NewsHandler listener so onNewsReceived can
        // show the entry later; onPause removes the listener.
        if (!updateNewsMenu()) {
            newsHandler.setListener(this);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The rate prompt is considered only after at least 3 successful actions are counted in
        // the default preferences.
        int successfulActionCount = settings.getInt("successful_action_count_key", 0);
        if (successfulActionCount >= 3 && AppRate.with(this.getApplicationContext()).shouldShowRateDialog()) {
            mSnackbarManager.checkRateApp(true);
        }


        // A camera install requested through start_install starts only with internet access;
        // without it only an error is logged.
        if (camerasFragment != null && camerasFragment.isStartInstall()) {
            if (!InternetUtils.isInternetAvailable(getApplicationContext())) {
                Log.e(this.getClass().getName(), "Cannot add camera without internet access");
            } else {
                camerasFragment.startInstall();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending update check; onResume does not post it again.
        mDrawerList.removeCallbacks(mDisplayUpdateActivityTimeout);
        newsHandler.setListener(null);
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // already unregistered
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistered on the same application context it was registered on in onResume.
        if (mNetworkChangeReceiver != null) {
            getApplicationContext().unregisterReceiver(mNetworkChangeReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open unlocked drawer. Otherwise leaving needs two presses within 2
        // seconds; while kiosk mode is on a first press is ignored and does not arm the second.
        if (mDrawerLayout.isDrawerOpen(Gravity.START) && !mIsDrawerLocked) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            if (mOnBackPressed) {
                super.onBackPressed();
            } else if (SingletonApplication.INSTANCE.isKioskMode()) {
                //ignore
            } else {
                mOnBackPressed = true;
                Toast.makeText(this, R.string.popup_on_back_pressed, Toast.LENGTH_SHORT).show();

                // Closes the double-press window after 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mOnBackPressed = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        // position counts the header row; selectItemFragment subtracts the header count before
        // reading the adapter.
        selectItemFragment(position);

        if (!mIsDrawerLocked)
            mDrawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onClick(View view) {
        // Dispatches clicks from the header cover and the footer entries; an unknown id only
        // reaches the drawer close below.
        switch (view.getId()) {
            case R.id.cover: {
                startAccountActivity();
                break;
            }
            case R.id.drawer_news: {
                startActivity(new Intent(this, NewsReaderActivity.class));
                break;
            }
            case R.id.drawer_update: {
                checkUpdate(true);
                break;
            }
            case R.id.drawer_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
            case R.id.drawer_help: {
                HSHelpStack.getInstance(getApplicationContext()).showHelp(this);
                break;
            }
        }

        if (!mIsDrawerLocked)
            mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Acts on DATA_CHANGED broadcasts only while the app is in the foreground: queues wearable
     * work and refreshes the header name.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (((SmartControlApplication) getApplicationContext()).isAppInForeground()) {
                WearableJobIntentService.enqueueWork(context);
                updateUserName();
            }
        }
    };

    /**
     * Shows the Parse user only when a device account of the app's type has the same name as the
     * user's email, then fetches the user in the background and redraws the header if email, first
     * name or last name changed. Demo mode, no user or no matching account all show the
     * placeholders.
     */
    private void setupAccount() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ParseUser parseUser = null;
                if (!BuildConfig.DEMO_MODE) {
                    parseUser = ParseUser.getCurrentUser();
                    android.accounts.Account[] accounts = AccountManager.getInstance(SmartControlActivity.this).getAccountsByType("com.chacon.mychacon");
                    if (parseUser != null) {
                        String email = parseUser.getEmail();
                        for (android.accounts.Account account : accounts) {
                            if (account.name.equals(email)) {
                                setupAccount(parseUser);

                                final String oldEmail = parseUser.getEmail();
                                final String oldFirstName = parseUser.getString("firstName");
                                final String oldLastName = parseUser.getString("lastName");
                                // The old values are captured before the fetch so the callback
                                // redraws only on a real change.
                                parseUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                    @Override
                                    public void done(ParseUser object, ParseException e) {
                                        if (object != null) {
                                            if (!TextUtils.equals(oldEmail, object.getEmail()) ||
                                                    !TextUtils.equals(oldFirstName, object.getString("firstName")) ||
                                                    !TextUtils.equals(oldLastName, object.getString("lastName"))) {
                                                setupAccount(object);
                                            }
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
                // In demo mode or user not connected to a cloud account
                setupAccount(null);
            }
        });
    }

    /**
     * A user fills the header with name, email and a Gravatar photo and requests a sync; null
     * shows placeholders and resets the sync columns of the local devices and groups.
     */
    private void setupAccount(ParseUser parseUser) {
        if (parseUser != null) {
            String accountName = parseUser.getEmail();
            String fname = parseUser.getString("firstName");
            String lname = parseUser.getString("lastName");
            String displayName = fname + " " + lname;

            String profilePhotoUrl = GravatarUtils.getProfilePhoto(accountName, getResources().getDimensionPixelSize(R.dimen.profile_photo_size));

            mAccountName.setText(accountName);
            mDisplayName.setText(displayName);
            mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
            mProfilePhoto.setImageUrl(profilePhotoUrl, VolleyManager.getInstance(this).getImageLoader());

            SyncAdapter.requestSync(this, false);
        } else {
            mAccountName.setText(R.string.placeholder_account_name);
            mDisplayName.setText(R.string.placeholder_display_name);
            mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
            mProfilePhoto.setImageUrl(null, null);

            // Reset the sync state of all devices and groups
            DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());

            // The null selection matches every row: updated_at becomes 0 and dirty and deleted
            // become false.
            ContentValues valuesDevice = new ContentValues();
            valuesDevice.put("updated_at", 0);
            valuesDevice.put("dirty", false);
            valuesDevice.put("deleted", false);
            helper.update("devices", valuesDevice, null, null, true);

            ContentValues valuesGroup = new ContentValues();
            valuesGroup.put("updated_at", 0);
            valuesGroup.put("dirty", false);
            valuesGroup.put("deleted", false);
            helper.update("groups", valuesGroup, null, null, true);

            helper.close();
        }
    }

    /**
     * Opens the account screen only when a device account of the app's type exists and a Parse
     * user is signed in; otherwise starts the system add-account flow for that type with the
     * oauth2 token type.
     */
    private void startAccountActivity() {
        AccountManager accountManager = AccountManager.getInstance(this);
        int count = accountManager.getAccountsByType("com.chacon.mychacon").length;

        if (count != 0 && ParseUser.getCurrentUser() != null) {
            startActivityForResult(new Intent(this, AccountActivity.class), Constants.REQUEST_CODE_ACCOUNT_ACTIVITY);
        } else {
            accountManager.getAccountManager().addAccount("com.chacon.mychacon", "oauth2", null, null, this, null, null);
        }
    }

    private void setupNavigationDrawer() {
        View cover = findViewById(R.id.cover);
        // Applies the system window insets passed to the drawer's callback as its padding.
        mNavigationDrawer.setCallback(new NavigationDrawer.Callback() {
            @Override
            public void fitSystemWindows(Rect rect) {
                mNavigationDrawer.setPadding(rect.left, rect.top, rect.right, rect.bottom);
            }
        });
    }

    /**
     * Maps an absolute list position to an adapter index by subtracting the header count. For a
     * found item it replaces the container fragment by class name, sets the title, checks the row
     * and records the position for saving; a null item changes nothing and returns null.
     */
    private Fragment selectItemFragment(int position) {
        Fragment fragment = null;
        DrawerItem item = mDrawerAdapter.getItem(position - mDrawerList.getHeaderViewsCount());

        if (item != null) {
            mDrawerSelection = position;
            fragment = Fragment.instantiate(this, item.fname);

            // commit() throws IllegalStateException once state has been saved, a state
            // isSaveInstanceCalled exposes.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

            setTitle(item.title);

            getToolbar().setTitleTextColor(Color.WHITE);

            mDrawerList.setItemChecked(position, true);
        }

        return fragment;
    }

    /**
     * One drawer row: a string resource for the title, a drawable for the icon and the fragment
     * class name instantiated on selection.
     */
    private class DrawerItem {
        public int title;
        public int icon;
        String fname;

        DrawerItem(int title, int icon, String fname) {
            this.title = title;
            this.icon = icon;
            this.fname = fname;
        }
    }

    /**
     * Toolbar toggle used only for the unlocked drawer. Sliding ends any action mode and collapses
     * an expanded action view, and opening refreshes the cloud status icon.
     */
    private class DrawerToggle extends ToolbarDrawerToggle {

        DrawerToggle() {
            super(mToolbar, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_description);
        }

        @Override
        public void onDrawerSlide(View view, float v) {
            super.onDrawerSlide(view, v);

            if (mActionMode != null) {
                mActionMode.finish();
            }

            if (mToolbar.hasExpandedActionView()) {
                mToolbar.collapseActionView();
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {

            // Hidden when the gateway scanner reports no cloud use; otherwise one of three icons
            // reflects the MQTT and cloud connections.
            if (!DeviceScanner.getInstance().getGatewareScanner().isCloudNeeded()) {
                cloudIconStatus.setVisibility(View.GONE);
            } else {
                cloudIconStatus.setVisibility(View.VISIBLE);
                boolean mqttConnected = DeviceScanner.getInstance().getGatewareScanner().isL4HConnected();
                boolean cloudConnected =
                        DeviceScanner.getInstance().getGatewareScanner().isL4HCloudConnected();
                // Both connected => cloud icon; otherwise an icon for the missing MQTT or cloud connection
                if (mqttConnected && cloudConnected) {
                    cloudIconStatus.setImageResource(R.drawable.ic_cloud);
                } else if (!mqttConnected) {
                    cloudIconStatus.setImageResource(R.drawable.ic_cloud_l4h_mqtt_not_connected);
                } else if (!cloudConnected) {
                    cloudIconStatus.setImageResource(R.drawable.ic_cloud_l4h_cloud_not_connected);
                }
            }
        }
    }

    private class DrawerAdapter extends ArrayAdapter<DrawerItem> {
        private LayoutInflater mLayoutInflater;

        DrawerAdapter(Context context) {
            super(context, R.layout.drawer_list_item);
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * The row layout's root is cast to TextView: the title and a left compound drawable are
         * set on the recycled or newly inflated view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mLayoutInflater.inflate(R.layout.drawer_list_item, parent, false);

            DrawerItem item = getItem(position);
            if (item != null) {
                ((TextView) convertView).setText(item.title);
                ((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
            }

            return convertView;
        }
    }

    /**
     * Replaces any pending check: 1 ms delay when forced from the drawer, 5000 ms at startup or
     * after the overview. While the pop-up is open nothing is posted, but mForceCheckUpdate is
     * still overwritten.
     */
    public void checkUpdate(boolean forceCheck) {
        mForceCheckUpdate = forceCheck;
        mDrawerList.removeCallbacks(mDisplayUpdateActivityTimeout);
        if (!mUpdatePopDisplayed) {
            mDrawerList.postDelayed(mDisplayUpdateActivityTimeout, forceCheck ? 1 : 5000);
        }
    }

    /**
     * Builds a device object per row of the devices table, picking the subclass from the model's
     * descriptor, and keeps those DeviceUtils reports as updatable, mapped to their displayName
     * column.
     */
    private HashMap<Device, String> getUpdatableDevices() {
        HashMap<Device, String> infos = new HashMap<>();

        Cursor c = mHelper.queryForAll("devices", null, null);

        while (c.moveToNext()) {

            String modelName = c.getString(c.getColumnIndex("modelName"));
            DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
            String friendlyName = c.getString(c.getColumnIndex("friendlyName"));

            String uuid = c.getString(c.getColumnIndex("uuid"));
            Device d;
            // Models without a descriptor become plain Device objects.
            if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
                d = new BluefiDevice(uuid, friendlyName, modelName);
            } else if (deviceDescriptor != null && deviceDescriptor.isFenrofenDevice) {
                d = new FenrofenDevice(uuid, friendlyName, modelName);
            } else {
                d = new Device(uuid, friendlyName, modelName);
            }
            d.hardwareVersion = c.getString(c.getColumnIndex("hardwareVersion"));

            // An IOException for one row leaves that device out; the scan continues with the next
            // row.
            try {
                if (DeviceUtils.isUpdateAvailable(d)) {
                    infos.put(d, c.getString(c.getColumnIndex("displayName")));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        c.close();

        return infos;
    }

    /**
     * Refreshes header name and email from the current Parse user; with no user the text stays as
     * it is.
     */
    private void updateUserName() {
        if (ParseUser.getCurrentUser() != null) {
            String displayName = String.format(Locale.getDefault(), "%s %s", ParseUser.getCurrentUser().getString("firstName"), ParseUser.getCurrentUser().getString("lastName"));
            mDisplayName.setText(displayName);
            String accountName = ParseUser.getCurrentUser().getEmail();
            mAccountName.setText(accountName);
        }
    }

    /**
     * Shows the news entry when news exists for the device language, with a badge of "1" when
     * unread. Returns true in that case so onResume does not install the NewsHandler listener.
     */
    private boolean updateNewsMenu() {
        boolean handlerInstalled = false;
        NewsLocalized news = newsHandler.getNews(Locale.getDefault().getLanguage());

        if (news != null) {
            drawer_news.setOnClickListener(this);
            drawer_news.setVisibility(View.VISIBLE);
            if (news.isUnread()) {
                drawer_news_count_badge.setText("1");
                drawer_news_count_badge.setVisibility(View.VISIBLE);
            } else {
                drawer_news_count_badge.setVisibility(View.GONE);
            }
            handlerInstalled = true;
        } else {
            drawer_news.setVisibility(View.GONE);
            drawer_news_count_badge.setVisibility(View.GONE);
        }

        return handlerInstalled;
    }

    @Override
    public void onNewsReceived() {
        updateNewsMenu();
    }

    @Override
    public void refreshUpgradeNumber() {
        super.refreshUpgradeNumber();
        Log.e(TAG, "refreshUpgradeNumber mNoOfupgradeAvailable:" + mNoOfupgradeAvailable);
        mNoOfupgradeAvailable = getUpdatableDevices().size();

        ((TextView) footerView.findViewById(R.id.drawer_update_nb)).setText(String.valueOf(mNoOfupgradeAvailable));
        footerView.findViewById(R.id.drawer_update_nb).setVisibility(mNoOfupgradeAvailable <= 0 ? View.GONE : View.VISIBLE);
    }
}
