package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.google.android.material.tabs.TabLayout;
import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.model.Device;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/**
 * J4: a mesh light of the home opened from the device list, driven from its palette page down to
 * the node.
 */
@RunWith(RobolectricTestRunner.class)
public class LightControlTest {

    private static final String ADDRESS = "A4:C1:38:00:00:11";

    @Before
    public void setUp() {
        MeshHome.setUp();
    }

    @After
    public void tearDown() {
        MeshHome.tearDown();
    }

    @Test
    public void paletteShowsTheLightAndWritesBrightnessAndColourToIt() throws InterruptedException {
        Device light = MeshHome.add(ADDRESS, "ESMLm-c9", 1);
        MeshRadio.Node node = MeshRadio.getInstance().getNode(ADDRESS);
        node.power = 1;
        node.whiteBrightness = 64;
        MeshHome.entryPoint(light);

        DeviceControlActivity activity = LightScreen.open(light, "Desk lamp").get();
        assertEquals("Desk lamp", String.valueOf(activity.getSupportActionBar().getTitle()));
        // One tab per page the light offers, the palette among them.
        TabLayout tabs = activity.findViewById(R.id.pager_tab);
        assertEquals(6, tabs.getTabCount());
        assertEquals(activity.getString(R.string.palette), String.valueOf(tabs.getTabAt(1).getText()));
        LightScreen.tab(activity, R.string.palette);
        PaletteFragment palette = LightScreen.page(activity, PaletteFragment.class);
        assertNotNull(palette);
        SeekBar brightness = palette.getView().findViewById(R.id.brightness_seekbar);
        ColorTemperaturePicker picker = palette.getView().findViewById(R.id.color_temperature);
        // The light's own state, read on connection: white at half brightness.
        assertEquals(50, brightness.getProgress());
        assertEquals(50, picker.getTemperature());

        // The user lets go of the brightness slider at 30 %.
        brightness.setProgress(30);
        palette.onStopTrackingTouch(brightness);
        ShadowLooper.idleMainLooper();
        assertEquals(39, node.whiteBrightness);

        // and taps a colour in the upper band of the picker.
        float x = picker.getWidth() / 3f;
        float y = picker.getPaddingTop() + 2;
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        int color = picker.getColor();
        assertTrue(color != 0 && color != Color.WHITE);
        assertEquals(1, node.lightMode);
        assertEquals(Color.red(color), node.red);
        assertEquals(Color.green(color), node.green);
        assertEquals(Color.blue(color), node.blue);
        // Switching to colour carries the slider over as the colour brightness.
        assertEquals(37, node.colorBrightness);
        assertFalse(activity.isFinishing());

        // The light is switched off at the wall: the link drops and the screen closes.
        MeshRadio.getInstance().setOnline(ADDRESS, false);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
