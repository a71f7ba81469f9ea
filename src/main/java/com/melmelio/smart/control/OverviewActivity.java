/*
 * Runs a three-page introduction in a swipeable pager, with a dot indicator and Previous/Next
 * buttons beneath it. The nested adapter stores each page's fragment together with a window colour
 * and a status bar colour, and onPageScrolled blends those colours as the user drags between
 * pages. A button click moves one page, or closes the activity at either end, and each page
 * selection relabels the buttons through setupIndicator. onCreate wires the adapter and listeners
 * first, then setupViewPager adds the pages, then the buttons are labelled for the first page.
 */
package com.melmelio.smart.control;

import android.animation.ArgbEvaluator;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.smart.control.widget.CustomViewPager;
import com.melmelio.smart.control.widget.PagerCircleStrip;

import java.util.ArrayList;

public class OverviewActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private CustomViewPager mPager;
    private PagerCircleStrip mIndicator;
    private Button mPrevious;
    private Button mNext;
    private Adapter mAdapter;

    /**
     * Keeps three parallel lists indexed by page position. add appends to all three together, so
     * any position below getCount is valid in each list.
     */
    private static class Adapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = new ArrayList<>();
        private ArrayList<Integer> mWindowColors = new ArrayList<>();
        private ArrayList<Integer> mStatusBarColors = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment, int windowColor, int statusBarColor) {
            mFragments.add(fragment);
            mWindowColors.add(windowColor);
            mStatusBarColors.add(statusBarColor);
            // Tells the pager that the page count changed, because pages are added after
            // setAdapter has already run.
            notifyDataSetChanged();
        }

        int getWindowColor(int position) {
            return mWindowColors.get(position);
        }

        int getStatusBarColor(int position) {
            return mStatusBarColors.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview);
        mPager = findViewById(R.id.pager);
        mIndicator = findViewById(R.id.indicator);
        mPrevious = findViewById(R.id.previous);
        mNext = findViewById(R.id.next);
        mAdapter = new Adapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        mIndicator.setupWithViewPager(mPager);
        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);

        // Pages are added only after the adapter is attached. setupIndicator runs after them so
        // the button labels see the final page count.
        setupViewPager();
        setupIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == mPrevious) {
            int position = mPager.getCurrentItem();
            // On the first page the left button reads Skip, so clicking it closes the activity
            // instead of moving back.
            if (position > 0) {
                mPager.setCurrentItem(position - 1, true);
            } else {
                finish();
            }
        } else if (view == mNext) {
            // This is the index of the page after the current one. With three pages, a click on
            // the last page (index 2) gives 3, which is not below getCount, so the activity
            // finishes.
            int position = mPager.getCurrentItem() + 1;
            if (position < mAdapter.getCount()) {
                mPager.setCurrentItem(position, true);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Colours are blended between this page and the next by the drag fraction. For example, at
        // position 0 with positionOffset 0.5, the content background is halfway between the first
        // and second window colours. The last page has no next page, so the else branch applies
        // its own colours unblended.
        if (position < mAdapter.getCount() - 1) {
            ArgbEvaluator evaluator = new ArgbEvaluator();
            Integer fromColor = mAdapter.getWindowColor(position);
            Integer toColor = mAdapter.getWindowColor(position + 1);
            Integer nextColor = (Integer) evaluator.evaluate(positionOffset, fromColor, toColor);
            findViewById(android.R.id.content).setBackgroundColor(nextColor);
            fromColor = mAdapter.getStatusBarColor(position);
            toColor = mAdapter.getStatusBarColor(position + 1);
            nextColor = (Integer) evaluator.evaluate(positionOffset, fromColor, toColor);
            WindowCompat.setStatusBarColor(getWindow(), nextColor);
        } else {
            int nextColor = mAdapter.getWindowColor(position);
            findViewById(android.R.id.content).setBackgroundColor(nextColor);
            nextColor = mAdapter.getStatusBarColor(position);
            WindowCompat.setStatusBarColor(getWindow(), nextColor);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // The selected page changed, so the button labels are updated to match it.
        setupIndicator();
    }

    private void setupViewPager() {
        // Each page gets a fragment built from an image, a title and a summary resource, followed
        // by its window colour and its status bar colour. Only the third page uses the sync
        // fragment.
        mAdapter.add(OverviewFragment.instantiate(R.drawable.overview_devices, R.string.overview_devices_title, R.string.overview_devices_summary), 0xFF00838F, 0xFF006064);
        mAdapter.add(OverviewFragment.instantiate(R.drawable.overview_groups, R.string.overview_groups_title, R.string.overview_groups_summary), 0xFF00695C, 0xFF004D40);
        mAdapter.add(OverviewSyncFragment.instantiate(R.drawable.overview_sync, R.string.overview_sync_title, R.string.overview_sync_summary), 0xFF2E7D32, 0xFF1B5E20);
    }

    /**
     * Labels the left button Previous or Skip and the right button Next or Finish, based on the
     * current position. These labels match what onClick will do at that position, and the
     * indicator is redrawn afterwards.
     */
    private void setupIndicator() {
        int position = mPager.getCurrentItem();
        if (position > 0) {
            mPrevious.setText(R.string.previous);
        } else {
            mPrevious.setText(R.string.skip);
        }
        position++;
        if (position < mAdapter.getCount()) {
            mNext.setText(R.string.next);
        } else {
            mNext.setText(R.string.finish);
        }
        mIndicator.invalidate();
    }
}
