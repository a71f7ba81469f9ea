/*
 * Drives a shutter details screen: a draggable level image, six preset buttons and a calibration
 * prompt, kept in step with one device or a group of devices. Values arrive two ways: through
 * onRead after the controllers are asked to read calibration keys, and through a local broadcast
 * whose gateway controller reports the shutter's level, movement state and reset flag. While the
 * shutter moves, a runnable that reposts itself scrolls the level image one pixel per tick, timed
 * from the calibrated up or down time. User input goes back out as writes of
 * "calibration_open_level", either from a preset click or from the end of a drag. Several boolean
 * flags and two -1 sentinels, shared by the touch listener, the receiver and the click handler,
 * decide whether a broadcast may animate, snap or leave the image alone.
 */
package com.melmelio.smart.control.plugs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.switches.ShutterCalibrationActivity;

public class DetailsDioDeviceFragment extends DeviceControlFragment implements View.OnClickListener {

    private static final String TAG = DetailsDioDeviceFragment.class.getSimpleName();
    public static int LAYOUT_ID = R.layout.fragment_details_dio;

    private final Handler mHandler = new Handler();

    /**
     * One spinner per preset, shown on the clicked preset until the animation reaches the
     * requested level or resetPresetIcons hides it.
     */
    @BindView(R.id.progress_bar_0)ProgressBar progress_bar_0;
    @BindView(R.id.progress_bar_5)ProgressBar progress_bar_5;
    @BindView(R.id.progress_bar_25)ProgressBar progress_bar_25;
    @BindView(R.id.progress_bar_50)ProgressBar progress_bar_50;
    @BindView(R.id.progress_bar_75)ProgressBar progress_bar_75;
    @BindView(R.id.progress_bar_100)ProgressBar progress_bar_100;

    /**
     * Preset buttons for open levels 0, 5, 25, 50, 75 and 100; a selected preset is tinted with
     * the main color and gets the selected round background, the others are white on the plain
     * background.
     */
    @BindView(R.id.shutter_open_0)ImageView shutter_open_0;
    @BindView(R.id.shutter_open_5)ImageView shutter_open_5;
    @BindView(R.id.shutter_open_25)ImageView shutter_open_25;
    @BindView(R.id.shutter_open_50)ImageView shutter_open_50;
    @BindView(R.id.shutter_open_75)ImageView shutter_open_75;
    @BindView(R.id.shutter_open_100)ImageView shutter_open_100;

    @BindView(R.id.shutter_open_0_bg)FrameLayout shutter_open_0_bg;
    @BindView(R.id.shutter_open_5_bg)FrameLayout shutter_open_5_bg;
    @BindView(R.id.shutter_open_25_bg)FrameLayout shutter_open_25_bg;
    @BindView(R.id.shutter_open_50_bg)FrameLayout shutter_open_50_bg;
    @BindView(R.id.shutter_open_75_bg)FrameLayout shutter_open_75_bg;
    @BindView(R.id.shutter_open_100_bg)FrameLayout shutter_open_100_bg;

    @BindView(R.id.do_calibration)TextView do_calibration;
    @BindView(R.id.calibrated_msg)TextView calibrated_msg;
    @BindView(R.id.no_calibrated)FrameLayout no_calibrated;

    @BindView(R.id.root_layout) FrameLayout mRoot;

    @BindView(R.id.parent_shutter)FrameLayout mParentShutter;
    @BindView(R.id.shutter_level) ImageView mShutterLevel;

    @BindView(R.id.shutter_up_sign) ImageView mShutterUpSign;
    @BindView(R.id.shutter_down_sign) ImageView mShutterDownSign;

    /**
     * Current open level in percent, or -1 while the shutter is moving or not yet known; onClick
     * uses it to ignore a click on the preset that already matches.
     */
    int mShutterOpenLevel = -1;
    /**
     * Target level of the running animation, or -1 when there is none; the animation runnable
     * stops and hides the spinners once the image reaches it.
     */
    int mRequestedOpenLevel = -1;

    /**
     * Sticky not-calibrated flag: reads and broadcasts only OR into it, so one device of a group
     * reporting reset keeps the banner shown until the calibration button clears it.
     */
    boolean mReset = false;
    /**
     * Whether a moving-state broadcast may start the animation; a touch-down clears it and
     * mResetAnimationFlag restores it 1.5 seconds after a stop.
     */
    boolean mAnimationFlag = true;
    /**
     * True while the user's finger is on the level image, so a stop broadcast does not snap the
     * image under the finger.
     */
    boolean mDragFlag = false;
    /**
     * Raised for 1.5 seconds after a preset click so that movement broadcasts in that window
     * animate toward the clicked level instead of the full end.
     */
    boolean mRequestedFlag = false;

    /**
     * Bouncing animations for the up and down hint arrows, built in onActivityCreated.
     */
    TranslateAnimation mTranslateAnimationUp;
    TranslateAnimation mTranslateAnimationDown;

    /**
     * Preference key and its cached value: -1 means not yet decided, 1 shows the hint arrows, 0
     * hides them for good after the first touch.
     */
    private static String SHOW_SHUTTER_SIGN = "show_signs";
    int mShowSigns = -1;

    /**
     * Pixels scrolled per animation tick: 1 when moving up, -1 when moving down, 0 otherwise.
     */
    int mOffsetLevel = 0;
    /**
     * Milliseconds between animation ticks, derived in the receiver from the calibrated travel
     * time.
     */
    int mTimerDelay = 0;
    /**
     * Scroll positions of the hint arrows relative to the level, set once after the first layout.
     */
    int mOffsetUp = 0;
    int mOffsetDown = 0;
    /**
     * Calibrated full-travel times read from the device, used as milliseconds when timing the
     * animation.
     */
    int mUpTime;
    int mDownTime;

    /**
     * Usable travel height in pixels and the current scroll of the level image; mTotalY stays
     * within 0..mShutterHeight, with 0 matching open level 0 and mShutterHeight matching 100.
     */
    int mShutterHeight;
    int mShutterWidth;
    int mTotalY;

    /**
     * Ends the 1.5 second window after a preset click in which movement broadcasts keep the
     * clicked target.
     */
    Runnable mResetRequestedFlag = new Runnable() {
        @Override
        public void run() {
            mRequestedFlag = false;
        }
    };

    /**
     * Cool-off after a stop broadcast: lets later movement broadcasts animate again and clears a
     * drag flag left set by an interrupted touch.
     */
    Runnable mResetAnimationFlag = new Runnable() {
        @Override
        public void run() {
            mAnimationFlag = true;
            mDragFlag = false;
        }
    };

    /**
     * One animation tick, posted on mShutterLevel so it runs on the UI thread and can be cancelled
     * with removeCallbacks.
     */
    Runnable mAnimationRunnable = new Runnable() {

        @Override
        public void run() {

            // A step that would leave 0..mShutterHeight ends the loop without reposting, so with
            // no requested target the image runs until it hits an end.
            if (mTotalY + mOffsetLevel < 0) return;
            if (mTotalY + mOffsetLevel > mShutterHeight) return;

            // mTotalY is updated alongside the real scroll so the drag code and later ticks start
            // from the same position.
            mShutterLevel.scrollBy(0, mOffsetLevel);
            mTotalY += mOffsetLevel;

            // Hint arrows move by the same step so they keep their fixed offsets from the level.
            if (mShowSigns == 1) {
                mShutterUpSign.scrollBy(0, mOffsetLevel);
                mShutterDownSign.scrollBy(0, mOffsetLevel);
                setVisibilitySign();
            }

            // Target level mapped into pixels; the loop ends only on an exact pixel match, which
            // one-pixel steps toward the target do reach.
            int mRequestedScrollY = MathUtils.mapToNewRange(mRequestedOpenLevel, 0, 100, 0, mShutterHeight);

            // The >= 0 test guards the -1 sentinel, so without a target the loop never stops here.
            if (mRequestedOpenLevel >= 0 && (mRequestedScrollY == mShutterLevel.getScrollY())){
                mRequestedOpenLevel = -1;
                progress_bar_0.setVisibility(View.GONE);
                progress_bar_5.setVisibility(View.GONE);
                progress_bar_25.setVisibility(View.GONE);
                progress_bar_50.setVisibility(View.GONE);
                progress_bar_75.setVisibility(View.GONE);
                progress_bar_100.setVisibility(View.GONE);

            }else{
                // Reposts itself after mTimerDelay ms; a delay of 0 still goes through the message
                // queue between ticks.
                mShutterLevel.postDelayed(mAnimationRunnable, mTimerDelay);
            }
        }
    };

    /**
     * Shows the up arrow while the level is below 95% of the height and the down arrow while it is
     * above 10%; with mShutterHeight 1000, up shows for mTotalY < 950 and down for mTotalY > 100.
     * Starting either arrow restarts the other's animation so the two bounce in phase.
     */
    private void setVisibilitySign(){
        if (mShowSigns == 1) {
            if (mTotalY < mShutterHeight * 0.95) {
                mShutterUpSign.setVisibility(View.VISIBLE);

                // Restarting only when getAnimation() is null keeps a bounce that is already set
                // from being restarted on every animation tick.
                if (mShutterUpSign.getAnimation() == null){
                    mShutterUpSign.startAnimation(mTranslateAnimationUp);
                    mShutterDownSign.clearAnimation();
                    mShutterDownSign.startAnimation(mTranslateAnimationDown);
                }
            }else{
                mShutterUpSign.clearAnimation();
                mShutterUpSign.setVisibility(View.INVISIBLE);
            }

            if (mTotalY > mShutterHeight/10) {
                mShutterDownSign.setVisibility(View.VISIBLE);
                if (mShutterDownSign.getAnimation() == null){
                    mShutterDownSign.startAnimation(mTranslateAnimationDown);
                    mShutterUpSign.clearAnimation();
                    mShutterUpSign.startAnimation(mTranslateAnimationUp);
                }
            }else {
                mShutterDownSign.clearAnimation();
                mShutterDownSign.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns every preset to the unselected look and hides all six spinners; callers then
     * highlight at most one preset.
     */
    private void resetPresetIcons(){

        progress_bar_0.setVisibility(View.GONE);
        progress_bar_5.setVisibility(View.GONE);
        progress_bar_25.setVisibility(View.GONE);
        progress_bar_50.setVisibility(View.GONE);
        progress_bar_75.setVisibility(View.GONE);
        progress_bar_100.setVisibility(View.GONE);

        shutter_open_0.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        shutter_open_0_bg.setBackgroundResource(R.drawable.shutter_round);
        shutter_open_5.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        shutter_open_5_bg.setBackgroundResource(R.drawable.shutter_round);
        shutter_open_25.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        shutter_open_25_bg.setBackgroundResource(R.drawable.shutter_round);
        shutter_open_50.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        shutter_open_50_bg.setBackgroundResource(R.drawable.shutter_round);
        shutter_open_75.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        shutter_open_75_bg.setBackgroundResource(R.drawable.shutter_round);
        shutter_open_100.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        shutter_open_100_bg.setBackgroundResource(R.drawable.shutter_round);
    }
    /**
     * Applies the landscape-shutter margin on both sides of the root layout; its params are cast
     * to LinearLayout.LayoutParams, so mRoot must sit inside a LinearLayout or the cast throws
     * ClassCastException.
     */
    private void setMargins(Configuration newConfig){

        if (mRoot instanceof FrameLayout) {

            LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) mRoot.getLayoutParams();
            int MARGINS_LANDSCAPE = (int)DetailsDioDeviceFragment.this.getResources().getDimension(R.dimen.margins_landscape_shutter);

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lpr.setMargins(MARGINS_LANDSCAPE , 0, MARGINS_LANDSCAPE, 0);
            } else {
                lpr.setMargins(MARGINS_LANDSCAPE, 0, MARGINS_LANDSCAPE, 0);

            }
        }
    }

    /**
     * Reapplies the margins when the configuration changes without the fragment being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        setMargins(newConfig);
    }


    /**
     * When the page becomes visible, refreshes the reset flag and open level from every
     * controller; answers come back through onRead. The mActivity check skips calls made before
     * the fragment is attached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && mActivity != null) {

            for (DeviceController controller : getControllers()) {
                controller.read("calibration_reset");
                controller.read("calibration_open_level");
            }
        }
    }

    // Back from the calibration screen: read the calibration values again
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 7 matches the startActivityForResult call in onClick; the result code is
        // not checked, so the values are re-read however the calibration screen closed.
        if (requestCode == 7 && mActivity != null) {
            for (DeviceController controller : getControllers()) {
                controller.read("calibration_reset");
                controller.read("calibration_down_time");
                controller.read("calibration_up_time");
                controller.read("calibration_open_level");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 10 * 3 = 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel: 30 px at 480 dpi gives 30 / 3 = 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Wires up everything that needs the bound views and the activity: margins, the saved arrow
     * preference, the arrow animations, click listeners, the one-time size measurement and the
     * drag listener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        setMargins(config);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stays -1 when the key was never stored; onRead then switches it to 1.
        mShowSigns = sp.getInt(SHOW_SHUTTER_SIGN, -1);

        // Arrow bounce distance in pixels, since both animations use ABSOLUTE coordinates.
        int offset = getResources().getInteger(R.integer.offset_shutter_signs);

        mTranslateAnimationUp = new TranslateAnimation(
                Animation.ABSOLUTE, 0f, //fromXType, fromXValue
                Animation.ABSOLUTE, 0f,     //toXType, toXValue
                Animation.ABSOLUTE, 0f, //fromYType, fromYValue
                Animation.ABSOLUTE, -offset);   //toYType, toYValue

        // Each bounce takes 800 ms one way and reverses forever at constant speed.
        mTranslateAnimationUp.setDuration(800);
        mTranslateAnimationUp.setRepeatCount(Animation.INFINITE);
        mTranslateAnimationUp.setRepeatMode(Animation.REVERSE);
        mTranslateAnimationUp.setInterpolator(new LinearInterpolator());

        mTranslateAnimationDown = new TranslateAnimation(
                Animation.ABSOLUTE, 0f, //fromXType, fromXValue
                Animation.ABSOLUTE, 0,     //toXType, toXValue
                Animation.ABSOLUTE, 0f, //fromYType, fromYValue
                Animation.ABSOLUTE, offset);   //toYType, toYValue

        mTranslateAnimationDown.setDuration(800);
        mTranslateAnimationDown.setRepeatCount(Animation.INFINITE);
        mTranslateAnimationDown.setRepeatMode(Animation.REVERSE);
        mTranslateAnimationDown.setInterpolator(new LinearInterpolator());

        // Only attached here; setVisibilitySign starts and clears them as the level moves.
        mShutterUpSign.setAnimation(mTranslateAnimationUp);
        mShutterDownSign.setAnimation(mTranslateAnimationDown);

        shutter_open_0.setOnClickListener(this);
        shutter_open_5.setOnClickListener(this);
        shutter_open_25.setOnClickListener(this);
        shutter_open_50.setOnClickListener(this);
        shutter_open_75.setOnClickListener(this);
        shutter_open_100.setOnClickListener(this);

        do_calibration.setOnClickListener(this);

        // Groups cannot be calibrated from this screen, so the button is hidden and the message
        // says why.
        if (getItem() instanceof GroupItem) {
            do_calibration.setVisibility(View.GONE);
            calibrated_msg.setText(R.string.calibration_impossible_in_group);
        }

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;
        final int offsetShutterLevel = getResources().getInteger(R.integer.offset_shutter_level);


        // Measures the shutter area once after the first layout pass, removing the listener so
        // later layouts do not change the height. Until it runs mShutterHeight is 0, so levels
        // mapped earlier use a zero height.
        mParentShutter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mParentShutter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mShutterHeight = mParentShutter.getHeight();
                mShutterWidth = mParentShutter.getWidth();
                // Subtracts a dp offset converted to pixels; the compound assignment narrows the
                // float result back to int. Example: height 1200 px, offset 40 and density 2.5
                // give 1200 - 100 = 1100.
                mShutterHeight -= offsetShutterLevel * displayMetrics.density;
                // With mShutterHeight 1100, integer division gives mOffsetUp = -550 + 110 = -440
                // and mOffsetDown = -550 - 183 = -733.
                mOffsetUp = -mShutterHeight/2 + mShutterHeight/10;
                mOffsetDown = -mShutterHeight/2 - mShutterHeight/6;

            }
        });

        // Drag handling on the level image; downY holds the last finger Y so each MOVE scrolls
        // only by the change since the previous event.
        mShutterLevel.setOnTouchListener(new View.OnTouchListener() {

            float downY;
            int scrollByY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    // The first touch hides the hint arrows and stores 0 so they stay hidden in
                    // later sessions. It also drops any target, stops the running animation and
                    // clears mAnimationFlag so movement broadcasts do not fight the finger until a
                    // stop's cool-off restores it.
                    case MotionEvent.ACTION_DOWN: {
                        mShutterUpSign.setVisibility(View.GONE);
                        mShutterDownSign.setVisibility(View.GONE);
                        mShutterUpSign.clearAnimation();
                        mShutterDownSign.clearAnimation();
                        mShowSigns = 0;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        sp.edit().putInt(SHOW_SHUTTER_SIGN, mShowSigns).apply();

                        mDragFlag = true;

                        mRequestedOpenLevel = -1;
                        downY = event.getY();
                        mShutterLevel.removeCallbacks(mAnimationRunnable);
                        resetPresetIcons();
                        mAnimationFlag = false;
                    }
                    break;

                    // Cancel only clears the drag flag; no level is written.
                    case MotionEvent.ACTION_CANCEL:{
                        mDragFlag = false;
                    }
                    break;

                    // UP shares the MOVE path so the last movement is applied before the level is
                    // sent.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE: {

                        float currentY = event.getY();
                        // A finger moving up gives a positive scrollByY, which scrolls the image
                        // up and raises the open level.
                        scrollByY = (int) (downY - currentY);       //up drag make y grow higher, pull screen down

                        // Dragging down lowers mTotalY and clamps at 0 by shrinking the step to
                        // what is left. Example: mTotalY 30 and a 50 px drag give scrollByY -50
                        // and mTotalY -20, then scrollByY = -(-20 + 50) = -30 and mTotalY 0.
                        if (currentY > downY) { //Positif Scroll. User is dragging lower

                            if (mTotalY == 0) scrollByY = 0;

                            if (mTotalY > 0) {
                                mTotalY += scrollByY;         //positiveY drag to show shutter level is negative

                            }

                            if (mTotalY < 0){       // shutter level must not cross the top of screen
                                scrollByY = 0 - (mTotalY - scrollByY);
                                mTotalY = 0;
                            }
                        }


                        // Dragging up clamps at mShutterHeight the same way. Example: height 1000,
                        // mTotalY 980 and a 50 px drag give mTotalY 1030, then scrollByY = 1000 -
                        // 980 = 20 and mTotalY 1000.
                        if (currentY < downY) { //Scroll is negative. User is dragging higher

                            if (mTotalY == mShutterHeight) scrollByY = 0;

                            if (mTotalY < mShutterHeight) {
                                mTotalY += scrollByY;         //positiveY drag to show shutter level is negative
                            }

                            if (mTotalY > mShutterHeight){       // shutter level must not cross the bottom of screen
                                scrollByY = mShutterHeight - (mTotalY - scrollByY);
                                mTotalY = mShutterHeight;
                            }
                        }

                        // The percent level is recomputed from the clamped pixel position on every
                        // event.
                        mShutterOpenLevel= MathUtils.mapToNewRange(mTotalY, 0, mShutterHeight, 0, 100);

                        mShutterLevel.scrollBy(0, scrollByY);

                        if (mShowSigns == 1) {
                            mShutterUpSign.scrollBy(0, scrollByY);
                            mShutterDownSign.scrollBy(0, scrollByY);
                            setVisibilitySign();
                        }

                        // Only the release sends the level, to every controller of the item, so a
                        // whole drag makes one write per controller.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            for (DeviceController controller: getControllers()) {
                                controller.write("calibration_open_level", mShutterOpenLevel);
                            }
                            mDragFlag = false;
                        }

                        // Baseline for the next MOVE; it follows the finger even when a clamp
                        // scrolled less than the finger moved.
                        downY = currentY;
                    }

                    break;
                }

                return true;
            }
        });

    }


    /**
     * Clears the target when the view goes away; the other fields keep their values while the
     * fragment instance survives.
     */
    @Override
    public void onDestroyView() {
    super.onDestroyView();
        this.mRequestedOpenLevel = -1;
    }


    /**
     * On each connection asks for all four calibration values; the up and down times are needed
     * before movement broadcasts can time the animation.
     */
    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        controller.read("calibration_reset");
        controller.read("calibration_down_time");
        controller.read("calibration_up_time");
        controller.read("calibration_open_level");
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Handles answers to the read calls; each key updates only its own state, and parameters[0] is
     * cast to boolean or int, so a value of another type throws ClassCastException.
     */
    @Override
    public void onRead(DeviceController controller, String extra, Object... parameters) {
        super.onRead(controller, extra, parameters);

        if ("calibration_reset".equals(extra)) {

            // OR keeps the banner shown once any read reports reset.
            mReset |= (boolean) parameters[0];

            if (mReset) {
                no_calibrated.setVisibility(View.VISIBLE);
            } else {
                no_calibrated.setVisibility(View.GONE);
            }
        }

        if ("calibration_down_time".equals(extra)) {
            mDownTime = (int) parameters[0];
        }

        if ("calibration_up_time".equals(extra)) {
            mUpTime =  (int) parameters[0];
        }

        // A read level is applied directly: the image and arrows scroll to it without animation
        // and the matching preset is highlighted.
        if ("calibration_open_level".equals(extra)) {

            mTotalY = MathUtils.mapToNewRange((int)parameters[0], 0, 100, 0, mShutterHeight);

            mShutterOpenLevel = (int)parameters[0];
            mShutterLevel.scrollTo(0, mTotalY);

            // The first known level turns the arrows on unless the user has already dragged, which
            // stored 0.
            if (mShowSigns ==-1){
                mShowSigns = 1;
            }

            if (mShowSigns == 1){
                mShutterUpSign.scrollTo(0, mTotalY + mOffsetUp);
                mShutterDownSign.scrollTo(0, mTotalY + mOffsetDown);
                setVisibilitySign();
            }

            shutter_open_0.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            shutter_open_0_bg.setBackgroundResource(R.drawable.shutter_round);
            shutter_open_5.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            shutter_open_5_bg.setBackgroundResource(R.drawable.shutter_round);
            shutter_open_25.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            shutter_open_25_bg.setBackgroundResource(R.drawable.shutter_round);
            shutter_open_50.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            shutter_open_50_bg.setBackgroundResource(R.drawable.shutter_round);
            shutter_open_75.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            shutter_open_75_bg.setBackgroundResource(R.drawable.shutter_round);
            shutter_open_100.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            shutter_open_100_bg.setBackgroundResource(R.drawable.shutter_round);

            // Only exact preset values are highlighted; a level such as 40 leaves all six presets
            // white.
            switch (mShutterOpenLevel) {
                case 0:
                    shutter_open_0.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                    shutter_open_0_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                    break;
                case 5:
                    shutter_open_5.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                    shutter_open_5_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                    break;
                case 25:
                    shutter_open_25.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                    shutter_open_25_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                    break;
                case 50:
                    shutter_open_50.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                    shutter_open_50_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                    break;
                case 75:
                    shutter_open_75.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                    shutter_open_75_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                    break;
                case 100:
                    shutter_open_100.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                    shutter_open_100_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                    break;
            }
        }
    }

    /**
     * The receiver listens only while the fragment is resumed, on the action named after the
     * application class.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
    }

    /**
     * Receives device broadcasts and reacts only to the shown device or a member of the shown
     * group.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent data) {
            Device device = data.getParcelableExtra("DEVICE");

            if ((getItem() instanceof DeviceItem && ((DeviceItem) getItem()).device.equals(device))
                    || getItem().isGroup() && ((GroupItem) getItem()).deviceItems.contains(new DeviceItem(device))) {

                Log.d(ConsumptionCurrentFragment.class.getSimpleName(), "mReceiverLocal device:" + device);

                // A device not linked by a gateway scan closes the screen with a toast; the rest
                // of this call still runs.
                if (!device.getIsLinkedByGatewareScan() && getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }

                // Shutter updates are handled only when the device's controller is an
                // ESPTouchController with a gateway controller; other cases are ignored.
                if (data.hasExtra("SHUTTER_STATE")) {
                    DeviceController deviceConnector = DeviceManager.getInstance().getController(device, false);
                    if (deviceConnector != null && deviceConnector instanceof ESPTouchController) {
                        ESPTouchController espController = (ESPTouchController)deviceConnector;
                        GatewareController gatewareController = espController.getGatewareController();

                        if (gatewareController != null) {

                            mShutterOpenLevel = gatewareController.getShutterOpenLevel();
                            String shutterState = gatewareController.getShutterState();
                            boolean resetStateFlag = gatewareController.getShutterResetState();

                            // Reported level mapped to the image's scroll position in pixels.
                            int totalY = MathUtils.mapToNewRange(mShutterOpenLevel, 0, 100, 0, mShutterHeight);
                            mReset |= resetStateFlag;

                            if (mReset) {
                                no_calibrated.setVisibility(View.VISIBLE);
                            } else {
                                no_calibrated.setVisibility(View.GONE);
                            }

                            // Stop: the reported level is final, so the presets reflect it and the
                            // image snaps there unless a drag is in progress.
                            if (shutterState.compareToIgnoreCase("stop")==0) {

                                mRequestedOpenLevel = -1;    // stop has occurred reset semaphores
                                resetPresetIcons();
                                progress_bar_100.removeCallbacks(mResetAnimationFlag);
                                // After 1.5 s mResetAnimationFlag re-enables animation; removing
                                // it first keeps only one cool-off pending.
                                progress_bar_100.postDelayed(mResetAnimationFlag, 1500);     // Cool off period

                                switch (mShutterOpenLevel) {
                                    case 0:
                                        shutter_open_0.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                                        shutter_open_0_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                                        break;
                                    case 5:
                                        shutter_open_5.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                                        shutter_open_5_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                                        break;
                                    case 25:
                                        shutter_open_25.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                                        shutter_open_25_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                                        break;
                                    case 50:
                                        shutter_open_50.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                                        shutter_open_50_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                                        break;
                                    case 75:
                                        shutter_open_75.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                                        shutter_open_75_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                                        break;
                                    case 100:
                                        shutter_open_100.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
                                        shutter_open_100_bg.setBackgroundResource(R.drawable.shutter_round_selected);
                                        break;
                                }

                                // Also cancels any running tick so the animation cannot move the
                                // image off the stopped level.
                                if (!mDragFlag) {
                                    mShutterLevel.scrollTo(0, totalY);
                                    mShutterLevel.removeCallbacks(mAnimationRunnable);
                                    mTotalY = totalY;

                                    if (mShowSigns == 1){
                                        mShutterUpSign.scrollTo(0, totalY + mOffsetUp);
                                        mShutterDownSign.scrollTo(0, totalY + mOffsetDown);
                                        setVisibilitySign();
                                    }
                                }
                            } else {

                                // Moving: a pending cool-off is cancelled, so mAnimationFlag keeps
                                // its current value while movement reports continue.
                                progress_bar_100.removeCallbacks(mResetAnimationFlag);

                                // Within 1.5 s of a preset click the clicked preset and its
                                // spinner stay visible.
                                if (!mRequestedFlag){
                                    resetPresetIcons();
                                }

                                // Without a recent preset click, the target is the end the shutter
                                // is heading to: 100 for up, 0 for down.
                                if (mAnimationFlag){

                                    if (!mRequestedFlag){
                                        mRequestedOpenLevel = -1;
                                    }

                                    int requestedLevel = mRequestedOpenLevel;

                                    if (mRequestedOpenLevel == -1){
                                        if (shutterState.compareToIgnoreCase("up")==0) {
                                            requestedLevel = 100;
                                        } else if (shutterState.compareToIgnoreCase("down")==0) {
                                            requestedLevel = 0;
                                        }
                                    }

                                    int mRequestedScrollY = MathUtils.mapToNewRange(requestedLevel, 0, 100, 0, mShutterHeight);
                                    // Travel time is the calibrated full time scaled by the share
                                    // of the range still to cover. Example: mUpTime 20000, level
                                    // 25 and target 100 give 20000 * 75 / 100 = 15000 ms.
                                    int deltaOpeningTime = (shutterState.compareToIgnoreCase("up")==0) ? mUpTime : mDownTime;

                                    int timeMovement = deltaOpeningTime * Math.abs(requestedLevel - mShutterOpenLevel)/100;

                                    // Snaps to the reported position first so the animation starts
                                    // from the device's real level.
                                    mShutterLevel.scrollTo(0, totalY);
                                    mTotalY = totalY;                                               // Update semaphore mTotalY

                                    if (mShowSigns == 1){
                                        mShutterUpSign.scrollTo(0, totalY + mOffsetUp);
                                        mShutterDownSign.scrollTo(0, totalY + mOffsetDown);
                                        setVisibilitySign();
                                    }

                                    // Spreads the travel time over one-pixel ticks: 15000 ms
                                    // across a 300 px gap gives a 50 ms delay. No tick is posted
                                    // when the image is already at the target.
                                    int deltaScrollY = mRequestedScrollY - totalY;

                                    if (Math.abs(deltaScrollY) >0 ) {
                                        mTimerDelay = timeMovement/Math.abs(deltaScrollY);
                                        if (shutterState.compareToIgnoreCase("up")==0) {
                                            mOffsetLevel = 1;
                                        } else if (shutterState.compareToIgnoreCase("down")==0) {
                                            mOffsetLevel = -1;
                                        } else {
                                            mOffsetLevel = 0;
                                        }
                                        Log.v(TAG, "Receiver local mTimerDelay:" + mTimerDelay + "; mOffsetLevel:" + mOffsetLevel);
                                        mShutterLevel.postDelayed(mAnimationRunnable, mTimerDelay);
                                    }

                                    // This also lets onClick accept a click on any preset during
                                    // movement.
                                    mShutterOpenLevel = -1;     // level unknown while the shutter is moving

                                }else if (!mDragFlag){
                                    // Animation was turned off by a finished drag: this report is
                                    // not animated, but the next one will be.
                                    mAnimationFlag = true;
                                    mDragFlag = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles the six presets and the calibration button.
     */
    @Override
    public void onClick(View v) {

        // A click on the preset matching the known level does nothing; while the shutter moves
        // mShutterOpenLevel is -1, so no click is skipped.
        if (v.getId() == shutter_open_0.getId() && mShutterOpenLevel == 0) return;
        if (v.getId() == shutter_open_5.getId() && mShutterOpenLevel == 5) return;
        if (v.getId() == shutter_open_25.getId() && mShutterOpenLevel == 25) return;
        if (v.getId() == shutter_open_50.getId() && mShutterOpenLevel == 50) return;
        if (v.getId() == shutter_open_75.getId() && mShutterOpenLevel == 75) return;
        if (v.getId() == shutter_open_100.getId() && mShutterOpenLevel == 100) return;

        int openLevel = -1;

        resetPresetIcons();

        // Each preset shows its spinner and selected look at once, before the device responds.
        if (v.getId() == shutter_open_0.getId()) {
            openLevel = 0;
            progress_bar_0.setVisibility(View.VISIBLE);

            shutter_open_0.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
            shutter_open_0_bg.setBackgroundResource(R.drawable.shutter_round_selected);
        } else if (v.getId() == shutter_open_5.getId()) {
            progress_bar_5.setVisibility(View.VISIBLE);
            openLevel = 5;

            shutter_open_5.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
            shutter_open_5_bg.setBackgroundResource(R.drawable.shutter_round_selected);
        } else if (v.getId() == shutter_open_25.getId()) {
            progress_bar_25.setVisibility(View.VISIBLE);
            openLevel = 25;

            shutter_open_25.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
            shutter_open_25_bg.setBackgroundResource(R.drawable.shutter_round_selected);

        } else if (v.getId() == shutter_open_50.getId()) {
            progress_bar_50.setVisibility(View.VISIBLE);
            openLevel = 50;

            shutter_open_50.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
            shutter_open_50_bg.setBackgroundResource(R.drawable.shutter_round_selected);

        } else if (v.getId() == shutter_open_75.getId()) {
            progress_bar_75.setVisibility(View.VISIBLE);
            openLevel = 75;

            shutter_open_75.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
            shutter_open_75_bg.setBackgroundResource(R.drawable.shutter_round_selected);

        } else if (v.getId() == shutter_open_100.getId()) {
            progress_bar_100.setVisibility(View.VISIBLE);
            openLevel = 100;

            shutter_open_100.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
            shutter_open_100_bg.setBackgroundResource(R.drawable.shutter_round_selected);

        } else if (v.getId() == do_calibration.getId()) {
            // Clears the sticky not-calibrated flag; onActivityResult then re-reads it for request
            // code 7.
            mReset = false;

            Intent intent = new Intent(getActivity(), ShutterCalibrationActivity.class);
            // The item is passed as a Parcelable, cast by its runtime type.
            intent.putExtra("item", (getItem() instanceof DeviceItem ? (Parcelable)(DeviceItem)getItem() : (Parcelable)(GroupItem)getItem()));
            startActivityForResult(intent,7);
        }

        // Only preset clicks leave openLevel set, so the calibration branch writes nothing.
        if (openLevel != -1) {
            mDragFlag = false;
            mShutterLevel.removeCallbacks(mAnimationRunnable);

            // Sends the target to every controller; mAnimationFlag is set inside the loop, so with
            // no controllers it keeps its value.
            for (DeviceController controller: getControllers()) {
                controller.write("calibration_open_level", openLevel);
                mAnimationFlag = true;
            }

            // Records the target for the animation runnable and the receiver, and treats it as the
            // current level so a repeat click on the same preset is ignored.
            mRequestedOpenLevel = openLevel;
            mShutterOpenLevel = openLevel;
            mRequestedFlag = true;
            // Removing before reposting restarts the window on each click, so an older click's
            // runnable cannot end it early.
            mShutterLevel.removeCallbacks(mResetRequestedFlag);
            mShutterLevel.postDelayed(mResetRequestedFlag, 1500);    //Stay requested flag up for 1.5seconds
        }
    }
}
