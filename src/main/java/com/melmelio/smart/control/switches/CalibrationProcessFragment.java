/*
 * Runs the timing step of shutter calibration. A tap on the dial or on the start button starts a
 * one-second ticker and tells the hosting ShutterCalibrationActivity to start; a second tap stops
 * both. mCalibrationStarted chooses between start and stop, while the enabled state of
 * mButtonStart acts as a lock: it is off for 500 ms after start, and it stays off after stop until
 * continueCalibration resets the screen for the next direction. The ticker reposts itself on
 * mChronoImage, so it runs until stopCalibration or onDestroy removes it.
 */
package com.melmelio.smart.control.switches;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.R;

public class CalibrationProcessFragment extends Fragment {

    public static int LAYOUT_ID = R.layout.fragment_calibration_process;

    @BindView(R.id.chrono) public FrameLayout mChronoFrame;
    @BindView(R.id.process_msg) public TextView mProcessMsg;
    @BindView(R.id.chrono_image_tick) public ImageView mChronoImageTick;
    @BindView(R.id.chrono_image) public ImageView mChronoImage;
    @BindView(R.id.seconds) public TextView mSecondsTextView;
    @BindView(R.id.button_start) public Button mButtonStart;

    ShutterCalibrationActivity parentCalibrationActivity;
    boolean mCalibrationStarted = false;
    boolean mDownFlag = false;

    /**
     * Degrees per tick; 60 ticks make a full turn, so the hand comes back to 0 every 60 seconds.
     */
    private static final float ANGLE_INCREMENT = 6.0f;
    private float mRotationAngle = 0.0f;
    private int mSecondsValue = 0;

    private Runnable mSecondRunnable = new Runnable() {
        @Override
        public void run() {
            // The angle advances only while the activity exists and is not finishing, but the
            // seconds count always advances.
            if (getActivity() != null && !getActivity().isFinishing()) {
                mRotationAngle += ANGLE_INCREMENT;
            }
            mSecondsValue++;

            // Wraps at a full circle: after 60 ticks the angle reaches 360 and is set back to 0.
            if (mRotationAngle >= 360.0f) {
                mRotationAngle = 0.0f;
            }

            mChronoImageTick.setRotation(mRotationAngle);
            mSecondsTextView.setText(StringUtils.getDurationAsDigitalClockString(mSecondsValue));

            // The runnable reposts itself, so a single postDelayed keeps it ticking once a second
            // until removeCallbacks is called.
            mChronoImage.postDelayed(this, 1000L);
        }
    };

    public CalibrationProcessFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, view);

        parentCalibrationActivity = (ShutterCalibrationActivity)getActivity();
        if (parentCalibrationActivity != null && parentCalibrationActivity.root_layout != null) {
            parentCalibrationActivity.root_layout.setPadding(0, 0, 0, 0);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mDownFlag = bundle.getBoolean("prepare_down");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (parentCalibrationActivity != null && parentCalibrationActivity.snackbarIsShown()) {
            parentCalibrationActivity.root_layout.setPadding(
                    0,
                    0,
                    0,
                    getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar)
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the self-reposting ticker so it no longer updates this fragment's views after
        // destruction.
        mChronoImage.removeCallbacks(mSecondRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (parentCalibrationActivity != null) {
            parentCalibrationActivity.root_layout.setPadding(0, 0, 0, 0);
        }
    }

    private void startCalibration() {
        mChronoImageTick.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), android.graphics.PorterDuff.Mode.SRC_IN);
        mChronoImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), android.graphics.PorterDuff.Mode.SRC_IN);
        // Disabled briefly so a quick second tap cannot stop the run right away; chronoFrameClick
        // checks the same state.
        mButtonStart.setEnabled(false);

        mButtonStart.postDelayed(new Runnable() {
            @Override
            public void run() {
                mButtonStart.setEnabled(true);
                mButtonStart.setText(R.string.stop);
            }
        }, 500L);
        mCalibrationStarted = true;

        // The first increment comes one full second after start.
        mChronoImage.postDelayed(mSecondRunnable, 1000L);
        if (parentCalibrationActivity != null) {
            parentCalibrationActivity.startCalibration(mDownFlag);
            if (mDownFlag) {
                parentCalibrationActivity.setScreenTitle(getString(R.string.calibration_down_title));
            }
        }
    }

    private void stopCalibration() {
        mChronoImageTick.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
        mChronoImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
        mCalibrationStarted = false;

        mChronoImageTick.setRotation(0.0f);
        mChronoImage.removeCallbacks(mSecondRunnable);

        if (parentCalibrationActivity != null) {
            parentCalibrationActivity.stopCalibration(mDownFlag);
        }
        // The button is left disabled after stopping, so neither it nor the dial reacts until
        // continueCalibration enables it again.
        mButtonStart.setEnabled(false);
    }

    /**
     * Resets the counters, label and title for the next direction. It uses
     * parentCalibrationActivity without a null check, so it must run after onCreateView.
     * mCalibrationStarted is already false after stopCalibration, so the next tap starts a new
     * run.
     */
    void continueCalibration(boolean downFlag) {
        mDownFlag = downFlag;
        mRotationAngle = 0.0f;
        mSecondsValue = 0;
        mSecondsTextView.setText(StringUtils.getDurationAsDigitalClockString(0));
        mButtonStart.setEnabled(true);
        mButtonStart.setText(R.string.start);

        if (mDownFlag) {
            mProcessMsg.setText(R.string.calibration_direction_down_start_msg);
            parentCalibrationActivity.setScreenTitle(getString(R.string.calibration_down_title));
        } else {
            mProcessMsg.setText(R.string.calibration_direction_up_start_msg);
            parentCalibrationActivity.setScreenTitle(getString(R.string.calibration_up_title));
        }
    }

    @OnClick(R.id.chrono)
    void chronoFrameClick() {
        // The dial has no disabled state of its own, so it copies the button's lock: taps are
        // ignored during the 500 ms after start and after stop.
        if (!mButtonStart.isEnabled()) {
            return;
        }
        if (!mCalibrationStarted) {
            startCalibration();
        } else {
            stopCalibration();
        }
    }

    @OnClick(R.id.button_start)
    void buttonStartClick() {
        if (!mCalibrationStarted) {
            startCalibration();
        } else {
            stopCalibration();
        }
    }
}
