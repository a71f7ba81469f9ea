package com.melmelio.apprate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.core.impl.MeshHome;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.SmartControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Rating the app: the home screen offers it (a snackbar) once the app was launched three times,
 * three days after the first launch, and after three successful actions; and the rate dialog of
 * the apprate library, with the counts SmartControlActivity sets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRateTest {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String LAMP = "A4:C1:38:00:00:21";

    @After
    public void tearDown() {
        LocalHome.tearDown();
    }

    /** Moves the first-launch date back, as if it had happened that long ago. */
    private static void firstLaunchedAgo(long millis) {
        LocalHome.app().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - millis).commit();
    }

    /**
     * A successful action as the app counts it: the user opens the lamp from its row on the home
     * screen, then goes back.
     */
    private static void successfulAction(ActivityController<SmartControlActivity> home) {
        Intent lamp = LocalHome.tapDevice(home.get(), "Lamp");
        home.pause().stop();
        Robolectric.buildActivity(DeviceControlActivity.class, lamp).setup().get().onBackPressed();
        home.restart().resume();
        LocalHome.idle();
    }

    /** The rate snackbar shown on the home screen, or null. */
    private static View ratePrompt(Activity home) {
        return find(home.getWindow().getDecorView(), home.getString(com.melmelio.core.R.string.intro_rate_the_app,
                home.getString(com.melmelio.core.R.string.app_name)));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return (View) view.getParent();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void ratePromptAfterThreeLaunchesDaysAndActions_opensTheStore() throws InterruptedException {
        MeshHome.setUp();
        LocalHome.room("Kitchen", 5);
        MeshHome.bridgePlug("Kitchen");
        MeshHome.device("ESMLm-c9", "Lamp", "Kitchen", LAMP, 1);
        // Launched three times, the first four days ago; two successful actions.
        ActivityController<SmartControlActivity> first = MeshHome.home(LAMP);
        firstLaunchedAgo(4 * DAY_MILLIS);
        Robolectric.buildActivity(SmartControlActivity.class).setup();
        successfulAction(first);
        successfulAction(first);
        ActivityController<SmartControlActivity> home = Robolectric.buildActivity(SmartControlActivity.class).setup();
        LocalHome.idle();
        assertNull(ratePrompt(home.get()));

        // The third action: back on the home screen, it offers to rate the app.
        successfulAction(home);
        home.pause().resume();
        LocalHome.idle();
        View prompt = ratePrompt(home.get());
        prompt.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent store = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + LocalHome.app().getPackageName(), store.getDataString());
        LocalHome.idle();

        // Not again, however many actions follow.
        for (int i = 0; i < 3; i++) {
            successfulAction(home);
        }
        home.pause().resume();
        LocalHome.idle();
        assertNull(ratePrompt(home.get()));
    }

    @Test
    public void dialogWaitsForTheThirdLaunch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As SmartControlActivity.onCreate configures it, two launches, the first four days ago.
        AppRate appRate = AppRate.with(activity).setInstallDays(3).setLaunchTimes(3).setRemindInterval(30)
                .setShowLaterButton(true).setDebug(false);
        appRate.monitor();
        appRate.monitor();
        firstLaunchedAgo(4 * DAY_MILLIS);
        assertFalse(appRate.showRateDialogIfMeetsConditions(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        appRate.monitor();
        assertTrue(appRate.showRateDialogIfMeetsConditions(activity));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = Shadows.shadowOf(dialog);
        assertEquals(activity.getString(R.string.rate_dialog_title), shadow.getTitle().toString());
        assertEquals(activity.getString(R.string.rate_dialog_message), shadow.getMessage().toString());
        assertEquals(activity.getString(R.string.rate_dialog_cancel), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(activity.getString(R.string.rate_dialog_no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Rate opens the store page, and the dialog is not offered again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(appRate.shouldShowRateDialog());
    }
}
