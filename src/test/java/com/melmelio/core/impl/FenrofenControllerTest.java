/*
 * Drives FenrofenController through the app as CameraHome stages it. One test installs a new
 * camera, which must stop at the licence. The other takes a camera installed from another phone,
 * which the camera cloud reports offline, and requires that its connection is refused with the
 * offline error.
 */
package com.melmelio.core.impl;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.fenrofen.sdk.CameraCloud;
import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.camera.ui.CameraHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera's controller as the app's start joins it (see CameraHome): the install of a new
 * camera, which the licence stops, and a camera that is offline.
 */
@RunWith(RobolectricTestRunner.class)
public class FenrofenControllerTest {

    /**
     * A fresh staged camera home for each test, left after it so the next test does not inherit
     * its state.
     */
    private CameraHome mHome;

    @Before
    public void setUp() {
        mHome = new CameraHome();
    }

    @After
    public void tearDown() {
        mHome.leave();
    }

    @Test
    public void installStopsAtTheLicenceAndTheAccountGetsNoCamera() throws Exception {
        // The app's EZ mode sends the Wi-Fi to the camera in pairing mode.
        mHome.stopsAtTheLicence(mHome.addCamera(1));
    }

    @Test
    public void offlineCameraDoesNotConnect() throws Exception {
        mHome.installedFromAnotherPhone("Garden", "Gate camera");
        // Marked offline before the app starts, so the first connection attempt already meets the
        // offline camera.
        CameraCloud.get().setOnline(mHome.serial, false);
        SmartControlActivity home = mHome.start();
        ListView list = CameraHome.camerasList(home);
        // Position 1 is the camera's row in the list, and the same index is passed as the view
        // position and the id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The intent is the one the click started, so the device screen opens for that camera as
        // in the app.
        Robolectric.buildActivity(DeviceControlActivity.class, CameraHome.started(home, DeviceControlActivity.class)).setup();

        // A one-element array lets the anonymous listener write the status. Zero means nothing was
        // heard yet, and -1 means a disconnect came with no status.
        int[] disconnected = {0};
        FenrofenController controller = mHome.controller();
        controller.registerDeviceListener(new DeviceController.DeviceListener() {
            @Override
            public void onDisconnected(DeviceController c, int... status) {
                disconnected[0] = status.length > 0 ? status[0] : -1;
            }

            @Override
            public void onConnected(DeviceController c) {
            }

            @Override
            public void onWrite(DeviceController c, String property, Object... values) {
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
        // The wait ends as soon as any disconnect status has been recorded. The next lines then
        // require it to be the cloud's offline error, with neither a connection nor a preview left
        // running.
        idleUntil("the connection refused", () -> disconnected[0] != 0);
        assertEquals(CameraCloud.ERR_OFFLINE, disconnected[0]);
        assertFalse(controller.isConnected());
        assertFalse(controller.isPreviewing());
    }
}
