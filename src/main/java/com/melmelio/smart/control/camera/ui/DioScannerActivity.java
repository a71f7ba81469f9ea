/*
 * Runs a camera search through FenrofenUtils while the phone stays on the Wi-Fi network named by
 * the caller, and opens DeviceWizardActivity for each newly reported camera with a valid license.
 * onCreate reads the intent extras into fields and gives the SSID and password to FenrofenUtils.
 * onResume checks the connected SSID, registers with the DeviceScanner instance and starts the
 * search when the list is empty, and onPause stops the search and unregisters. Found devices
 * arrive in onScan, and the adapter is the record of those already handed on. A partial wake lock
 * and the keep-screen-on flag are held while the screen is visible, and onDestroy re-enables
 * normal scanning and clears FenrofenUtils.
 */
package com.melmelio.smart.control.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.util.NetUtil;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

/**
 * Screen that searches for Fenrofen cameras on the Wi-Fi named by EXTRAS_SSID. A found device with a
 * valid license opens DeviceWizardActivity, and a RESULT_OK from the wizard is passed back to the
 * caller.
 */
public class DioScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener,
        AdapterView.OnItemClickListener, DeviceController.DeviceListener,
        AdapterView.OnItemLongClickListener, FenrofenUtils.FenrofenSearchTimeoutListener {

    /**
     * Keys for the intent extras read in onCreate. When an extra is absent, monitor defaults to
     * true, search mode and left time to -1, and util mode to 35.
     */
    public static final String EXTRAS_SSID = "import_ssid";
    public static final String EXTRAS_PWD = "import_pwd";
    public static final String EXTRAS_MONITOR = "import_monitor";
    public static final String EXTRAS_LEFT_TIME = "import_left_time";
    public static final String EXTRAS_SEARCH_MODE = "import_search_mode";
    public static final String EXTRAS_UTIL_MODE = "import_util_mode";
    public static final String EXTRAS_TOKEN = "import_token";
    /**
     * Passed on unchanged to DeviceWizardActivity under the key "install_mode".
     */
    public static final String EXTRAS_INSTALL_MODE = "install_mode";

    public static final int LAYOUT_ID = R.layout.activity_dio_scanner;

    /**
     * Only this request code is handled in onActivityResult, and results with any other code are
     * ignored.
     */
    private static final int REQUEST_CODE_DEVICE_WIZARD = 1;
    /**
     * Given to DeviceScanner through onRegisterScanner.
     */
    private static final String SCANNERS[] = new String[]{
            "FENROFEN_SCANNER",
    };
    private static final String TAG = DioScannerActivity.class.getSimpleName();
    /**
     * Holds the devices already handed to the wizard. It filters repeats in onScan and, while
     * non-empty, stops onResume from starting another search.
     */
    private Adapter mAdapter;
    private DeviceScanner mScanner;
    private HomeDbHelper mHelper;
    private String mSSID;
    private String mPwd;
    private boolean mMonitor;
    private int mSearchMode;
    private int mLeftTime;
    private int mUtilMode;
    private String mToken;
    private FenrofenUtils mFenrofenUtils;
    private String mInstallMode;
    /**
     * Created on first use in acquireWakeLock and reused for the life of the activity.
     */
    PowerManager.WakeLock wakelock = null;


    /**
     * The lock is created once and reused. Each call acquires it, and onPause or onDestroy releases it.
     */
    private void acquireWakeLock() {
        if (wakelock == null) {
            PowerManager pw = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakelock = pw
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }
        wakelock.acquire();
    }

    /**
     * The same horizontal margin from R.dimen.margins_landscape is applied in both orientations.
     * Only RelativeLayout or FrameLayout params on a RelativeLayout root are changed, and any
     * other layout is left as it is.
     */
    private void setMargins(Configuration newConfig) {
        int margin = (int) getResources().getDimension(R.dimen.margins_landscape);
        View root = findViewById(R.id.root_layout);
        if (root instanceof RelativeLayout) {
            ViewGroup.LayoutParams lpRoot = root.getLayoutParams();
            if (lpRoot instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) lpRoot);
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lp.setMargins(margin, 0, margin, 0);
                } else {
                    lp.setMargins(margin, 0, margin, 0);
                }
            } else if (lpRoot instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) lpRoot);
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lp.setMargins(margin, 0, margin, 0);
                } else {
                    lp.setMargins(margin, 0, margin, 0);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMargins(newConfig);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mAdapter = new Adapter(this);
        mScanner = DeviceScanner.getInstance();
        // Normal scanning stays off for as long as this screen exists. onDestroy turns it back on
        // because the scanner comes from getInstance and is not owned by this activity.
        mScanner.setDisableNormalScan(true);
        mHelper = new HomeDbHelper(this);
        setMargins(getResources().getConfiguration());
        ListView list = findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        mAdapter.clear();

        final Intent intent = getIntent();
        mSSID = intent.getStringExtra(EXTRAS_SSID);
        mPwd = intent.getStringExtra(EXTRAS_PWD);
        mMonitor = intent.getBooleanExtra(EXTRAS_MONITOR, true);
        mSearchMode = intent.getIntExtra(EXTRAS_SEARCH_MODE, -1);
        mLeftTime = intent.getIntExtra(EXTRAS_LEFT_TIME, -1);
        mUtilMode = intent.getIntExtra(EXTRAS_UTIL_MODE, 35);
        mToken = intent.getStringExtra(EXTRAS_TOKEN);
        mInstallMode = intent.getStringExtra(EXTRAS_INSTALL_MODE);

        mFenrofenUtils = FenrofenUtils.getInstance();
        // The search in startSearch relies on these SSID and password values, and onDestroy
        // removes them with clearInfo.
        mFenrofenUtils.setInfo(mSSID, mPwd, 0, this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        acquireWakeLock();
    }

    /**
     * Monitor mode passes only the search and util modes. Otherwise the left time and token from
     * the intent are passed as well.
     */
    private void startSearch() {
        if (mMonitor) {
            mFenrofenUtils.startSearchDevice(mMonitor, mSearchMode, mUtilMode);
        } else {
            mFenrofenUtils.startSearchDevice(mMonitor, mSearchMode, mLeftTime, mUtilMode, mToken);
        }
    }

    private void stopSearch() {
        mFenrofenUtils.stopSearch();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_dio_scanner);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers this before onResume. An OK from the wizard finishes this screen with
        // OK. Any other result clears the adapter, so the following onResume sees an empty list
        // and starts a new search.
        switch (requestCode) {
            case REQUEST_CODE_DEVICE_WIZARD:
                if (resultCode == RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    mAdapter.clear();
                }
                break;
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already acquired the lock, so the first onResume skips this. The isHeld
        // check keeps the reference-counted lock at one hold, so the single release in onPause
        // frees it.
        if (wakelock == null || !wakelock.isHeld()) {
            acquireWakeLock();
        }

        WifiInfo wifiInfo = NetUtil.getConnectWifiInfo(this);
        String ssid = wifiInfo.getSSID();
        // Strip the surrounding quotes of the SSID
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            // The length check leaves a lone quote unchanged. For example, "\"Cam\"" (5 chars)
            // becomes Cam through substring(1, 4).
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // The match ignores case. Only on the expected network does this screen listen for
        // results.
        if (ssid.equalsIgnoreCase(mSSID)) {
            mScanner.registerOnScanListener(this);
            if (mAdapter.isEmpty()) {
                startSearch();
                // The SUCCEED_MESSAGE notifications in onPause, onScan, onDisconnected and
                // onSearchTimeout pair with this one.
                notify(this, "PROGRESS_MESSAGE");
            }
        } else {
            // The network changed. Nothing is registered or started here, the result is set to
            // cancelled, and the screen closes after a 2000 ms delay.
            mAdapter.clear();
            Log.e(TAG, "Error: AP changed during import");
            setResult(Activity.RESULT_CANCELED);
            // A Handler created without a Looper posts to the current thread's looper, which here
            // is the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    protected void onPause() {
        notify(this, "SUCCEED_MESSAGE");
        super.onPause();
        // Stopping and unregistering here, with the matching calls in onResume, means no results
        // arrive while the wizard or another screen is in front.
        stopSearch();
        mScanner.unregisterOnScanListener(this);
        if (wakelock != null && wakelock.isHeld()) {
            wakelock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the setDisableNormalScan(true) from onCreate.
        mScanner.setDisableNormalScan(false);
        mHelper.close();
        if (mFenrofenUtils != null) {
            mFenrofenUtils.stopSearch();
            mFenrofenUtils.clearInfo();
        }
        if (wakelock != null && wakelock.isHeld()) {
            wakelock.release();
        }
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Only Fenrofen devices not already in the adapter are handled. Everything else is logged.
        if (mAdapter.getPosition(device) == AdapterView.INVALID_POSITION
                && DeviceUtils.isFenrofenDevice(device)) {
            notify(this, "SUCCEED_MESSAGE");
            // Only a license value of 1 opens the wizard. Any other device is not added, so a
            // later report of the same device passes the check above again. Setting
            // RESULT_CANCELED first means the caller gets a cancel unless the wizard later returns
            // OK.
            if (device instanceof FenrofenDevice && ((FenrofenDevice) device).isValidLicense() == 1) {
                setResult(Activity.RESULT_CANCELED);
                // The device is added before the wizard starts, so further reports of the same
                // device are dropped. ArrayAdapter.getPosition matches entries with equals.
                mAdapter.add(device);
                Intent intent = new Intent(this, DeviceWizardActivity.class);
                intent.putExtra("device", device);
                intent.putExtra("install_mode", mInstallMode);
                startActivityForResult(intent, REQUEST_CODE_DEVICE_WIZARD);
            }
        } else {
            // Reached for repeats (pos is their index) and for devices that are not Fenrofen
            // devices (pos is -1).
            Log.e(TAG, "error here device:" + device + "; pos:"
                    + mAdapter.getPosition(device) + "; isFenrofen:" + DeviceUtils.isFenrofenDevice(device));
        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onDisconnected(DeviceController controller, int... reasons) {
        // Only ends the progress notice and shows a toast. The search is not restarted here.
        notify(this, "SUCCEED_MESSAGE");
        Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(DeviceController controller) {
    }

    @Override
    public void onSearchTimeout() {
        // The search is not restarted here. Leaving and returning restarts it through onResume,
        // because the list is still empty.
        notify(this, "SUCCEED_MESSAGE");
        Toast.makeText(this, R.string.camera_search_timeout, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onChange(DeviceController controller, String key, Object... params) {
    }

    @Override
    public void onRead(DeviceController controller, String key, Object... params) {
    }

    @Override
    public void onWrite(DeviceController controller, String key, Object... params) {
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning true consumes the long press.
        return true;
    }

    /**
     * Rows are recycled through ViewHolder. The subtitle is written only for a FenrofenDevice.
     */
    private static class Adapter extends ArrayAdapter<Device> {

        private LayoutInflater mInflater;

        public Adapter(Context context) {
            // Resource 0 is never inflated by ArrayAdapter because getView inflates its own row
            // layout.
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Device device = getItem(position);
            holder.icon.setImageResource(DeviceUtils.getIcon(device));
            holder.mainDeviceNameTextView.setText(DeviceUtils.getFriendlyName(device));
            if (device instanceof FenrofenDevice) {
                holder.subTitleTextView.setText(device.getCommercialName());
            }
            return convertView;
        }

        private static class ViewHolder {

            ImageView icon;
            TextView subTitleTextView;
            TextView mainDeviceNameTextView;

            /**
             * Each inflated row does its view lookups once, and getView reuses the holder through
             * the view tag.
             */
            public ViewHolder(View view) {
                icon = view.findViewById(R.id.icon);
                mainDeviceNameTextView = view.findViewById(R.id.friendly_name);
                subTitleTextView = view.findViewById(R.id.model_name);
            }
        }
    }
}
