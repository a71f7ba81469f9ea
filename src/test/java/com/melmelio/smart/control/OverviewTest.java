package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.smart.control.cloud.Authenticator;
import com.melmelio.smart.control.cloud.CloudJobs;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The first-run overview: the first start of the app after sign-in shows it before the home
 * screen's update check; three pages (devices, groups, synchronisation) with Skip/Previous and
 * Next/Finish buttons; the last page offers to log in when the phone holds no account for the
 * signed-in user. Later starts go straight to the update check.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    private String mEmail;

    @After
    public void tearDown() {
        CloudJobs.leave(mEmail);
        LocalHome.tearDown();
    }

    private static Fragment page(OverviewActivity overview) {
        ViewPager pager = overview.findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static void tap(OverviewActivity overview, int button) {
        overview.findViewById(button).performClick();
        LocalHome.idle();
    }

    private static String label(OverviewActivity overview, int button) {
        return ((Button) overview.findViewById(button)).getText().toString();
    }

    /** The home screen that the sign-in screen started, shown; 6 s pass, as the update check waits 5 s. */
    private static SmartControlActivity home(Activity signIn) {
        Intent started = shadowOf(signIn).getNextStartedActivity();
        assertEquals(SmartControlActivity.class.getName(), started.getComponent().getClassName());
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class, started).setup().get();
        LocalHome.idle(6000);
        return home;
    }

    /** The update check ran: the update pop-up was postponed, so the check only starts the beacons. */
    private static boolean updateCheckRan() {
        return ReflectionHelpers.getField(LocalHome.app(), "mBeaconManager") != null;
    }

    @Test
    public void firstStartAfterSignInShowsTheOverview_thenTheUpdateCheck() throws Exception {
        LocalHome.app().getSharedPreferences("UPDATE_POP_UP", 0).edit()
                .putLong("UPDATE_POP_UP_DATE", System.currentTimeMillis()).commit();
        mEmail = CloudJobs.uniqueEmail();
        SmartControlActivity home = home(CloudJobs.signInNewAccount(mEmail));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(OverviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Constants.REQUEST_CODE_OVERVIEW, started.requestCode);
        // The update check waits for the overview.
        assertFalse(updateCheckRan());

        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class, started.intent).setup().get();
        LocalHome.idle();
        assertEquals(Arrays.asList(overview.getString(R.string.overview_devices_title), overview.getString(R.string.overview_devices_summary)),
                LocalHome.texts(page(overview).getView()));
        assertEquals(overview.getString(R.string.skip), label(overview, R.id.previous));
        tap(overview, R.id.next);
        assertEquals(overview.getString(R.string.overview_groups_title), LocalHome.texts(page(overview).getView()).get(0));
        assertEquals(overview.getString(R.string.previous), label(overview, R.id.previous));
        tap(overview, R.id.next);
        assertEquals(OverviewSyncFragment.class, page(overview).getClass());
        assertEquals(overview.getString(R.string.finish), label(overview, R.id.next));
        // The signed-in user's account is on the phone: no log-in link.
        assertEquals(View.GONE, page(overview).getView().findViewById(R.id.log_in).getVisibility());
        tap(overview, R.id.previous);
        assertEquals(overview.getString(R.string.overview_groups_title), LocalHome.texts(page(overview).getView()).get(0));
        tap(overview, R.id.next);
        tap(overview, R.id.next);
        assertTrue(overview.isFinishing());

        // Back on the home screen, the update check runs.
        shadowOf(home).receiveResult(started.intent, shadowOf(overview).getResultCode(), null);
        LocalHome.idle(6000);
        assertTrue(updateCheckRan());

        // The next start goes home, and to the update check, without the overview.
        ((SmartControlApplication) LocalHome.app()).disableBeaconRegionBootstrap();
        shadowOf(LocalHome.app()).clearNextStartedActivities();
        SmartControlActivity again = home(CloudJobs.startLogin());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(updateCheckRan());
    }

    @Test
    public void syncPageOffersToLogInWithoutTheUsersAccount_andSkipLeaves() {
        LocalHome.setUp();
        // The user removed the app's account from the phone's settings.
        AccountManager.get(LocalHome.app()).removeAccountExplicitly(
                new Account(ParseUser.getCurrentUser().getEmail(), Authenticator.ACCOUNT_TYPE));
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        ((ViewPager) overview.findViewById(R.id.pager)).setCurrentItem(2);
        LocalHome.idle();
        assertEquals(View.VISIBLE, page(overview).getView().findViewById(R.id.log_in).getVisibility());

        // Skip leaves from the first page.
        overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        tap(overview, R.id.previous);
        assertTrue(overview.isFinishing());
    }
}
