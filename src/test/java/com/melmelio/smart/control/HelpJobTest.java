package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.Gravity;

import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.camera.ui.CamerasFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Help and support: the help desk from the drawer, and a page's own help.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {

    @Test
    public void helpFromTheDrawerAndFromAPage() {
        LocalHome.setUp();
        android.content.Intent cameras = new android.content.Intent(LocalHome.app(), SmartControlActivity.class)
                .putExtra("fragment", CamerasFragment.class.getName());
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class, cameras).setup().get();

        home.findViewById(R.id.drawer_help).performClick();
        AlertDialog desk = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(desk);
        assertTrue(desk.isShowing());
        assertEquals("Help", org.robolectric.Shadows.shadowOf(desk).getTitle().toString());
        desk.dismiss();

        // The cameras page's help explains its devices.
        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.help)));
        android.app.Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertNotNull(help.findViewById(android.R.id.content));
    }
}
