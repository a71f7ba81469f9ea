/*
 * Runs a paged setup wizard that adds the device passed in the intent to the local devices table.
 * onCreate builds the page list from the device's kind and the intent extras, fills a shared
 * ContentValues row, and picks the device's controller. The Previous and Next buttons step through
 * the pages, and nextButtonCallback does each page's work: room choice, mesh group, address and
 * network writes, Wi-Fi password entry, or the final firmware check. Controller callbacks in
 * mListener and a five-second fallback timer decide when the row is inserted and the pager moves
 * on. On the last page the flow sets the activity result, may open a firmware or settings screen,
 * and finishes.
 */
package com.melmelio.smart.control;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.fenrofen.common.FwUpgdListener;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.installwizard.CongratulationsFragment;
import com.melmelio.smart.control.installwizard.ConnexionStateFragment;
import com.melmelio.smart.control.installwizard.DIO1PairingFragment;
import com.melmelio.smart.control.installwizard.DiO1DeviceAddFragment;
import com.melmelio.smart.control.installwizard.DiscoverMeshLightFragment;
import com.melmelio.smart.control.installwizard.DisplayNameFragment;
import com.melmelio.smart.control.installwizard.ImageFragment;
import com.melmelio.smart.control.installwizard.FenrofenProvisioningFragment;
import com.melmelio.smart.control.installwizard.ModelNameFragment;
import com.melmelio.smart.control.installwizard.NewDeviceFoundFragment;
import com.melmelio.smart.control.installwizard.RoomFragment;
import com.melmelio.smart.control.installwizard.WifiPasswordFragment;
import com.melmelio.smart.control.installwizard.WifiProvisioningFragment;
import com.melmelio.smart.control.installwizard.WifiSelectionFragment;
import com.melmelio.smart.control.ota.GenericOTAFragmentBase;
import com.melmelio.smart.control.switches.SwitchSettingsActivity;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.melmelio.smart.control.widget.PagerCircleStrip;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DeviceWizardActivity extends ToolbarActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, ChangePhotoDialogFragment.ChangePhotoListener, L4HConnectionListener {

    /**
     * Empty list handed back from onRegisterScanner.
     */
    private static final String[] SCANNERS = new String[] { };

    /**
     * Intent extra keys read in onCreate; EXTRA_DEVICE must be present, because mDevice is
     * dereferenced throughout the activity without a null check.
     */
    public static final String EXTRA_DEVICE = "device";
    public static String EXTRA_REMOTE_DEVICE = "remote_device";
    public static String EXTRA_PAIRED_RCU_MODEL_NAME = "paired_rcu_model_name";
    public static final String EXTRA_INSTALL_MODE = "install_mode";
    public static String EXTRA_ADD_DEVICE_BACK_TO_RCU_GROUP = "add_device_back_to_rcu_group";

    public static final String EXTRA_DISPLAY_DEVICE_INTRO_SCREEN = "display_device_intro_screen";
    public static final String EXTRA_IS_AUTO_DISCOVERY_ASSISTANT = "is_auto_discovery_assistant";
    public static final String EXTRA_REPROVISIONING = "reprovisioning";

    /**
     * Request codes routed in onActivityResult: both photo codes feed the cover image, and both
     * update codes end in upgradeDone whatever the result code.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 3;
    private static final int REQUEST_CODE_MESH_UPDATE = 2;
    private static final int REQUEST_CODE_FENROFEN_UPDATE = 5;

    /**
     * Output location created in takePhoto and passed as EXTRA_OUTPUT; the camera writes the
     * picture there, so onActivityResult reads this field rather than the returned intent.
     */
    private Uri mUri;
    /**
     * Pending row for the devices table. Pages and steps fill its columns as the wizard runs, and
     * it is inserted at several points: a Bluefi disconnect after provisioning, a valid
     * mesh_network read, the switch scene write, forceSucceed, checkFwUpgd, and the
     * Congratulations page for devices that are neither mesh nor switch.
     */
    private ContentValues mValues;

    private ImageView mCover;

    private Adapter mAdapter;
    private CustomViewPager mPager;
    private PagerCircleStrip mIndicator;
    private Button mPrevious;
    private Button mNext;

    private Device mDevice;
    /**
     * Either the controller already connected to this device or one from DeviceManager; it is
     * flagged as provisioning in onCreate and the flag is cleared in onDestroy.
     */
    private DeviceController mController;
    private String mInstallMode;
    private String mPairedRCUModelName; // model name of the remote with which the mesh bulb was discovered
    /**
     * Set in onActivityResult so that onResume skips resetting, re-registering and reconnecting.
     */
    private boolean isBackFromExternalActivity; // back from external activity e.g. camera, gallery image picker etc
    private boolean displayIntroScreen;
    private boolean isAutoDiscovery;
    private boolean isReprovisioning;
    private boolean addDeviceBackToRCUGroup;

    DatabaseHelper databaseHelper;
    /**
     * Room type given through setRoomType and stored with a room that nextButtonCallback creates
     * on the room page.
     */
    private int mRoomType;
    /**
     * Chooses which screen opens after finishing for EGLOPIR and RCU devices; it starts false in
     * onCreate and changes only through setIsLightDiscoveredWithRCU.
     */
    private boolean isLightDiscoveredWithRCU;
    /**
     * Created only for Bluefi and Wi-Fi ESP devices and null for others, which is why
     * connectToWifiNetwork, setupIndicator and the L4H callbacks check it before use.
     */
    WifiProvisioningFragment provisioningFragment;
    DIO1PairingFragment dio1ProvisioningFragment;
    FrameLayout wizardCoverLayout;
    FrameLayout navigationButtonsLayout;

    WifiSelectionFragment wifiSelectionFragment;
    WifiPasswordFragment passwordFragment;
    FenrofenProvisioningFragment fenrofenProvisioningFragment;
    private Device mRemote;
    public static int LAYOUT_ID = R.layout.activity_device_wizard;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy.
     */
    PowerManager.WakeLock wakelock = null;
    /**
     * Five-second fallback started after the mesh writes on the room page. Whichever comes first,
     * forceSucceed or a valid mesh_network read, advances the pager; the read only advances while
     * this field is still set, and forceSucceed clears it.
     */
    private Timer mTimer;
    /**
     * Group id chosen in setMeshGroup and later passed to GroupUtils when the controller group is
     * created.
     */
    private int mGroupId;
    /**
     * Firmware dialog most recently built by fwUpgAvail, which dismisses it before showing a new
     * one so that only one is visible.
     */
    private AlertDialog mAlert;

    /**
     * True once Next is pressed on the password page and false again when Next is pressed on the
     * Wi-Fi selection page; read through pwdEntered.
     */
    boolean mPwdEnteredFlag;
    protected SharedPreferences preferences;

    /**
     * Reacts to controller events: it refreshes the buttons, closes the wizard when a link drops
     * on a page that needs it, and completes the mesh, switch and Bluefi steps.
     */
    private final SimpleDeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onConnected(final DeviceController controller) {
            super.onConnected(controller);
            // Next on the connection page depends on isConnected, so the buttons are recomputed as
            // soon as the link is up.
            setupIndicator();

            // On API 21 and up a Bluefi device asks for a 256-byte MTU one second after
            // connecting, and the wireless network list is then loaded from onMtuChanged. Below
            // API 21 no MTU request is made, so reprovisioning loads the list here directly with
            // Next disabled.
            if (controller.getDevice().isBluefiDevice()) {
                if (Build.VERSION.SDK_INT >= 21) {
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            ((BluefiController) controller).setMtu(256);
                        }
                    };

                    Timer timer = new Timer();
                    timer.schedule(timerTask, 1000L);
                } else {
                    if (isReprovisioning) {
                        enableNextButton(false);
                        wifiSelectionFragment.loadWifiAvailable();
                    }
                }
            }
        }

        @Override
        public void onDisconnected(final DeviceController controller, int... params) {
            super.onDisconnected(controller);

            // The page shown when the link drops decides whether the loss ends the wizard.
            final Fragment fragment = mAdapter.getItem(mPager.getCurrentItem());
            // The wizard closes for a mesh non-Bluefi device on any page except Congratulations,
            // for an RCU device except on the light discovery or Congratulations pages, for a
            // Bluefi device except on the provisioning page, and for any device that is neither
            // mesh, RCU nor Bluefi.
            if ((DeviceUtils.isMeshDevice(controller.getDevice()) && !controller.getDevice().isBluefiDevice() && !(fragment instanceof CongratulationsFragment))
                    || (DeviceUtils.isRCUDevice(controller.getDevice()) && !(fragment instanceof DiscoverMeshLightFragment) && !(fragment instanceof CongratulationsFragment))
                    || (controller.getDevice().isBluefiDevice() && !(fragment instanceof WifiProvisioningFragment))
                    || ((!DeviceUtils.isMeshDevice(controller.getDevice()) && !DeviceUtils.isRCUDevice(controller.getDevice()))
                    && !controller.getDevice().isBluefiDevice())) {
                // connection interrupted
                Log.e(getClass().getName(), "onDisconnected() connection interrupted");
                // -11 marks a disconnection caused by a "factory_reset" command
                if (params != null && params.length > 0 && params[0] == -11) {
                    Toast.makeText(getApplicationContext(), R.string.factory_reset, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                }
                finish();
            }
            // Every Bluefi disconnect, expected or not, first calls sendResetInfoToGateware before
            // the outcome is judged.
            if (controller.getDevice().isBluefiDevice()) {
                BluefiController bfiController = (BluefiController) controller;
                bfiController.sendResetInfoToGateware();

                // An unfinished provisioning with no error reported by the fragment is treated as
                // a dropped link: the controller state is reset and the wizard closes. When the
                // fragment has already reported an error, neither branch runs and the fragment's
                // own error handling stays in charge.
                if (bfiController.isWifiProvisioningComplete() == false && provisioningFragment.hasErrorOccured() == false) {
                    Log.e(getClass().getName(), "onDisconnected() hasWifiControllableDevice = true && isWifiProvisioningComplete = false && hasErrorOccured = false");
                    bfiController.resetState();
                    Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                    finish();
                } else if (bfiController.isWifiProvisioningComplete() && provisioningFragment.hasErrorOccured() == false) {
                    // Now we know for sure that provisionning has succeeded
                    // Device can be inserted in DB
                    databaseHelper.insert("devices", mValues);
                    databaseHelper.close();
                }
            } else {
                // For non-Bluefi devices that stay open, the buttons are recomputed, for example
                // to disable Next on the connection page.
                setupIndicator();
            }
        }

        @Override
        public void onMtuChanged(final int mtu, final int status) {
            // The MTU and status values are not used; only reprovisioning needs the list loaded
            // here, since the normal flow loads it when Next is pressed on the room page.
            if (isReprovisioning) {
                wifiSelectionFragment.loadWifiAvailable();
                setupIndicator();
            }
        }

    	@Override
        public void onRead(DeviceController controller, String property, Object... args) {
    		super.onRead(controller, property, args);

    		// The first argument is read as a Boolean; a true value means the network credentials
    		// are in place, so scanning restarts, the pending row is stored and controller groups
    		// are created or extended.
    		if ("mesh_network".equals(property)) {
    		    Boolean isValid = (Boolean)args[0];
    		    if (isValid) {
    		        DeviceScanner.getInstance().restartBLEScan();
    		        databaseHelper.insert("devices", mValues);
    		        databaseHelper.close();

    		        // Create new controller GroupItem (bulb + remote), then light is no longer displayed individually in the devices list
                    if (DeviceUtils.isRCUDevice(mDevice)) {
                        // mGroupId here is the id that setMeshGroup took from getFreeGroupId for
                        // this device.
                        GroupUtils.createControllerGroup(getApplicationContext(), mDevice, mGroupId);
                    } else if(DeviceUtils.isEGLOPIR(mDevice)) {
                        GroupUtils.createControllerGroup(getApplicationContext(), mDevice, mGroupId);
                        // Sets the static flag on DiscoverMeshLightFragment, not this activity's
                        // isLightDiscoveredWithRCU field.
                        DiscoverMeshLightFragment.setIsLightDiscoveredWithRCU(true);
                    } else if(DeviceUtils.isMeshDevice(mDevice) && mRemote != null) {
                        // Add newly discovered light to controller group, all lights found with remote are displayed as a single group item
                        GroupUtils.addDeviceInControllerGroup(getApplicationContext(), mDevice, mRemote.uuid);
                    }
    		        // Advances only while the five-second timer is still pending; if the timer
    		        // already fired, forceSucceed has stored the row and advanced, so advancing
    		        // again here would skip a page.
    		        if(mTimer != null) {
    		            mTimer.cancel();
    		            mTimer = null;
    		            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
    		            DeviceWizardActivity.this.notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
    		        }
    		    }
    		}
    	}

        @Override
        public void onWrite(final DeviceController controller, final String property, final Object... args) {
            super.onWrite(controller, property, args);

            // Only switch controllers react to writes; every other property or controller type is
            // ignored.
            if(controller instanceof AwoxSmartSwitchController) {
                if(property.equals("switch_command")) {
                    if(args != null && args[0] != null) {
                        // Save scene to switch
                        byte[] value = (byte[]) args[0];
                        // A write whose first byte is 13 is the one that completes the switch
                        // step: the current scene is saved, the row is stored, and 500 ms later
                        // the pager advances with a success message. Empty or null payloads are
                        // ignored.
                        if(value.length > 0) {
                            if(value[0] == 13) {
                                ((AwoxSmartSwitchController) mController).saveCurrent();

                                databaseHelper.insert("devices", mValues);
                                databaseHelper.close();

                                // Create group item for switch
                                if (mDevice.modelName.equals("SCH-D") && isMeshGroupSupported(mDevice)) {
                                    GroupUtils.createControllerGroup(getApplicationContext(), mDevice, mGroupId);
                                }
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run () {
                                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                                        DeviceWizardActivity.this.notify(DeviceWizardActivity.this,
                                                "SUCCEED_MESSAGE");
                                    }
                                }, 500); // timer necessary for the UX, switch scene was saved anyway at that time
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Creates the partial wake lock on first use and acquires it with no timeout; it is called
     * only from onCreate, matching the single release in onDestroy.
     */
    private void acquireWakeLock() {
        if (wakelock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        }

        wakelock.acquire();
    }

    /**
     * Applies the landscape margin dimension as left and right margins to the root layout when it
     * is a RelativeLayout whose parameters are RelativeLayout or FrameLayout parameters; any other
     * root or parameter type is left untouched.
     */
    private void setMargins(Configuration newConfig) {
        int margin = (int) getResources().getDimension(R.dimen.margins_landscape);
        View rootLayout = findViewById(R.id.root_layout);
        if (rootLayout instanceof RelativeLayout) {
            ViewGroup.LayoutParams rootLayoutParams = rootLayout.getLayoutParams();
            if (rootLayoutParams instanceof RelativeLayout.LayoutParams) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((RelativeLayout.LayoutParams) rootLayoutParams).setMargins(margin, 0, margin, 0);
                } else {
                    ((RelativeLayout.LayoutParams) rootLayoutParams).setMargins(margin, 0, margin, 0);
                }
            } else if (rootLayoutParams instanceof FrameLayout.LayoutParams) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((FrameLayout.LayoutParams) rootLayoutParams).setMargins(margin, 0, margin, 0);
                } else {
                    ((FrameLayout.LayoutParams) rootLayoutParams).setMargins(margin, 0, margin, 0);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Margins are reapplied because the dimension resource can differ per configuration.
        setMargins(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isBackFromExternalActivity = false;
        isDeviceWizard = true;

        addDeviceBackToRCUGroup = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // Lay the content out behind the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        final Intent intent = getIntent();
        // Required extra; the rest of the activity assumes it is non-null.
        mDevice = intent.getParcelableExtra(EXTRA_DEVICE);

        if(intent.hasExtra(EXTRA_REMOTE_DEVICE)) {
            // device discovered with remote controller, save it for subsequent database saving
            mRemote = intent.getParcelableExtra(EXTRA_REMOTE_DEVICE);
        }

        if(intent.hasExtra(EXTRA_PAIRED_RCU_MODEL_NAME)) {
            mPairedRCUModelName = intent.getStringExtra(EXTRA_PAIRED_RCU_MODEL_NAME);
        }

        if(intent.hasExtra(EXTRA_ADD_DEVICE_BACK_TO_RCU_GROUP)) {
            addDeviceBackToRCUGroup = intent.getBooleanExtra(EXTRA_ADD_DEVICE_BACK_TO_RCU_GROUP, false);
        }

        // Reuses the controller already connected to this same device so the live link is kept;
        // otherwise DeviceManager supplies one for the device.
        if (DeviceManager.getInstance().getConnectedController() != null
                && DeviceManager.getInstance().getConnectedController().getDevice().equals(mDevice)) {
            mController = DeviceManager.getInstance().getConnectedController();
        } else {
            mController = DeviceManager.getInstance().getController(mDevice, true);
        }
        mController.setProvisioningRunning(true); // prevent SmartControlActivity to take control of the controller

        // Missing extras default to false, so a plain start shows no intro page, no auto-discovery
        // labels and runs the full flow.
        displayIntroScreen = intent.getBooleanExtra(EXTRA_DISPLAY_DEVICE_INTRO_SCREEN, false);
        isAutoDiscovery = intent.getBooleanExtra(EXTRA_IS_AUTO_DISCOVERY_ASSISTANT, false);
        isReprovisioning = intent.getBooleanExtra(EXTRA_REPROVISIONING, false);

        setMargins(getResources().getConfiguration());

        if(intent.hasExtra(EXTRA_INSTALL_MODE)) {
            mInstallMode = intent.getStringExtra(EXTRA_INSTALL_MODE);
        }

        // Whether the light was discovered with a remote; used to inform DiscoverMeshLightFragment
        isLightDiscoveredWithRCU = false;

        mCover = (ImageView) findViewById(R.id.wizard_cover);
        wizardCoverLayout = (FrameLayout) findViewById(R.id.wizard_cover_layout);
        navigationButtonsLayout = (FrameLayout) findViewById(R.id.navigation_buttons_layout);

        mPager = (CustomViewPager) findViewById(R.id.pager);
        if(mPager != null) {
            mPager.setSwipeEnabled(false);
        }
        mIndicator = (PagerCircleStrip) findViewById(R.id.indicator);

        mPrevious = (Button) findViewById(R.id.previous);
        mNext = (Button) findViewById(R.id.next);

        mAdapter = new Adapter(getSupportFragmentManager());

        // The toolbar stays hidden except on the DIO1 product add screen, which shows it with a
        // back arrow.
        mToolbar.setVisibility(View.GONE);

        // Pages are appended in display order and never removed, so page indexes stay stable.
        // Example: a Bluefi device being reprovisioned without the intro page gets Wi-Fi
        // selection, password, provisioning and Congratulations at indexes 0 to 3.
        if (displayIntroScreen) {
            mAdapter.add(new NewDeviceFoundFragment());
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (!isReprovisioning) {
            // Fenrofen devices get no connection page, because onResume never connects their
            // controller.
            if (!DeviceUtils.isFenrofenDevice(mDevice)) {
                mAdapter.add(new ConnexionStateFragment());
            }
            mAdapter.add(new ImageFragment());
            mAdapter.add(new DisplayNameFragment());
            mAdapter.add(new RoomFragment());

            if (DeviceUtils.isFenrofenDevice(mDevice)) {
                fenrofenProvisioningFragment = new FenrofenProvisioningFragment();
                mAdapter.add(fenrofenProvisioningFragment);
            }

            if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
                mAdapter.add(new ModelNameFragment());
            }

            if (DeviceUtils.isSwitch(mDevice)) {
                mAdapter.add(new DiscoverMeshLightFragment());
            }
        } else {
            // Reprovisioning skips the naming and room pages and starts with Next disabled until
            // the Wi-Fi list is loaded.
            enableNextButton(false);
        }

        // Bluefi devices get three Wi-Fi pages in order: network selection, password, then
        // provisioning.
        if (mDevice.isBluefiDevice()) {
            DeviceManager.getInstance().setWifiDeviceSetupRunning(true);

            wifiSelectionFragment = new WifiSelectionFragment();
            mAdapter.add(wifiSelectionFragment);

            passwordFragment = new WifiPasswordFragment();
            mAdapter.add(passwordFragment);

            provisioningFragment = new WifiProvisioningFragment();
            mAdapter.add(provisioningFragment);

            // The password page keeps a reference to the provisioning page created just above.
            passwordFragment.setProvisioningFragment(provisioningFragment);
        } else if (mDevice.isWifiESPDevice()) {
            DeviceManager.getInstance().setWifiDeviceSetupRunning(true);

            // Connect to Gateware and maintain the connection during the installation
            if (!DeviceScanner.getInstance().getGatewareScanner().isL4HConnected()
                    || !DeviceScanner.getInstance().getGatewareScanner().isL4HCloudConnected()) {
                DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);

                String l4hCloud = SmartControlApplication.getCloudType();

                Timer timer = new Timer();
                L4HConnectionChecker connectionChecker = new L4HConnectionChecker(l4hCloud, timer, this);
                connectionChecker.schedule(timer, 0);
            }

            provisioningFragment = new WifiProvisioningFragment();
            mAdapter.add(provisioningFragment);
        }

        // Congratulations is always the last page, whatever the device.
        mAdapter.add(new CongratulationsFragment());

        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());

        // prepare values for (future) insert in database
        mValues = new ContentValues();
        mValues.put("uuid", mDevice.uuid);
        mValues.put("friendlyName", DeviceUtils.getFriendlyName(mDevice));
        // Devices whose friendly name is SimpleBLEPeripheral are stored with the fixed model name
        // SML-w7 and also get the model name page.
        if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            mValues.put("modelName", "SML-w7");
        } else {
            mValues.put("modelName", mDevice.modelName);
        }
        mValues.put("displayName", DeviceUtils.getFriendlyName(mDevice));
        mValues.put("room", getString(R.string.default_room));
        mValues.putNull("image");
        mValues.put("syncable", DeviceUtils.isSyncable(mDevice));
        // Bluetooth devices take the version from DeviceUtils; Wi-Fi devices and cameras use the
        // version the device object already carries.
        if (!mDevice.isWifiDevice() && !mDevice.isCamera()) {
            mValues.put("version", DeviceUtils.getFirmwareVersion(mDevice));
        } else {
            mValues.put("version", mDevice.firmwareVersion);
        }

        // The MAC is stored in lower case here; a null address leaves the column unset until a
        // later step fills it.
        if (mDevice.hardwareAddress != null) {
            mValues.put("macAddress", mDevice.hardwareAddress.toLowerCase());
        }

        // With a paired remote the cover follows the remote's model: RCUm, SCH-D and SMS-M each
        // map to their own drawable, and any other name passes 0.
        if(mPairedRCUModelName == null) {
            mCover.setImageResource(DeviceUtils.getCover(mDevice));
        } else {
            mCover.setImageResource(mPairedRCUModelName.equals("RCUm") ? R.drawable.cover_smart_rcu
                    : mPairedRCUModelName.equals("SCH-D") ? R.drawable.cover_schneider_dimmer
                    : mPairedRCUModelName.equals("SMS-M") ? R.drawable.cover_smart_pebble : 0);
        }

        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        // The indicator follows the pager's page count and position.
        mIndicator.setupWithViewPager(mPager);

        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);

        // Sets the labels and enabled state for the first page before any event arrives.
        setupIndicator();

        // RESULT_CANCELED is the default for non-ESP devices; success paths later replace it with
        // RESULT_OK before finishing.
        if(!mDevice.isWifiESPDevice()) { // wait the final success message from gateware to succeed (instead return SUCCESS right now)
            setResult(RESULT_CANCELED);
        }

        // Keeps the screen on while the wizard is shown, together with the wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        acquireWakeLock();
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any returning result, including a cancelled one, sets the flag.
        isBackFromExternalActivity = true;

        Uri uri = null;
        // A camera result uses mUri, since the picture was written there; the scan broadcast asks
        // the media scanner to index the new file.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
            uri = mUri;

            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(mUri);
            sendBroadcast(scanFileIntent);

        } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == RESULT_OK) {
            // A gallery pick returns the chosen image's Uri in the intent data.
            uri = intent.getData();
        } else if(requestCode == REQUEST_CODE_FENROFEN_UPDATE || requestCode == REQUEST_CODE_MESH_UPDATE) {
            upgradeDone();
        }

        // BitmapUtils.compress runs on a background thread and the result is applied on the main
        // thread; a null result leaves the cover and the image column unchanged.
        if (uri != null) {
            new AsyncTask<Uri, Void, Uri>() {
                @Override
                protected Uri doInBackground(final Uri... params) {
                    return BitmapUtils.compress(DeviceWizardActivity.this, params[0]);
                }

                @Override
                protected void onPostExecute(final Uri uri) {
                    if (uri != null) {
                        mCover.setImageURI(uri);
                        mValues.put("image", uri.toString());
                    }
                }

            }.execute(uri);
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(isBackFromExternalActivity) {
            return; // do nothing, the connection is already in place
        }

        // Bluefi controller state is reset before the listener is registered, so no earlier
        // provisioning state carries into this wizard.
        if(mDevice.isBluefiDevice()) {
            ((BluefiController) mController).resetState();
        }

        mController.registerDeviceListener(mListener);

        // Fenrofen cameras are never connected from here.
        if (!(mController instanceof FenrofenController)) {
            // No connect is started when the link is already up or when the intro page comes
            // first, since Next on the intro page connects. An already-connected Bluefi controller
            // replays onConnected so that the MTU request or the list load still runs.
            if (mController.isConnected() || displayIntroScreen) {
                if (mDevice.isBluefiDevice() && mController.isConnected()) {
                    mListener.onConnected(mController);
                }
            } else {
                // wait for the view to be created before connecting
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mController.connect();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mPager.removeOnPageChangeListener(this);

        // Cancels the fallback timer so forceSucceed cannot run after the activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if(!mDevice.isWifiDevice() && !DeviceUtils.isSwitch(mDevice) && mController.isConnected()) {
            // Disconnect once done with discovery if we are not dealing with a Wi-Fi or a Switch device
            mController.disconnect();
        }

        // Clearing the provisioning flag hands the controller back to the rest of the app.
        mController.unregisterDeviceListener(mListener);
        mController.setProvisioningRunning(false);

        if (wakelock != null) {
            wakelock.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the light discovery and congratulations screens
        if(!(mAdapter.getItem(mPager.getCurrentItem()) instanceof DiscoverMeshLightFragment)
                && !(mAdapter.getItem(mPager.getCurrentItem()) instanceof CongratulationsFragment)) {
            // The disconnect rule here has no switch exception, unlike onDestroy, so a switch is
            // disconnected when leaving with Back.
            super.onBackPressed();
            if(!mDevice.isWifiDevice() && mController.isConnected()) {
                mController.disconnect();
            }

            mController.unregisterDeviceListener(mListener);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == mPrevious) {
            previousButtonCallback();
        } else if (view == mNext) {
            nextButtonCallback();
        }
    }

    /**
     * On the first page Previous acts as Cancel: it disconnects, sets RESULT_CANCELED and
     * finishes. On later pages it goes back one page; on a Bluefi Wi-Fi page that has reported an
     * error it instead aborts the Wi-Fi setup and finishes as cancelled.
     */
    public void previousButtonCallback() {
        final int currentItemIndex = mPager.getCurrentItem();
        if (currentItemIndex > 0) {

            if (getDevice().isBluefiDevice()) {
                Fragment fragment = mAdapter.getItem(currentItemIndex);
                // Leaving the selection page backwards re-enables Next, which may have been
                // disabled while the list loaded.
                if (fragment instanceof WifiSelectionFragment) { // user pressed "Cancel"
                    enableNextButton(true);
                    if (wifiSelectionFragment.hasErrorOccured()) {
                        ((BluefiController) mController).cancelWifiSet();
                        ((BluefiController) mController).resetState();
                        handleSetupError("Cancel provisioning");
                        mController.disconnect();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else if (fragment instanceof WifiProvisioningFragment) { // user pressed "Cancel"
                    mNext.setEnabled(true);
                    if (provisioningFragment.hasErrorOccured()) {
                        ((BluefiController) mController).resetState();
                        handleSetupError("Cancel provisioning");
                        mController.disconnect();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            }
            mPager.setCurrentItem(currentItemIndex - 1, true);
        } else {
            mController.disconnect();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Hides the cover and the navigation buttons, appends the DIO1 product add page, and shows the
     * toolbar whose back arrow runs onBackPressed.
     */
    private void setupDIO1DeviceAddScreen() {
        wizardCoverLayout.setVisibility(View.GONE);
        navigationButtonsLayout.setVisibility(View.GONE);
        mAdapter.add(new DiO1DeviceAddFragment());
        getSupportActionBar().setTitle(getApplicationContext().getString(R.string.add_dio1_product));

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DeviceWizardActivity.this.onBackPressed();
            }
        });

        mToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the chosen DIO1 model: it updates the device's model name, the stored model and
     * display name, and the cover, then restores the wizard chrome. Products that need a bridge
     * take one from DeviceManager's bridge set as master for the DIO1 controller before
     * nextButtonCallback moves on; an empty set closes the wizard.
     */
    public void setupDIO1Product(final String modelName) {
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);

        mDevice.setModelName(modelName);
        mValues.put("modelName", mDevice.modelName);
        mValues.put("displayName", deviceDescriptor.getFriendlyName(getApplicationContext()));
        mCover.setImageResource(deviceDescriptor.getCoverResource());

        navigationButtonsLayout.setVisibility(View.VISIBLE);
        wizardCoverLayout.setVisibility(View.VISIBLE);
        mToolbar.setVisibility(View.GONE);

        mNext.setVisibility(View.VISIBLE);

        if (deviceDescriptor.isBridgeRequired()) {
            Device dioBridgeDevice = null;

            // No bridge known: nothing can be paired, so the wizard closes.
            if (DeviceManager.getInstance().getBridgeWifiDIO1Set().size() == 0) {
                Log.e(getClass().getName(), "setupDIO1Product() NO DIO BRIDGE FOUND => CANNOT INSTALL DIO PRODUCT");
                finish();
            } else if (DeviceManager.getInstance().getBridgeWifiDIO1Set().size() == 1) {
                dioBridgeDevice = DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator().next();
            } else {
                // Let's take the first one in any case
                dioBridgeDevice = DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator().next();
            }

            if (dioBridgeDevice != null) {
                // The selected bridge is the new master with whom all the subsequent actions of the PairingFragment will be done
                ((DIO1Controller) mController).setMasterBridge(dioBridgeDevice);
            } else {
                Log.e(getClass().getName(), "BRIDGE DIO NOT FOUND => CANNOT SETUP DIO PRODUCT");
                finish();
                return;
            }
        }

        nextButtonCallback();
    }

    private void fwUpgAvail() {
        fwUpgAvail(null);
    }

    /**
     * Shows the firmware update dialog. Without a device, OK opens the update screen for every
     * updatable device in the database and finishes with RESULT_OK. With a device, OK starts that
     * device's OTA screen for a result, which comes back through onActivityResult to upgradeDone.
     */
    private void fwUpgAvail(final Device aDevice) {
        if(mAlert != null) {
            mAlert.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceWizardActivity.this)
                .setTitle(getString(R.string.firmware_update_available))
                .setMessage(getString(R.string.wizard_major_update))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        if(aDevice == null) {
                            // Called from nextButtonCallback()
                            Intent intent = new Intent(DeviceWizardActivity.this, UpdatePopUpActivity.class);
                            intent.putExtra("DEVICES", getUpdatableDevices(aDevice));
                            // Verification is not forced on this path, unlike the major-update
                            // dialog in nextButtonCallback, which passes true.
                            intent.putExtra("FORCE_UPDATE_VERIFICATION", false);
                            startActivity(intent);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Called from checkFwUpgd() when a firmware upgrade is available
                            mNext.setEnabled(true);
                            final Intent intent;
                            if(DeviceUtils.isFenrofenDevice(mDevice)) {
                                intent = GenericOTAFragmentBase.getFenrofenUpdate(DeviceWizardActivity.this, mDevice);
                            } else {
                                intent = GenericOTAFragmentBase.getMeshUpdate(DeviceWizardActivity.this, mDevice);
                            }

                            startActivityForResult(intent, DeviceUtils.isFenrofenDevice(mDevice) ? REQUEST_CODE_FENROFEN_UPDATE
                                    : REQUEST_CODE_MESH_UPDATE);
                        }
                    }
                }).setCancelable(false);

        // Devices whose model name contains diobell get no Cancel button, so the update cannot be
        // declined for them.
        if (aDevice == null || !aDevice.modelName.toLowerCase().contains("diobell")) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    mNext.setEnabled(true);

                    // Declining still runs upgradeDone, so the row and the Fenrofen page move on
                    // as if the check had ended.
                    upgradeDone();

                    if(aDevice == null) {
                        setResult(RESULT_OK);
                        finish();

                        SharedPreferences preferences = getSharedPreferences("UPDATE_POP_UP", Context.MODE_PRIVATE);
                        preferences.edit().putLong("UPDATE_POP_UP_DATE", GregorianCalendar.getInstance().getTimeInMillis()).apply(); // the user refused to update, remember when
                    }
                }
            });
        }

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Stores the pending row first so that the query below can read its versions and MAC back by
     * uuid, then asks FenrofenController whether an update exists. When no row is found,
     * upgradeDone runs right away.
     */
    public void checkFwUpgd() {
        String [] columns = {"syncable", "version", "hardwareVersion", "macAddress"};

        // Display firmware available, if any
        databaseHelper.insert("devices", mValues);
        databaseHelper.close();

        // The same helper is passed on to checkFwUpgrade for its own database access.
        final DatabaseHelper helper = DatabaseHelper.getInstance(SmartControlApplicationBase.getContext());
        final SelectionBuilder sbuilder = new SelectionBuilder().where("uuid LIKE ?",
                this.mDevice.uuid);
        Cursor c = helper.query("devices",
                columns, sbuilder.getSelection(), sbuilder.getSelectionArgs(), null);
        if (c.moveToFirst()) {
            String mHwVersion = c.getString(c.getColumnIndex("hardwareVersion"));
            String mSwVersion = c.getString(c.getColumnIndex("version"));
            String mac = c.getString(c.getColumnIndex("macAddress"));
            c.close();

            // mDevice is cast to FenrofenDevice, so this method is only valid for Fenrofen devices.
            // Every listener outcome except an available update ends in upgradeDone.
            FenrofenController.checkFwUpgrade((FenrofenDevice)mDevice, mHwVersion, mSwVersion, mac, mDevice.uuid, true, helper, new FwUpgdListener() {
                @Override
                public void onFwUpgdAvail() {
                    fwUpgAvail(mDevice);
                }

                @Override
                public void onFwUpgdUpToDate() {
                    upgradeDone();
                }

                @Override
                public void onFwUpgdUnknown() {
                    // silently ignored
                    upgradeDone();
                }
            });
        } else {
            c.close();
            upgradeDone();
        }
    }

    /**
     * Copies the firmware version, hardware version and MAC the device currently reports into the
     * row; a null field keeps the value already there. It runs after every firmware decision, so
     * the stored row carries the latest values.
     */
    private void upgradeDone() {
        int currentItemIndex = mPager.getCurrentItem();
        Fragment previousFragment = mAdapter.getItem(currentItemIndex);
        if(mDevice.firmwareVersion != null) {
            mValues.put("version", mDevice.firmwareVersion);
        }
        if(mDevice.hardwareVersion != null) {
            mValues.put("hardwareVersion", mDevice.hardwareVersion);
        }
        if(mDevice.hardwareAddress != null) {
            mValues.put("macAddress", mDevice.hardwareAddress);
        }

        // The Fenrofen page is only notified when it is the current page.
        if(previousFragment instanceof FenrofenProvisioningFragment) {
            fenrofenProvisioningFragment.upgradeDone();
        }
    }

    /**
     * Does the work of leaving the current page. Congratulations ends the wizard, the intro page
     * connects or opens the remote scanner, the room page saves settings and writes mesh data, and
     * any other page advances first and then adjusts the buttons for the page it left.
     */
    public void nextButtonCallback() {

        // A Next button showing the quit text cancels the wizard at once, whatever the page.
        if(mNext.getText().equals(getResources().getString(R.string.quit))){
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final int currentItemIndex = mPager.getCurrentItem();
        Fragment currentFragment = mAdapter.getItem(currentItemIndex);
        if (currentFragment instanceof CongratulationsFragment) {
            // Fenrofen cameras are registered and their scan stopped before any update decision. They
            // then finish with RESULT_OK without an update prompt.
            if(DeviceUtils.isFenrofenDevice(mDevice)) {
                ((SmartControlApplication)getApplicationContext()).addCameraId(mDevice.getUUID());
                DeviceScanner.getInstance().stopFenrofenScan();
            }
            // Set only for mesh devices added without a remote whose firmware major version is
            // below 1, or equal to 1 with a minor version below 3.
            boolean mustUpdate = false;

            //  FW Update - OTA
            //*****************************************************************************************************************************************

            if (DeviceUtils.isMeshDevice(mDevice) && mRemote == null) {
                // I only extract if there is no remote
                // If there is a remote, we have already done so previously
                String sMeshGrpVersion = DeviceUtils.getFirmwareVersion(mDevice);
                // Example: 0.9.4 splits to major 0 and sets mustUpdate; 1.2.0 has major 1 and
                // minor 2, so it is set too; 1.3.0 and 2.0.1 leave it false. A null version skips
                // the check.
                if (sMeshGrpVersion != null) {
                    String[] sMeshGrpVersion_Split = sMeshGrpVersion.split("\\.");

                    if (Integer.parseInt(sMeshGrpVersion_Split[0]) < 1) {
                        mustUpdate = true;
                    } else if (Integer.parseInt(sMeshGrpVersion_Split[0]) == 1 && Integer.parseInt(sMeshGrpVersion_Split[1]) < 3) {
                        mustUpdate = true;
                    }
                }
            }

            // The major update dialog has no Cancel button; OK opens the update screen for every
            // updatable device with verification forced and finishes with RESULT_OK.
            if (mustUpdate) {
                // display update message
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.firmware_update_available))
                        .setMessage(getString(R.string.wizard_major_update))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                                Intent intent = new Intent(DeviceWizardActivity.this, UpdatePopUpActivity.class);
                                intent.putExtra("DEVICES", getUpdatableDevices());
                                intent.putExtra("FORCE_UPDATE_VERIFICATION", true);
                                startActivity(intent);

                                setResult(RESULT_OK);
                                finish();
                            }
                        }).setCancelable(false).show();
            }else {
                // An IOException during the check counts as no update available.
                boolean isUpdateAvailable = false;
                try {
                    isUpdateAvailable = DeviceUtils.isUpdateAvailable(mDevice);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(DeviceUtils.isFenrofenDevice(mDevice)) {
                    setResult(RESULT_OK);
                    finish();
                } else if (isUpdateAvailable) {
                    fwUpgAvail();
                } else {
                    // The result is set and finish is requested first; the follow-up screens below
                    // are still started from this activity.
                    setResult(RESULT_OK);
                    finish();

                    if(mDevice.isMesh()) {
                        // Prevent use to be able to reconnect to the mesh device through the SmartControlActivity
                        // which will synchronize the newly discovered device with a background thread.
                        // For now we prefer a direct and instantaneous insertion in database.
                        DeviceManager.getInstance().remove(mDevice, true); // disconnect the controller
                    }

                    // PIR sensors open their own settings when a light was found with a remote,
                    // and otherwise the settings of their controller group.
                    if(DeviceUtils.isEGLOPIR(mDevice)) {
                        if(isLightDiscoveredWithRCU) {
                            // Launch settings for the PIR sensor
                            Intent targetIntent = new Intent(this, DevicePIRControlActivity.class);
                            targetIntent.putExtra("device", mDevice);
                            startActivity(targetIntent);
                        } else {
                            // Launch group settings
                            Intent targetIntent = new Intent(this, GroupSettingsActivity.class);
                            GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
                            if(groupItem != null) {
                                targetIntent.putExtra("group_item", groupItem);
                                startActivity(targetIntent);
                            } else {
                                // A missing group is recorded in crash reporting instead of
                                // opening the screen, so the wizard still ends without a crash.
                                FirebaseCrashlytics.getInstance().recordException(
                                        new NumberFormatException("AWOX_CAUGHT_EXCEPTION_NULL_GROUP_ITEM"));
                            }
                        }
                    } else if (mController instanceof AwoxSmartSwitchController) {
                        Intent targetIntent = new Intent(this, SwitchSettingsActivity.class);
                        targetIntent.putExtra("device", mDevice);

                        startActivity(targetIntent);
                    } else if(DeviceUtils.isRCUDevice(mDevice)) {

                        mController.disconnect(); // disconnect the controller before launching SmartControlActivity

                        if(isLightDiscoveredWithRCU) {
                            // Launch devices fragment
                            Intent targetIntent = new Intent(this, SmartControlActivity.class);
                            targetIntent.putExtra("fragment", DevicesFragment.class.getName());

                            startActivity(targetIntent);
                        } else {
                            // Launch groups fragment
                            Intent targetIntent = new Intent(this, SmartControlActivity.class);
                            targetIntent.putExtra("fragment", GroupsFragment.class.getName());

                            startActivity(targetIntent);

                            // Launch group settings => to be able to modify the name right away
                            Intent groupSettingsIntent = new Intent(this, GroupSettingsActivity.class);
                            GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
                            if(groupItem != null) {
                                groupSettingsIntent.putExtra("group_item", groupItem);
                                startActivity(groupSettingsIntent);
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(
                                        new NumberFormatException("AWOX_CAUGHT_EXCEPTION_NULL_GROUP_ITEM"));
                            }
                        }
                    } else if(addDeviceBackToRCUGroup && mDevice.isMeshLightOrPlug() && mRemote != null) {
                        // open group settings screen for the light/plug that was just paired with the remote
                        Intent groupSettingsIntent = new Intent(this, GroupSettingsActivity.class);
                        GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mRemote);
                        if(groupItem != null) {
                            groupSettingsIntent.putExtra("group_item", groupItem);
                            startActivity(groupSettingsIntent);
                        }
                    } else if(mDevice.isBluefiDevice()) {
                        // Stop requesting the Wi-Fi list
                        ((BluefiController) mController).setDoKeepRequestingWifiList(false);
                    }
                }
            }

            //*****************************************************************************************************************************************

        } else if (currentFragment instanceof NewDeviceFoundFragment) {
            if(mPairedRCUModelName != null) {
                // auto discovery assistant process
                Intent targetIntent = new Intent(this, ControllerScannerActivity.class);
                startActivity(targetIntent);
            } else {
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        mController.connect();
                    }
                });
                mPager.setCurrentItem(currentItemIndex + 1, true);
            }
        } else if (currentFragment instanceof RoomFragment) {
            // Save per device settings
            // - name
            // - room
            // - syncable
            // - hardwareVersion
            // - macAddress
            final String roomName = mValues.getAsString("room");

            if(roomName == null) {
                // The user needs to customize the room name first before proceeding
                // to the next step
                Log.e(getClass().getName(), "nextButtonCallback() roomName cannot be null ");
                new AlertDialog.Builder(DeviceWizardActivity.this)
                        .setMessage(getString(R.string.display_name_required))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                            }
                        }).setCancelable(false).show();
                return;
            }

            // A name not yet used creates a new rooms row with a fresh random uuid, the free group
            // id as its address and the chosen room type; the device row points to it through
            // roomUuid. A used name reuses that room's uuid.
            if (RoomUtils.isFreeRoomName(this, roomName)) {
                final ContentValues values = new ContentValues();
                final String uuid = UUID.randomUUID().toString();
                values.put("uuid", uuid);
                mValues.put("roomUuid", uuid);
                values.put("displayName", roomName);
                values.putNull("image");
                values.put("address", GroupUtils.getFreeGroupId(this));
                values.put("type", mRoomType);
                databaseHelper.insert("rooms", values);
            } else {
                mValues.put("roomUuid", RoomUtils.getRoomUuid(this, roomName));
            }
            // Switches and mesh devices go through the mesh setup; other devices go to the else
            // branch.
            if(DeviceUtils.isSwitch(mDevice) || mDevice.isMesh()) {
                if(!mDevice.isWifiDevice()) { // don't come here for Wi-Fi or Camera device
                    // The progress message covers the wait until the mesh_network read or the
                    // five-second fallback reports success.
                    notify(DeviceWizardActivity.this, "PROGRESS_MESSAGE");

                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() { // forceSucceed updates the UI
                                @Override
                                public void run() {
                                    forceSucceed();
                                }
                            });
                        }
                    }, 5000);

                    // setMeshNetwork goes last because its mesh_network result, handled in onRead,
                    // stores the row and advances the pager, so the group and address writes must
                    // be issued before it.
                    setMeshGroup();
                    setMeshAddress();
                    setMeshNetwork();
                } else {
                    // Mesh Wi-Fi devices only get a mesh address; no group, no network write and
                    // no timer.
                    if(DeviceUtils.isMeshDevice(mDevice)) {
                        setMeshAddress();
                    }
                }

                if(DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isMeshDevice(mDevice)) {
                    // Mesh hardware version is not available anymore in scan response packet,
                    // but it can be found in the device information service
                    mValues.put("hardwareVersion", DeviceUtils.getHardwareVersion(mDevice));
                }

                // Bluefi devices advance here directly, since no mesh network write completes
                // their step.
                if(mDevice.isBluefiDevice()) {
                    // Mesh hardware version is not available anymore in scan response packet, default value for
                    // now
                    mValues.put("hardwareVersion", "1.0");
                    mPager.setCurrentItem(currentItemIndex + 1, true);
                }

            } else { // Wi-Fi and Camera device
                // Wi-Fi devices and cameras fall back to hardware version 1.0 when the device
                // reports none, and store the MAC as reported.
                mValues.put("hardwareVersion", mDevice.hardwareVersion != null ? mDevice.hardwareVersion : "1.0");
                mValues.put("macAddress", mDevice.hardwareAddress);

                mPager.setCurrentItem(currentItemIndex + 1, true);
            }

            // ESP devices start provisioning at once with Next disabled; Bluefi devices load the
            // wireless network list with Next disabled.
            if(mDevice.isWifiESPDevice()) {
                mNext.setEnabled(false);
                provisioningFragment.connectToWifiNetwork();
            } else if(mDevice.isBluefiDevice()) {
                enableNextButton(false);
                wifiSelectionFragment.loadWifiAvailable();
            }
        } else {
            // Advancing first matters: the page change runs onPageSelected, whose setupIndicator
            // re-enables Next, so the button changes below must come after it.
            mPager.setCurrentItem(currentItemIndex + 1, true);

            if(currentFragment instanceof WifiSelectionFragment) {
                mPwdEnteredFlag = false;
                ((BluefiController)mController).setDoKeepRequestingWifiList(false);
                // Leaving the selection page stops the repeated list requests and shows the chosen
                // network name on the password page.
                passwordFragment.updateWifiNameTextView();
            } else if(currentFragment instanceof WifiPasswordFragment) {
                mPwdEnteredFlag = true;
                // The password is stored encoded in the default preferences under the target SSID
                // and passed to the controller in clear.
                String pwd = passwordFragment.getPwdValue();
                String currentPassword = StringUtils.encode(pwd);
                preferences.edit().putString(passwordFragment.getTargetWifiSSID(), currentPassword).apply();
                ((BluefiController)mController).setUserEnteredPasswordSSID(pwd);
                ((BluefiController)mController).setDoKeepRequestingWifiList(false);

                // If the list request has already finished, provisioning starts now; otherwise
                // nothing starts here.
                if(((BluefiController) mController).requestingWifiListDone()) {
                    connectToWifiNetwork();
                }
                // Both buttons stay disabled while provisioning runs.
                mNext.setEnabled(false);
                mPrevious.setEnabled(false);
            } else if (currentFragment instanceof WifiProvisioningFragment) {
                // Dependancies no longer needed
                ((WifiProvisioningFragment) currentFragment).cleanUpDependencies();
                mNext.setEnabled(true);
            } else if(currentFragment instanceof DIO1PairingFragment) {
                mNext.setEnabled(true);
                mNext.setVisibility(View.VISIBLE);
            }
        }
    }

    public void connectToWifiNetwork() {
        if(provisioningFragment != null) {
            provisioningFragment.connectToWifiNetwork();
        }
    }

    /**
     * Runs on the main thread when the five-second timer fires without being cancelled: it stores
     * the row and advances as if the mesh_network read had succeeded, but creates no controller
     * group.
     */
    private void forceSucceed() {
        mTimer = null;
        databaseHelper.insert("devices", mValues);
        databaseHelper.close();
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
    }

    /**
     * Logs the message and, for Bluefi devices, cancels the Wi-Fi setup and resets the controller
     * state; other devices are only logged.
     */
    public void handleSetupError(String msg) {
        Log.e(getClass().getName(), "handleSetupError() errorMsg = " + msg);

        if(mDevice.isBluefiDevice()) {
            ((BluefiController) mController).cancelWifiSet();
            ((BluefiController) mController).resetState();
        }
    }

    /**
     * Replaces the room name read on the room page; a null name makes that step show the
     * required-name dialog instead of advancing.
     */
    public void updateCustomRoomName(String roomName) {
        mValues.put("room", roomName);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // nothing to do
    }

    @Override
    public void onPageSelected(final int position) {
        // Every page change recomputes the button labels and enabled states.
        setupIndicator();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // nothing to do
    }

    /**
     * Starts the camera with a new picture file as output. Nothing happens when no camera app
     * resolves the intent or the file cannot be created; the FileProvider authority is the package
     * name plus .fileprovider.
     */
    @Override
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = ChangePhotoDialogFragment.createImageFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (photoFile != null) {
                mUri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".fileprovider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    /**
     * Opens a chooser for any openable image; a missing handler is caught and only printed.
     */
    @Override
    public void choosePhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_CHOOSE_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restoreDefaultPhoto() {
        // Returns to the device's default cover and clears the stored image.
        mCover.setImageResource(DeviceUtils.getCover(mDevice));
        mValues.putNull("image");
    }

    public Device getDevice() {
        return mDevice;
    }

    public DeviceController getController() {
        return mController;
    }

    public ContentValues getValues() {
        return mValues;
    }

    public String getPairedRCUModelName() {
        return mPairedRCUModelName;
    }

    public String getInstallMode() {
        // A missing install mode extra is returned as an empty string, never null.
        return mInstallMode == null ? "" : mInstallMode;
    }

    /**
     * Recomputes the Previous and Next labels and enabled states for the current page. It runs on
     * page changes and connection events; on the Congratulations page for devices that are neither
     * mesh nor switch it also stores the row, or closes the wizard when provisioning reported an
     * error.
     */
    private void setupIndicator() {
        final int currentItemIndex = mPager.getCurrentItem();
        final Fragment currentFragment = mAdapter.getItem(currentItemIndex);
        final boolean isMesh = DeviceUtils.isMeshDevice(mDevice);
        final boolean isSwitch = DeviceUtils.isSwitch(mDevice);

        // Next starts enabled each time; the rules below may disable it again.
        mNext.setEnabled(true);
        // The intro page shows Skip during auto discovery and Cancel otherwise, with Continue on
        // Next.
        if (currentItemIndex == 0 && displayIntroScreen) {

            if (isAutoDiscovery) {
                mPrevious.setText(R.string.wizard_skip);
            } else {
                mPrevious.setText(R.string.cancel);
            }
            mNext.setText(R.string.wizard_continue);
        } else {
            // Example: page 0 without intro shows Cancel and Next; page 2 shows Previous and Next;
            // Congratulations shows Finish.
            mPrevious.setText(currentItemIndex > 0 ? R.string.previous : R.string.cancel);
            mNext.setText(currentFragment instanceof CongratulationsFragment ? R.string.finish : R.string.next);
        }

        if (isMesh || isSwitch) {
            // On the connection page Next needs a live link, except for Bluefi devices.
            if (currentFragment instanceof ConnexionStateFragment) {
                if(getDevice().isBluefiDevice()) {
                    mNext.setEnabled(true);
                } else {
                    mNext.setEnabled(mController.isConnected());
                }
            } else if(isSwitch && currentFragment instanceof DiscoverMeshLightFragment) {
                mPrevious.setEnabled(false);
                mNext.setEnabled(false);
                ((DiscoverMeshLightFragment) currentFragment).movedToFragment();
            } else if (isMesh && currentFragment instanceof CongratulationsFragment) {
                mPrevious.setEnabled(false);
            } else {
                mPrevious.setEnabled(true);
                mNext.setEnabled(true);
            }
        } else {
            if (currentFragment instanceof CongratulationsFragment) {
                // A provisioning error reaching Congratulations ends the wizard as cancelled
                // instead of storing the device.
                if (provisioningFragment != null && provisioningFragment.hasErrorOccured()) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                } else {
                    mPrevious.setEnabled(false);

                    // Device can be inserted in DB but it lacks its displayName, etc.
                    // business information until the user saves settings in DeviceSettingsActivity
                    databaseHelper.insert("devices", mValues);
                    databaseHelper.close();

                    // Devices with a pts property get an empty pts write once they reach
                    // Congratulations.
                    if(mDevice.getProperties().contains("pts")) {
                        mController.write("pts", "");
                    }
                }
            }
        }

        // Next stays disabled on the Fenrofen page regardless of the rules above; the fragment flow
        // re-enables it.
        if (currentFragment instanceof FenrofenProvisioningFragment) {
            mNext.setEnabled(false);
        }


        // Redraws the indicator for the new position.
        mIndicator.invalidate();
    }

    /**
     * Example: a free group id of 32770 is written to the device as 2. RCU and PIR devices get a
     * new group of their own; mesh lights get their room's group and, when added through a remote,
     * the remote's controller group as well.
     */
    private void setMeshGroup() {
        // controller group ids are stored with an offset of 32768
        if (DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice)) {
            // generates a new group id
            mGroupId = GroupUtils.getFreeGroupId(getApplicationContext());
            ((TelinkMeshController) mController).writeInternal(mDevice.meshId, "mesh_groups", true, (mGroupId - 32768));
        } else if (DeviceUtils.isMeshDevice(mDevice)) {
            if (mController instanceof BluefiController) {
                return; // Bluefi devices are not assigned to mesh groups
            }
            // The room group is looked up from the room name currently in the row.
            int roomId = RoomUtils.getRoomAddress(this, mValues.getAsString("room"));
            ((TelinkMeshController) mController).writeInternal(mDevice.meshId, "mesh_groups", true, roomId);

            if(mRemote != null) {
                // Fetch the group address associated with the discovered remote
                GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mRemote);

                if(groupItem != null) {
                    // Example: a remote group id of 32771 gives 3, which is both kept and written
                    // to the device.
                    mGroupId = groupItem.groupId - 32768;
                    ((TelinkMeshController) mController).writeInternal(mDevice.meshId, "mesh_groups", true, mGroupId);
                } else {
                    Log.e(getClass().getName(), "groupItem is null for remote " + mRemote);
                    FirebaseCrashlytics.getInstance().recordException(
                            new NullPointerException("AWOX_CAUGHT_EXCEPTION_GROUP_ITEM_NULL"));
                }
            }
        } else if(mDevice.modelName.equals("SCH-D")) {
            // Group assignment for SCH-D
            if (isMeshGroupSupported(mDevice)) {
                mGroupId = GroupUtils.getFreeGroupId(getApplicationContext());
                ((AwoxSmartSwitchController) mController).setMeshGroup(mGroupId);
            }
        }
    }

    /**
     * Only mesh devices get an address: the mesh id is derived from the MAC and written as two
     * bytes, low byte first. Example: mesh id 0x0A05 is written as 0x05 then 0x0A, and stored as
     * the string 2565.
     */
    private void setMeshAddress() {
        if (DeviceUtils.isMeshDevice(mDevice)) {
            mDevice.meshId = MeshUtils.createMeshId(this, mDevice.hardwareAddress);

            int lsb = mDevice.meshId & 0xff;
            int msb = (mDevice.meshId & 0xff00) >> 8;
            mController.write("mesh_address", (byte) lsb, (byte) msb);

            mValues.put("address", String.valueOf(mDevice.meshId));
        }
    }

    private void setMeshNetwork() {
        // Name, password and the MESH_LTK value come from getOrCreateMeshCredentials.
        Map<String, String> mesh = MeshCredentialsUtils.getOrCreateMeshCredentials(DeviceWizardActivity.this);
        final String name = mesh.get("MESH_NAME");
        final String password = mesh.get("MESH_PASSWORD");

        if(mController instanceof AwoxSmartSwitchController) {
            // Meshnetwork credentials are set directly though switch main scene setting
            notify(DeviceWizardActivity.this, "PROGRESS_MESSAGE");

            AwoxSmartSwitchController switchController = (AwoxSmartSwitchController) mController;
            switchController.setHomeMeshCredentials(name, password);
        } else { // "normal" mesh devices
            String ltk = mesh.get("MESH_LTK");
            // The stored model name is replaced by the one derived from the product id before the
            // write.
            mValues.put("modelName", Device.getModelNameFromProductId(mDevice.productId));
            // The outcome arrives as the mesh_network read in mListener.onRead.
            mController.write("mesh_network", name, password, ltk);
        }
    }

    public Fragment getCurrentFragment() {
        return mAdapter.getItem(mPager.getCurrentItem());
    }

    public void setIsLightDiscoveredWithRCU(boolean lightDiscoveredWithRCU) {
        isLightDiscoveredWithRCU = lightDiscoveredWithRCU;
    }

    public void setRoomType(final int type) {
        mRoomType = type;
    }

    private HashMap<Device, String> getUpdatableDevices() {
        return getUpdatableDevices(null);
    }

    /**
     * Rows are rebuilt as Fenrofen or plain devices from their model descriptor. Only the hardware
     * version is filled in before the update check. Each map value is the display name shown to
     * the user.
     */
    private HashMap<Device, String> getUpdatableDevices(Device aDevice) {
        HashMap<Device, String> devices = new HashMap<>();

        // With a device given, only that device is returned, labelled with the display name in the
        // row, and no update check is made.
        if(aDevice != null) {
            devices.put(aDevice, (String) mValues.get("displayName"));
        } else {
            Cursor cursor = databaseHelper.queryForAll("devices", null, null);
            while (cursor.moveToNext()) {
                String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
                DeviceDescriptor dd = DeviceDescriptor.getDeviceDescriptor(modelName);
                Device device;
                // A model with no descriptor is rebuilt as a plain Device.
                if(dd != null && dd.isFenrofenDevice) {
                    device = new FenrofenDevice(cursor.getString(cursor.getColumnIndex("uuid")),
                            cursor.getString(cursor.getColumnIndex("friendlyName")),
                            modelName);
                } else {
                    device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                            cursor.getString(cursor.getColumnIndex("friendlyName")),
                            modelName);
                }
                device.hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));

                boolean isUpdateAvailable = false;
                try {
                    isUpdateAvailable = DeviceUtils.isUpdateAvailable(device);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (isUpdateAvailable) {
                    devices.put(device, cursor.getString(cursor.getColumnIndex("displayName")));
                }
            }
            cursor.close();
        }

        return devices;
    }

    public boolean isReprovisioning() {
        return isReprovisioning;
    }

    public boolean pwdEntered() {
        return mPwdEnteredFlag;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_scanner_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Updates the device's MAC and the row; the value is stored as the device holds it after
     * setHardwareAddress.
     */
    public void setDeviceMACAddress(final String mac) {
        mDevice.setHardwareAddress(mac);
        mValues.put("macAddress", mDevice.hardwareAddress);
    }

    /**
     * The L4H status is forwarded to the provisioning page when there is one.
     */
    @Override
    public void onConnectedToL4H() {
        if(provisioningFragment != null) {
            provisioningFragment.setL4HCloudConnected(true);
        }
    }

    @Override
    public void onL4HConnectionError(final String errorMsg) {
        if(provisioningFragment != null) {
            provisioningFragment.setL4HCloudConnected(false);
        }
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Holds the wizard's fragment instances in the order added. getItem returns those same
     * instances, which lets the activity test the current page with instanceof and call into it;
     * pages can only be appended.
     */
    private static class Adapter extends FragmentPagerAdapter {

        private final ArrayList<Fragment> mFragments;

        public Adapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
            mFragments = new ArrayList<Fragment>();
        }

        public void add(final Fragment fragment) {
            mFragments.add(fragment);
            // Tells the pager the page count changed so an appended page becomes reachable.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(final int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Besides enabling, it toggles clickability and shows white text when enabled and gray when
     * disabled.
     */
    public void enableNextButton(boolean isEnabled) {
        mNext.setEnabled(isEnabled);
        mNext.setClickable(isEnabled);

        if(isEnabled) {
            mNext.setTextColor(Color.WHITE);
        } else {
            mNext.setTextColor(Color.GRAY);
        }
    }

    public boolean isAutoDiscovery() {
        return isAutoDiscovery;
    }

    private boolean isMeshGroupSupported(Device dev) {
        // Mesh group assignment for switches is disabled
        return false;
    }
}
