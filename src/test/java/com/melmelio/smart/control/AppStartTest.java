package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.LifecycleHandler;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Thread.UncaughtExceptionHandler mHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        // The launcher installs the app's crash handler, which restarts the app and ends the process.
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    @Test
    public void launcherStartsTheAppAndReachesTheSignInScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SmartControlApplication);
        // The start-up the Application runs before any screen.
        assertEquals(BuildConfig.ACCOUNT_TYPE, ConfigHelper.ACCOUNT_TYPE);
        assertEquals(BuildConfig.AUTHORITY, ConfigHelper.AUTORITY);
        assertEquals(app, SingletonApplication.INSTANCE.getApplicationContext());
        assertNull(ParseUser.getCurrentUser());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class, launch).create();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
        // at once the test's own again: a thread an earlier test left must not end the test run
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
        SplashScreenActivity splash = controller.start().postCreate(null).resume().visible().get();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.log_in).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_address).getVisibility());
        // The started screen counts as the app in front, which cloud sync requests wait for.
        assertTrue(LifecycleHandler.isApplicationVisible());
    }
}
