/*
 * Base class for fragments hosted by a DeviceControlActivity. It registers with the host on
 * attach, deregisters on detach, and forwards item, controller and doorbell lookups to the host.
 * It also opens the power-state preferences. Its blocking overlay works in steps: blockUI shows
 * progress_bar_owner at once and the progress bar one second later, then hides both after a
 * timeout, while releaseUI can end the block early. Empty device and state hooks are left for
 * subclasses to override.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Item;

import java.util.ArrayList;

public abstract class DeviceControlFragment extends DeviceListenerFragment implements InternalStateChanged {
    private static String TAG = DeviceControlFragment.class.getSimpleName();

    protected DeviceControlActivity mActivity;
    protected SharedPreferences mPreferences;
    protected LinearLayout mProgressBarOwner;
    protected ProgressBar mProgressBar;
    protected boolean mBlocUIFlag = false;
    /**
     * Default timeout in milliseconds, counted from the moment the progress bar appears.
     */
    private static int DELAY_PROGRESS_TIMEOUT = 5000;
    protected int mProgressTimeoutDelay = DELAY_PROGRESS_TIMEOUT;

    /**
     * Bound to the looper of the thread that constructs the fragment; both runnables run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted by blockUI one second after blocking. It reads mProgressTimeoutDelay only when it
     * runs, so a timeout set by blockUI(int) right after blockUI still applies.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                // Hide the progress bar again after the timeout
                mHandler.postDelayed(mProgressTimeout, mProgressTimeoutDelay);
            }
        }
    };

    /**
     * Ends a block by cancelling any pending show or timeout and hiding both views. releaseUI runs
     * it directly.
     */
    private final Runnable mProgressTimeout = new Runnable() {
        @Override
        public void run() {
            if (mProgressBar != null && mProgressBarOwner != null) {
                mHandler.removeCallbacks(mShowProgress);
                mHandler.removeCallbacks(mProgressTimeout);
                mProgressBar.setVisibility(View.GONE);
                mProgressBarOwner.setVisibility(View.GONE);
                mBlocUIFlag = false;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a DeviceControlActivity, or this cast throws ClassCastException.
        mActivity = (DeviceControlActivity) activity;
        mActivity.onAttach(this);

        mPreferences = activity.getSharedPreferences(PowerStatePreferences.PREFS_NAME, Activity.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mActivity.onDetach(this);
        // getItem, getControllers and isDoorbell dereference mActivity, so they work only between
        // onAttach and onDetach.
        mActivity = null;
    }

    public void deviceOffline() {}

    public void deviceOnline() {}

    protected void blockUI() {
        mProgressTimeoutDelay = DELAY_PROGRESS_TIMEOUT;
        // When the layout lacks either view, nothing is blocked and mBlocUIFlag stays false.
        if(mProgressBar != null && mProgressBarOwner != null) {
            mProgressBarOwner.setVisibility(View.VISIBLE);
            mProgressBarOwner.setClickable(true);
            mBlocUIFlag = true;
            // Show the progress bar after a one second delay
            mHandler.postDelayed(mShowProgress, 1000);
        }
    }

    /**
     * blockUI resets the delay to the default, so this assignment must come after it. For example,
     * blockUI(10000) shows the bar at one second and hides everything at eleven seconds.
     */
    protected void blockUI(int timeout) {
        this.blockUI();
        mProgressTimeoutDelay = timeout;
    }


    protected void releaseUI() {
        // Does nothing unless a block is active.
        if(mBlocUIFlag) {
            mProgressTimeout.run();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBlocUIFlag = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Either view may be absent from a subclass layout, which leaves the field null and
        // disables blocking.
        mProgressBarOwner = (LinearLayout) view.findViewById(R.id.progress_bar_owner);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    public Item getItem() {
        return mActivity.getItem();
    }

    public ArrayList<DeviceController> getControllers() {
        return mActivity.getControllers();
    }

    protected boolean isDoorbell() {
        return mActivity.mIsDoorbell;
    }

    public void readOfflineProperties() {}

    @Override
    public void onInternalStateChanged(InternalStateChanged.STATE_FIELD field, String value) {
        // To be overridden by fragments
    }
}
