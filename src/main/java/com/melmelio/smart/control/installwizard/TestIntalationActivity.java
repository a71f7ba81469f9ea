/*
 * Hosts the three-page range test, one TestInstalationFragment per layout, and keeps the screen on
 * and a partial wake lock held while the activity lives. Each page's confirm button calls
 * nextFragment, which shows the next page or, from the last page, finishes with RESULT_OK. Back
 * pops the fragment back stack and finishes with RESULT_CANCELED once the stack is empty.
 * mCurrentFragmentIndex tracks the visible page and is saved across recreation.
 */
package com.melmelio.smart.control.installwizard;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

public class TestIntalationActivity extends ToolbarActivity {
    public static int LAYOUT_ID = R.layout.activity_test_instalation;
    List<Fragment> mFragments = new ArrayList<Fragment>(4);
    int mCurrentFragmentIndex = 0;
    PowerManager.WakeLock wakelock = null;
    private static final String STATE_CURRENT_FRAGMENT_INDEX = "current_fragment_index";

    /**
     * The lock is created once and reused; it is acquired without a timeout and released in
     * onDestroy.
     */
    private void acquireWakeLock() {
        if (wakelock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        }
        wakelock.acquire();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().getExtras();
        mFragments.add(new TestInstalationFragment());
        mFragments.add(new TestInstalationFragment(R.layout.fragment_test_prepare_notif_instalation));
        mFragments.add(new TestInstalationFragment(R.layout.fragment_test_confirm_notif_instalation));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a fresh launch shows page 0; on recreation the fragment manager restores the shown
        // page, so only the index is read back.
        if (savedInstanceState == null) {
            displayFragment(0);
        } else {
            mCurrentFragmentIndex = savedInstanceState.getInt(STATE_CURRENT_FRAGMENT_INDEX, 0);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        acquireWakeLock();

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_FRAGMENT_INDEX, mCurrentFragmentIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wakelock != null)
            wakelock.release();
    }


    public void setScreenTitle(final String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }

    /**
     * With three pages the index goes 0 to 1 to 2, and a confirm on page 2 finishes with
     * RESULT_OK.
     */
    public void nextFragment() {

        if (mCurrentFragmentIndex < mFragments.size() - 1) {
            displayFragment(++mCurrentFragmentIndex);
        } else if (mCurrentFragmentIndex == mFragments.size() - 1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void prevFragment() {
        if (mCurrentFragmentIndex > 0) {
            --mCurrentFragmentIndex;
            displayFragment(mCurrentFragmentIndex);
        }

    }

    private void displayFragment(final int index) {
        if (index >= 0 && index < mFragments.size()) {


            setScreenTitle(getString(R.string.bell_range_test));
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Each page is pushed onto the back stack so back returns to the previous one.
            // commitAllowingStateLoss lets the commit proceed even after the state has been saved.
            fragmentTransaction.replace(R.id.container, mFragments.get(index)).addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super has already popped one entry. If none remain, the first page was just removed and
        // the activity cancels; otherwise the index steps back to match the page now shown.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            mCurrentFragmentIndex--;
        }
    }
}
