package com.melmelio.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenrofen.sdk.CameraCloud;
import com.fenrofen.sdk.FenrofenUser;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.callback.IAddDeviceCallback;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.fenrofen.common.Preference;
import com.melmelio.core.fenrofen.common.RequestListener;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.ppstrong.ppsplayer.PPSGLSurfaceView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A camera bound to the account, as the app joins it: login with the session token, the camera
 * list scan, the camera's controller, its connection and its live view. The camera cloud lives for
 * the whole run, so each test uses its own account and camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FenrofenControllerTest {

    /** Product tp of the IPCAM-FI02 camera. */
    private static final String TP = "700000010";

    private String mSerial;
    private final List<Device> mListed = new ArrayList<>();
    private final List<Object[]> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        FenrofenUtils.initFenrofenSdk();
        mSerial = "SN" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();

        final String[] login = new String[1];
        FenrofenUtils.login2("FR", "33", "r:" + UUID.randomUUID(), "secret", new RequestListener() {
            @Override
            public void onSuccess(String resultInfo) {
                login[0] = resultInfo;
            }

            @Override
            public void onError(int errorcode, String msg) {
                login[0] = "error " + errorcode;
            }

            @Override
            public void onItem(String key, int status) {
            }
        });
        idle();
        assertNotNull(login[0]);
        assertFalse(login[0], login[0].startsWith("error"));
        assertTrue(FenrofenUtils.isLogin());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds a new camera to the logged-in account and lists the account's cameras as the app does. */
    private FenrofenDevice bindAndScan() {
        CameraInfo info = new CameraInfo();
        info.setSnNum(mSerial);
        info.setDeviceUUID(mSerial.toLowerCase());
        info.setTp(TP);
        info.setVersion("2.1.0");
        info.setDevTypeID(1);
        final String[] bound = new String[1];
        FenrofenUser.getInstance().addDevice(info, 0, "Garden", "FR", this, new IAddDeviceCallback() {
            @Override
            public void onSuccess(int code, String message, String deviceId) {
                bound[0] = message;
            }

            @Override
            public void onError(int code, String error) {
                bound[0] = "error " + code;
            }
        });
        idle();
        assertEquals(mSerial, bound[0]);

        DeviceScanner scanner = DeviceScanner.getInstance();
        DeviceScanner.OnScanListener listener = new DeviceScanner.OnScanListener() {
            @Override
            public void onScan(DeviceScanner s, Device dev) {
                mListed.add(dev);
            }

            @Override
            public void onScanStarted(DeviceScanner s) {
            }

            @Override
            public void onScanFinished(DeviceScanner s) {
            }
        };
        scanner.registerOnScanListener(listener);
        scanner.startFenrofenScan();
        idle();
        scanner.unregisterOnScanListener(listener);

        FenrofenDevice camera = null;
        for (Device dev : mListed) {
            if (mSerial.equals(dev.uuid)) {
                camera = (FenrofenDevice) dev;
            }
        }
        assertNotNull("camera listed by the scan", camera);
        assertEquals(TP, camera.getCameraInfo().getTp());
        assertNotNull("bound camera has a host key", camera.getCameraInfo().getHostKey());
        assertTrue(DeviceManager.getInstance().getDeviceByUUID(mSerial) instanceof FenrofenDevice);
        return camera;
    }

    private FenrofenController controllerOf(FenrofenDevice camera) {
        DeviceController controller = DeviceManager.getInstance().getController(camera, false);
        assertTrue(controller instanceof FenrofenController);
        controller.registerDeviceListener(new DeviceController.DeviceListener() {
            @Override
            public void onConnected(DeviceController c) {
                mEvents.add(new Object[]{"connected"});
            }

            @Override
            public void onDisconnected(DeviceController c, int... status) {
                mEvents.add(new Object[]{"disconnected", status.length > 0 ? status[0] : null});
            }

            @Override
            public void onWrite(DeviceController c, String property, Object... values) {
                mEvents.add(new Object[]{property, values.length > 0 ? values[0] : null});
            }

            @Override
            public void onRead(DeviceController c, String property, Object... values) {
            }

            @Override
            public void onChange(DeviceController c, String property, Object... values) {
            }

            @Override
            public void onMtuChanged(int mtu, int status) {
            }
        });
        return (FenrofenController) controller;
    }

    private Object[] event(String name) {
        for (Object[] event : mEvents) {
            if (name.equals(event[0])) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void boundCameraIsListedAndItsLiveViewPlays() {
        FenrofenDevice camera = bindAndScan();
        FenrofenController controller = controllerOf(camera);

        controller.connect();
        idle();
        assertNotNull("connected", event("connected"));
        assertTrue(controller.isConnected());

        PPSGLSurfaceView view = new PPSGLSurfaceView(RuntimeEnvironment.getApplication(), 640, 360);
        controller.write("fenrofen_camera_start_stop_preview", view, true, true);
        idle();
        Object[] started = event("fenrofen_camera_start_stop_preview");
        assertNotNull("preview answered", started);
        assertEquals(FenrofenController.MESSAGE_ACTION_SUCCESS, started[1]);
        assertTrue(controller.isStartPreviewDone());
        assertTrue(controller.isPreviewing());
        assertEquals(PPSGLSurfaceView.COLOR_LIVE, view.getFrameColor());
    }

    @Test
    public void offlineCameraDoesNotConnect() {
        FenrofenDevice camera = bindAndScan();
        FenrofenController controller = controllerOf(camera);
        CameraCloud.get().setOnline(mSerial, false);
        idle();

        controller.connect();
        idle();
        assertEquals(null, event("connected"));
        Object[] disconnected = event("disconnected");
        assertNotNull("disconnection reported", disconnected);
        assertEquals(CameraCloud.ERR_OFFLINE, disconnected[1]);
        assertFalse(controller.isConnected());
        assertFalse(controller.isPreviewing());
    }

    @Test
    public void installStaysBehindTheLicence() throws Exception {
        // The pairing token the login fetched for the install search.
        String token = Preference.getPreference().getToken();
        assertNotNull(token);
        final String[] status = new String[1];
        FenrofenUtils.getInstance().getProvisioningAndLicenseStatus(token, new RequestListener() {
            @Override
            public void onSuccess(String resultInfo) {
                status[0] = resultInfo;
            }

            @Override
            public void onError(int errorcode, String msg) {
                status[0] = "error " + errorcode;
            }

            @Override
            public void onItem(String key, int s) {
            }
        });
        idle();
        assertNotNull(status[0]);
        assertFalse(new JSONObject(status[0]).getJSONObject("tokenInfo").getBoolean("isLicense"));
    }
}
