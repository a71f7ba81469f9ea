package com.melmelio.smart.control.camera.ui;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenrofen.sdk.CameraCloud;
import com.fenrofen.sdk.FenrofenSmartSdk;
import com.fenrofen.sdk.UserRequestManager;
import com.fenrofen.sdk.FenrofenUser;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.callback.IDevListCallback;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.MiscJobs;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.cloud.CloudJobs;
import com.ppstrong.ppsplayer.CameraPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A camera installed from another phone of the account, and this phone's app started from its
 * launcher: the camera cloud already holds the camera for the account, and the app's cloud (the
 * local Parse Server) its Device object, made over REST as the other phone's sync makes it. The
 * app signs in through its sign-in screen, syncs, logs in to the camera cloud and lists the
 * camera itself. For an install, the camera is instead new, in pairing mode near the phone.
 */
public final class CameraHome {

    /** Product tp of the IPCAM-RI02 camera, which pans and tilts. */
    public static final String TP = "700000020";

    final String email = CloudJobs.uniqueEmail();
    public final String serial = "SN" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
    /** The camera: installed from another phone, or near this one in pairing mode. */
    public final CameraInfo info = new CameraInfo();
    CameraCloud.Camera camera;
    /** The home Wi-Fi of this run. */
    public final String wifi = "Home-" + serial;
    /** The camera's hotspot, named as the app knows them. */
    public final String hotspot = "STRN-" + serial;
    /** The camera's screen, as the Cameras page opened it. */
    ActivityController<DeviceControlActivity> cameraScreen;

    /** A fresh process: the app's and the camera SDK's singletons made again for this test's application. */
    public CameraHome() {
        CloudJobs.freshProcess();
        ReflectionHelpers.setStaticField(FenrofenSmartSdk.class, "sContext", null);
        ReflectionHelpers.setStaticField(FenrofenUtils.class, "mUniqueInstance", null);
        UserRequestManager.getInstance().removeUser();
        MiscJobs.wifi(true);
        phoneJoins(wifi);
        info.setSnNum(serial);
        info.setDeviceUUID(serial.toLowerCase());
        info.setTp(TP);
        info.setVersion("2.1.0");
        info.setDevTypeID(1);
        // A current camera: its settings go through the cloud's IoT hub, and it pans and tilts.
        info.setProtocolVersion(4);
        info.setVer(15);
        info.setSpp(3);
        info.setPwm(1);
        info.setPtz(1);
    }

    /** An account made and verified outside the app, without camera. */
    public CameraHome account() throws Exception {
        CloudJobs.createVerifiedUser(email, "Ada", "Lovelace");
        return this;
    }

    /** The account, with the camera that another phone of it installed in the room under the name. */
    public CameraHome installedFromAnotherPhone(String room, String name) throws Exception {
        account();
        camera = CameraCloud.get().installed(email, CloudJobs.PASSWORD, info, name);
        CloudJobs.save(CloudJobs.login(email), "Device", new JSONObject().put("uuid", serial)
                .put("friendlyName", "IPCAM-RI02").put("modelName", "IPCAM-RI02").put("displayName", name).put("room", room)
                .put("syncable", true));
        return this;
    }

    /** The phone joins that Wi-Fi, and the system tells the app. */
    public static void phoneJoins(String ssid) {
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(ssid);
        shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** From the launcher through the sign-in screen and the first sync to the home screen. */
    public SmartControlActivity start() throws Exception {
        SmartControlActivity activity = Robolectric.buildActivity(SmartControlActivity.class, CloudJobs.launchAndSignIn(email)).setup().get();
        idleUntil("the camera cloud login", FenrofenUtils::isLogin);
        return activity;
    }

    /** The home screen's Cameras page, opened from the drawer. */
    public static CamerasFragment camerasPage(SmartControlActivity home) {
        LocalHome.drawer(home, 3);
        idleUntil("the cameras page", () -> camerasFragment(home) != null);
        return camerasFragment(home);
    }

    static CamerasFragment camerasFragment(SmartControlActivity home) {
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof CamerasFragment && fragment.isResumed() ? (CamerasFragment) fragment : null;
    }

    /** The home screen's Cameras page, once it lists the camera, reached through the scan. */
    public static ListView camerasList(SmartControlActivity home) {
        camerasPage(home);
        ListView list = home.findViewById(android.R.id.list);
        idleUntil("the camera listed", () -> list.getAdapter().getCount() == 2
                && ((DeviceItem) list.getAdapter().getItem(1)).device.isValid());
        return list;
    }

    /** The next screen the activity started of that class. */
    public static Intent started(Activity activity, Class<?> screen) {
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            if (screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** From the launcher to the camera's screen, tapped on the Cameras page, once its live view plays. */
    public DeviceControlActivity openCamera() throws Exception {
        SmartControlActivity home = start();
        ListView list = camerasList(home);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        cameraScreen = Robolectric.buildActivity(DeviceControlActivity.class, started(home, DeviceControlActivity.class)).setup();
        idleUntil("the live view", () -> controller().isPreviewing());
        return cameraScreen.get();
    }

    public FenrofenController controller() {
        return (FenrofenController) DeviceManager.getInstance().getController(DeviceManager.getInstance().getDeviceByUUID(serial), false);
    }

    /** The page of that class on the camera's screen. */
    public static <T extends Fragment> T page(DeviceControlActivity control, Class<T> type) {
        for (Fragment fragment : control.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The account without camera, and the camera reset to pairing mode near the phone; from the
     * app's start to the camera install, tapped on the Cameras page, in that mode (0 QR code, 1 EZ,
     * 2 hotspot), at the step the Wi-Fi screen hands on to once the phone's internet access is
     * checked.
     */
    public CameraDiscoveryActivity addCamera(int mode) throws Exception {
        account();
        CameraPlayer.pairingMode(info, hotspot);
        // The phone lets the app read the Wi-Fi's name.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SmartControlActivity home = start();
        CamerasFragment page = camerasPage(home);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        CameraDiscoveryActivity install = Robolectric.buildActivity(CameraDiscoveryActivity.class,
                started(home, CameraDiscoveryActivity.class)).setup().get();
        install.continueDiscovery("Wi-Fi-pass-1", mode);
        return install;
    }

    /**
     * The search that the activity started on the phone's network until the licence query answers:
     * the camera found, without licence. It starts no install wizard, and the account holds no
     * camera.
     */
    public void stopsAtTheLicence(Activity from) {
        FenrofenDevice[] found = new FenrofenDevice[1];
        DeviceScanner.getInstance().registerOnScanListener(new DeviceScanner.OnScanListener() {
            @Override
            public void onScan(DeviceScanner scanner, Device device) {
                found[0] = serial.equals(device.uuid) ? (FenrofenDevice) device : found[0];
            }

            @Override
            public void onScanStarted(DeviceScanner scanner) {
            }

            @Override
            public void onScanFinished(DeviceScanner scanner) {
            }
        });
        DioScannerActivity search = Robolectric.buildActivity(DioScannerActivity.class, started(from, DioScannerActivity.class)).setup().get();
        idleUntil("the licence query's answer", () -> found[0] != null);
        assertEquals(0, found[0].isValidLicense());
        assertNull(shadowOf(search).getNextStartedActivity());
        int[] held = {-1};
        FenrofenUser.getInstance().getDevList(this, new IDevListCallback() {
            @Override
            public void onSuccess(com.fenrofen.sdk.bean.FenrofenDevice cameras) {
                held[0] = cameras.getIpcs().size();
            }

            @Override
            public void onError(int code, String error) {
            }
        });
        idleUntil("the account's cameras", () -> held[0] >= 0);
        assertEquals(0, held[0]);
    }

    /** Leaves nobody signed in, and the account gone from the app's cloud. */
    public void leave() {
        CloudJobs.leave(email);
    }
}
