package com.melmelio.apprate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rate dialog with the counts SmartControlActivity sets: 3 launches (one monitor() per
 * onCreate), 3 days since the first launch, 30 days remind interval, "later" button shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppRateTest {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** As SmartControlActivity.onCreate configures and counts one launch. */
    private AppRate launch() {
        AppRate appRate = AppRate.with(activity)
                .setInstallDays(3)
                .setLaunchTimes(3)
                .setRemindInterval(30)
                .setShowLaterButton(true)
                .setDebug(false);
        appRate.monitor();
        return appRate;
    }

    /** Moves the first-launch date back, as if it had happened that long ago. */
    private void firstLaunchedAgo(long millis) {
        activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - millis).commit();
    }

    @Test
    public void dialogWaitsForTheThirdLaunch() {
        launch();
        AppRate appRate = launch();
        firstLaunchedAgo(4 * DAY_MILLIS);

        assertFalse(appRate.shouldShowRateDialog());
        assertFalse(appRate.showRateDialogIfMeetsConditions(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        appRate = launch();

        assertTrue(AppRate.with(activity.getApplicationContext()).shouldShowRateDialog());
        assertTrue(appRate.showRateDialogIfMeetsConditions(activity));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = Shadows.shadowOf(dialog);
        assertEquals(activity.getString(R.string.rate_dialog_title), shadow.getTitle().toString());
        assertEquals(activity.getString(R.string.rate_dialog_message), shadow.getMessage().toString());
        assertEquals(activity.getString(R.string.rate_dialog_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Button later = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.rate_dialog_cancel), later.getText().toString());
        assertEquals(activity.getString(R.string.rate_dialog_no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void dialogWaitsForTheThirdDay() {
        launch();
        launch();
        AppRate appRate = launch();

        // Three launches, all today.
        assertFalse(appRate.shouldShowRateDialog());
        assertFalse(appRate.showRateDialogIfMeetsConditions(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        firstLaunchedAgo(3 * DAY_MILLIS - 60_000);
        assertFalse(appRate.shouldShowRateDialog());

        firstLaunchedAgo(3 * DAY_MILLIS + 60_000);
        assertTrue(appRate.showRateDialogIfMeetsConditions(activity));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void laterWaitsTheRemindIntervalAndNoStopsForGood() {
        launch();
        launch();
        AppRate appRate = launch();
        firstLaunchedAgo(4 * DAY_MILLIS);

        assertTrue(appRate.showRateDialogIfMeetsConditions(activity));
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // "Later": 30 more days.
        assertFalse(launch().shouldShowRateDialog());

        Context context = activity.getApplicationContext();
        context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_remind_interval", System.currentTimeMillis() - 31 * DAY_MILLIS).commit();
        assertTrue(appRate.showRateDialogIfMeetsConditions(activity));
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // "No, thanks": never again.
        assertFalse(launch().shouldShowRateDialog());
    }
}
