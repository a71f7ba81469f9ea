/*
 * Checks that the rescue screen, started over a home of two mesh lights behind a bridge plug,
 * shows an enabled start button. Pressing it must open a rescue window on each light node and show
 * the help view. The window is checked through each simulated node's rescueUntil, which must be at
 * least 15 seconds after a time taken just before the click.
 */
package com.melmelio.smart.control.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melmelio.core.impl.MeshHome;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.RescuePebbleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * J11, rescue of a wall switch: every light of the home mesh opens its rescue window, through the
 * mesh entry point.
 */
@RunWith(RobolectricTestRunner.class)
public class RescuePebbleTest {

    /**
     * The lights are registered under these addresses and looked up by them after the click.
     */
    private static final String[] LIGHTS = {"A4:C1:38:00:00:61", "A4:C1:38:00:00:62"};

    @Before
    public void setUp() {
        MeshHome.setUp();
    }

    @After
    public void tearDown() {
        MeshHome.tearDown();
    }

    @Test
    public void startOpensTheRescueWindowOnEveryLight() throws InterruptedException {
        LocalHome.room("Hall", 2);
        MeshHome.bridgePlug("Hall");
        for (int i = 0; i < LIGHTS.length; i++) {
            // The fifth argument differs per light, 1 and 2.
            MeshHome.device("ESMLm-c9", "Light " + i, "Hall", LIGHTS[i], i + 1);
        }
        MeshHome.home(LIGHTS);

        RescuePebbleActivity activity = Robolectric.buildActivity(RescuePebbleActivity.class).setup().get();
        // One simulated second lets delayed start-up work run before the button is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View start = activity.findViewById(R.id.start_rescue_pebble);
        assertTrue(start.isShown());
        assertTrue(start.isEnabled());

        // Taken before the click, so rescueUntil >= before + 15000 holds however long the click
        // takes.
        long before = System.currentTimeMillis();
        assertTrue(start.performClick());
        ShadowLooper.idleMainLooper();

        for (String light : LIGHTS) {
            assertTrue(MeshRadio.getInstance().getNode(light).rescueUntil >= before + 15000);
        }
        // The help view is shown once the rescue has started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help).getVisibility());
    }
}
