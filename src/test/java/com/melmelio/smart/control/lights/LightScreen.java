package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The light's control screen as the device list opens it, and its pages.
 */
final class LightScreen {

    private LightScreen() {
    }

    /**
     * Taps the device's row on the home screen's device list and opens the screen it asks for; the
     * home screen goes to the background.
     */
    static ActivityController<DeviceControlActivity> open(ActivityController<SmartControlActivity> home, String name) {
        Intent intent = LocalHome.tapDevice(home.get(), name);
        home.pause().stop();
        ActivityController<DeviceControlActivity> controller = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        // Pages hear about the connected light a second after they attach.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return controller;
    }

    /**
     * Back from the screen to the home screen.
     */
    static void close(ActivityController<DeviceControlActivity> screen, ActivityController<SmartControlActivity> home) {
        screen.pause().stop().destroy();
        home.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the tab with this title.
     */
    static void tab(DeviceControlActivity activity, int title) {
        TabLayout tabs = activity.findViewById(R.id.pager_tab);
        TabLayout.Tab found = null;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (activity.getString(title).contentEquals(tabs.getTabAt(i).getText())) {
                found = tabs.getTabAt(i);
            }
        }
        assertNotNull("no tab " + activity.getString(title), found);
        found.select();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(DeviceControlActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T dialog(Fragment parent, Class<T> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }
}
