package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The first-run overview: three pages (devices, groups, synchronisation) with Skip/Previous and
 * Next/Finish buttons; the last page offers to log in when the phone holds no account for the
 * signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    @Before
    public void setUp() {
        LocalHome.setUp();
    }

    @After
    public void tearDown() {
        LocalHome.tearDown();
    }

    private static OverviewActivity open() {
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        LocalHome.idle();
        return overview;
    }

    private static Fragment page(OverviewActivity overview) {
        ViewPager pager = overview.findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    @Test
    public void overview_pagesThroughDevicesGroupsAndSync() {
        OverviewActivity overview = open();
        Button previous = overview.findViewById(R.id.previous);
        Button next = overview.findViewById(R.id.next);

        assertEquals(Arrays.asList(overview.getString(R.string.overview_devices_title), overview.getString(R.string.overview_devices_summary)),
                LocalHome.texts(page(overview).getView()));
        assertEquals(overview.getString(R.string.skip), previous.getText().toString());
        next.performClick();
        LocalHome.idle();
        assertEquals(overview.getString(R.string.overview_groups_title), LocalHome.texts(page(overview).getView()).get(0));
        assertEquals(overview.getString(R.string.previous), previous.getText().toString());
        next.performClick();
        LocalHome.idle();
        assertEquals(OverviewSyncFragment.class, page(overview).getClass());
        assertEquals(overview.getString(R.string.finish), next.getText().toString());
        previous.performClick();
        LocalHome.idle();
        assertEquals(overview.getString(R.string.overview_groups_title), LocalHome.texts(page(overview).getView()).get(0));
        next.performClick();
        LocalHome.idle();
        next.performClick();
        assertTrue(overview.isFinishing());

        // Skip leaves from the first page
        overview = open();
        ((Button) overview.findViewById(R.id.previous)).performClick();
        assertTrue(overview.isFinishing());
    }

    @Test
    public void syncPage_offersToLogIn_unlessTheUsersAccountIsOnThePhone() {
        OverviewActivity overview = open();
        ((ViewPager) overview.findViewById(R.id.pager)).setCurrentItem(2);
        LocalHome.idle();
        assertEquals(View.VISIBLE, page(overview).getView().findViewById(R.id.log_in).getVisibility());

        shadowOf(AccountManager.get(LocalHome.app())).addAccount(new Account(LocalHome.signIn().getEmail(), BuildConfig.ACCOUNT_TYPE));
        overview = open();
        ((ViewPager) overview.findViewById(R.id.pager)).setCurrentItem(2);
        LocalHome.idle();
        assertEquals(View.GONE, page(overview).getView().findViewById(R.id.log_in).getVisibility());
        assertFalse(overview.isFinishing());
    }
}
