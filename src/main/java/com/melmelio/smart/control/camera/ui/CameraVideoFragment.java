/*
 * Shows a camera's SD-card recordings one month at a time and plays a chosen clip inside a video
 * view supplied by the device controller. getPlaybacks writes a month-wide "get playback by time"
 * request, and the reply in onWrite stores a map of day strings to clips in mCurrentPlaybacks.
 * parsePlaybacks then fills the day strip and the clip list from that map. Tapping a clip writes a
 * start request, and the start replies arm mGetPlaybackTime, which polls the controller clock and
 * writes a stop at the clip's end. The flags mPlaybackAlarmInProgress, mPlaybackAlarmPaused and
 * mConfigChanged tie these replies to the tool buttons and to layout rebuilds after rotation.
 */
package com.melmelio.smart.control.camera.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.fenrofen.utils.CommonUtils;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.util.StringUtils;
import com.melmelio.core.util.Triplet;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.InternalStateChanged;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.widget.OnSwipeListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for its own buttons, for the clip list and for the day strip, so the two
 * onItemClick overloads and onClick below receive every user pick.
 */
public class CameraVideoFragment extends DeviceControlFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DayAdapter.ItemClickListener
{

    private static final String TAG = CameraVideoFragment.class.getSimpleName();

    public static final int STATUS_LOGIN_FAILED = -1;
    public static final int STATUS_LOADING = 0;
    public static final int STATUS_REFRESH = 1;
    public static final int STATUS_PLAY = 2;
    public static final int STATUS_PLAYING = 3;

    public static final int CAMERA_SCHEDULE = 10;

    private String mSerialNum;

    private ImageView mRecordingFullScreen;

    /**
     * setPlayPauseState draws both PLAY_ALLOWED values with drawable level 0 and the other two
     * with level 1. PLAY_PAUSE_INVALID hides the button. The VOLATILE values hide it again after 3
     * seconds, and PLAY_ALLOWED_ALWAYS keeps it shown.
     */
    enum PlayPauseState {PLAY_PAUSE_INVALID, PAUSE_ALLOWED_VOLATILE, PLAY_ALLOWED_VOLATILE, PLAY_ALLOWED_ALWAYS}


    /**
     * Inflated by onCreateView; being a public static non-final field, any change to it affects
     * every later inflation.
     */
    public static int LAYOUT_ID = R.layout.fragment_camera_videos;

    /**
     * The video view handed over by the controller in onRead; it stays null until that reply
     * arrives, and a null value makes setUserVisibleHint and onActivityCreated request it again.
     */
    private View  mVideoViewCurrent;
    private View  mVideoViewLayout;
    private ImageView mSnapshootFullScreen;

    private LinearLayout mVideoLayout;
    private LinearLayout mBottomUI;

    private TextView  mMonthText;
    ImageView mFullScreen;
    private ImageButton mPrevMonth;
    private ImageButton mNextMonth;
    private RecyclerView mDayView;
    private ListView    mListView;
    private ImageButton mPlayPause;
    private Adapter mAdapter;
    private DayAdapter mDayAdapter;
    private ImageView mCover;

    private LinearLayout mFullScreenTools;

    private View mFreshBtn;
    private LinearLayout mMonthLayout;

    private GestureDetector mGestureDetector;

    private boolean mSoundStatus;
    private ImageView mCameraVoiceFullScreen;

    private View mView;
    private TextView emptyTextView;
    /**
     * Path of the file from the last successful start-recording reply; a failed stop-recording
     * reply deletes this path.
     */
    private String mRecPath;
    private View mView_REC;
    /**
     * Drives the flip of the month label inside mMonthLayout; contentSettings creates it and
     * attaches its animators.
     */
    private LayoutTransition mTransitioner;
    /**
     * Blinking fade for the REC indicator, built in initAnimation and started by showRecordView.
     */
    private AlphaAnimation mAnimation;
    /**
     * Set when a rotation (or leaving forced full screen in a rotated display) must rebuild the
     * layout; the stop-playback reply in onWrite sees it, calls reloadLayout, and reloadLayout
     * clears it.
     */
    private boolean mConfigChanged = false;
    /**
     * True after the full-screen button forced landscape, so onConfigurationChanged resizes
     * instead of stopping playback and rebuilding.
     */
    private boolean mIsFullScreenForced = false;


    /**
     * Request code passed with the storage permission request in checkPermission.
     */
    private final int APP_PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Called from videoViewReady, so a new detector and touch listener are installed each time the
     * view is (re)attached. Every touch is fed to mSimpleOnGestureListener, which toggles the
     * full-screen tools on a confirmed single tap.
     */
    private void initVideoViewDetector()
    {
        mGestureDetector = new GestureDetector(mVideoViewCurrent.getContext(), mSimpleOnGestureListener);

        mVideoViewCurrent.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // keep the parent from intercepting the touch gestures on the video
                ViewParent pr = v.getParent();
                // Setting the flag on ACTION_DOWN is enough because a disallow request holds for
                // the rest of that gesture.
                if (event.getAction() == (MotionEvent.ACTION_DOWN))
                    pr.requestDisallowInterceptTouchEvent(true);

                mGestureDetector.onTouchEvent(event);
                // Returning true consumes the down event, which is needed to keep receiving the
                // moves and the up that make a tap.
                return true;
            }
        });
    }


    /**
     * Starts invalid so the play/pause button stays hidden until a start reply succeeds or the
     * video is tapped during playback.
     */
    private PlayPauseState mPlayPauseState = PlayPauseState.PLAY_PAUSE_INVALID;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the fragment; mGetPlaybackTime and mHidePlayButton run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted 3 seconds after a volatile play/pause state; setPlayPauseState removes any pending
     * copy first so only the latest timer fires.
     */
    private Runnable mHidePlayButton = new Runnable()
    {
        @Override
        public void run()
        {
            mPlayPause.setVisibility(View.GONE);
        }
    };

    /**
     * Maps a yyyyMMdd day string to that day's clips. Only the playback-by-time reply replaces it,
     * and only when some key belongs to the selected month.
     */
    Map<String, List<FenrofenController.PlaybackItem>> mCurrentPlaybacks;

    /**
     * Re-entry guard for the month label's disappearing-animation end handler, raised only around
     * the setVisibility call that handler makes itself.
     */
    boolean changeVisibility = false;


    /**
     * Snapshot and record are usable only while a clip plays and is not paused. For example, in
     * progress with paused true gives disabled buttons tinted light grey. The voice button is left
     * to controlUI.
     */
    private void refreshControls()
    {

        final boolean isEnabledBool = mPlaybackAlarmInProgress && !mPlaybackAlarmPaused;

        mSnapshootFullScreen.setEnabled(isEnabledBool);
        mRecordingFullScreen.setEnabled(isEnabledBool);

        int color = ContextCompat.getColor(getContext(), isEnabledBool ? R.color.white : R.color.light_grey);
        mSnapshootFullScreen.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        color = ContextCompat.getColor(getContext(), !isEnabledBool ? R.color.light_grey : R.color.white);
        mRecordingFullScreen.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Enable or disable the fullscreen tools according to the connection state
     */
    private void controlUI()
    {

        // The same lookup appears throughout: the first controller of getControllers(), or null
        // without an activity or when the list is null or empty.
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;

        if ((getActivity() != null) && (getActivity() instanceof DeviceControlActivity))
        {
            DeviceControlActivity deviceControlActivity = (DeviceControlActivity) getActivity();
            int firstStartPreviewFlag = deviceControlActivity.getFirstStartPreviewFlag();
        }

        // Online means a controller exists and reports connected; with no controller, all three
        // tools go grey.
        boolean isOnline = !(controller == null || !controller.isConnected());

        mRecordingFullScreen.setEnabled(isOnline);
        mSnapshootFullScreen.setEnabled(isOnline);
        mCameraVoiceFullScreen.setEnabled(isOnline);

        int color = ContextCompat.getColor(getContext(), isOnline ? R.color.white : R.color.light_grey);
        mSnapshootFullScreen.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        color = ContextCompat.getColor(getContext(), isOnline ? R.color.white : R.color.light_grey);
        mRecordingFullScreen.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        color = ContextCompat.getColor(getContext(), !isOnline ? R.color.light_grey : R.color.white);
        mCameraVoiceFullScreen.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root is kept in mView because getFields and reloadLayout look up children from it
        // again later.
        return mView = inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Only the child views are found here; listeners, adapters and mSelectedMonth are set
        // later by contentSettings from onActivityCreated.
        getFields(mView);
    }


    /**
     * Holds the per-device sound setting, keyed by serial number and read in contentSettings.
     */
    private SharedPreferences mVideoTypePreferences;
    /**
     * End-of-clip watcher that reposts itself until the clip ends. With a 60 s clip starting at S,
     * a clock of S+30000 gives 30000 ms left, so it rechecks in 26000 ms. At S+58000 it has 2000
     * ms left, which is not over 4000, so it rechecks in 2000 ms. At S+60000 or later it writes
     * the stop.
     */
    private final Runnable mGetPlaybackTime = new Runnable()
    {
        @Override
        public void run()
        {
            Activity activity = getActivity();

            // Returning here without reposting ends the chain once the host activity is gone.
            if ((activity == null) || (activity.isFinishing()))
                return;

            if (mCurrentPlaybackItem != null)
            {

                long currentPlaybackTime = getPlaybackTime();
                // The item's day and start time are joined and parsed as one 14-digit
                // yyyyMMddHHmmss string; a parse failure logs and ends the chain.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                try
                {
                    Date date = sdf.parse(mCurrentPlaybackItem.getDay() + mCurrentPlaybackItem.getStartTime());

                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(date);


                    Log.e(TAG, "mGetPlaybackTime endTime:" + (startTime.getTimeInMillis() + (mCurrentPlaybackItem.getDuration()) * 1000));

                    // A reported time at or before the clip start ends the chain here;
                    // getPlaybackTime reports 0 when no FenrofenController is present.
                    if (currentPlaybackTime > startTime.getTimeInMillis())
                    {
                        // Duration is in seconds, so it is multiplied by 1000 to compare with the
                        // epoch-millisecond clock; at or past the end the chain ends with a stop.
                        if (currentPlaybackTime >= startTime.getTimeInMillis() + (mCurrentPlaybackItem.getDuration()) * 1000)
                        {
                            Log.e(TAG, "mGetPlaybackTime shoulod STOP PLAYBACK");
                            final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
                            if (controller != null)
                            {
                                Log.e(TAG, "mGetPlaybackTime stop playback of current item");
                                // No repost follows; the stop reply in onWrite clears
                                // mPlaybackAlarmInProgress and removes any pending copy of this
                                // runnable.
                                controller.write("fenrofen_camera_stop_playback_sd");
                            }
                        }
                        else
                        {
                            long timeFromEnd = startTime.getTimeInMillis() + (mCurrentPlaybackItem.getDuration()) * 1000 - currentPlaybackTime;
                            long time = timeFromEnd;
                            // Rechecking 4 s before the end leaves time for a final check that
                            // lands at or after the end; gaps of 4 s or less are waited out whole.
                            if (time > 4000)
                                time -= 4000;

                            Log.e(TAG, "mGetPlaybackTime re-check in:" + time);

                            mHandler.postDelayed(mGetPlaybackTime, time);
                        }

                    }

                }
                catch (ParseException e)
                {
                    Log.e(TAG, "mGetPlaybackTime SimpleDateFormat parse :" + mCurrentPlaybackItem.getDay() + mCurrentPlaybackItem.getStartTime() + "; error:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns the controller's playback time in epoch milliseconds, or 0 without a
     * FenrofenController.
     */
    private long getPlaybackTime()
    {
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
        if ((controller != null) && (controller instanceof FenrofenController))
        {
            return ((FenrofenController) controller).getPlaybackTime();
        }
        return 0;
    }

    /**
     * The highlighted clip. Its playback flag is what the adapter paints, and the code clears the
     * old item's flag before flagging a new one.
     */
    private FenrofenController.PlaybackItem mCurrentPlaybackItem;

    /**
     * Rebuilds the day strip for mSelectedMonth from mCurrentPlaybacks and picks a day to show.
     * For example, with clips on days 3 and 10, the active indexes are [2, 9]. The current month
     * then selects index 9, and any other month selects index 2. A clicked alarm with a playback
     * overrides that choice.
     */
    private void parsePlaybacks()
    {
        Calendar now = Calendar.getInstance();
        // Cloned because the loop moves DAY_OF_MONTH; mSelectedMonth itself stays unchanged.
        Calendar calendar = (Calendar) mSelectedMonth.clone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        List<String> days = new ArrayList<>();
        List<Integer> eventDays = new ArrayList<>();
        boolean isCurrentMonth = (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) && (now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH));

        List<FenrofenController.PlaybackItem> playbacks = null;
        int daySelected = -1;
        // getActualMaximum yields the month's real length, from 28 to 31, so the strip has exactly
        // one label per day.
        for (int day = 1; day <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); day++)
        {
            calendar.set(Calendar.DAY_OF_MONTH, day);
            String dayString = sdf.format(calendar.getTime());
            days.add("" + day);

            if ((mCurrentPlaybacks != null) && mCurrentPlaybacks.containsKey(dayString))
            {
                // Day strip indexes are zero-based, hence day - 1.
                eventDays.add(day - 1);
                // the current month selects the last day with videos, other months the first one
                if (!isCurrentMonth && (playbacks != null))
                    continue;

                playbacks = mCurrentPlaybacks.get(dayString);
                daySelected = day - 1;
            }
        }

        // Cleared first so the list holds only the chosen day's clips; with no day matched it
        // stays empty and the empty view shows.
        mAdapter.clear();
        if (playbacks != null)
            mAdapter.addAll(playbacks);

        mDayAdapter.setDays(days);
        mDayAdapter.setActiveDays(eventDays);

        Triplet<String, String, String> clickedAlarmTriplet = mCameraViewController.getClickedAlarm();
        if ((clickedAlarmTriplet != null) && (mCurrentPlaybacks != null))
        {
            StringBuffer playbackPathBuffer = new StringBuffer("");
            // alarmHasPlayback receives the whole map and the alarm; only a returned position
            // above -1 is acted on here.
            int alarmPosition = CameraPreviewFragment.alarmHasPlayback(mCurrentPlaybacks, clickedAlarmTriplet, playbackPathBuffer);
            // alarmPosition is checked against the alarm day's list once daySelecting has swapped
            // it in.
            if (alarmPosition > -1)
            {
                SimpleDateFormat alarmSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try
                {
                    Date date = alarmSdf.parse(clickedAlarmTriplet.getFirst());
                    Calendar alarmDay = Calendar.getInstance();
                    alarmDay.setTime(date);
                    // The alarm's day replaces the default choice; an alarm on the 15th gives
                    // index 14 and daySelecting(15).
                    daySelected = alarmDay.get(Calendar.DAY_OF_MONTH) - 1;
                    daySelecting(daySelected + 1);

                    // Guards the alarm position against the size of the list daySelecting just
                    // loaded.
                    if (alarmPosition < mAdapter.getCount())
                    {
                        if (mCurrentPlaybackItem != null)
                            mCurrentPlaybackItem.setPlaybackFlag(false);

                        mCurrentPlaybackItem = mAdapter.getItem(alarmPosition);
                        if (mCurrentPlaybackItem != null)
                            mCurrentPlaybackItem.setPlaybackFlag(true);

                        mListView.smoothScrollToPosition(alarmPosition);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (daySelected >= 0)
        {
            mDayAdapter.setSelected(daySelected);
            final int daySelectedFinal = daySelected;
            // The scroll runs 300 ms later on the strip's own queue, after setDays and
            // setActiveDays have changed its data.
            mDayView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mDayView.smoothScrollToPosition(daySelectedFinal);
                }
            }, 300);
        }
        else
        {
            // -1 clears the strip highlight when the month has no day with clips.
            mDayAdapter.setSelected(-1);
        }
    }

    /**
     * position is a 1-based day of the month; the day-strip click adds 1 to its zero-based index.
     * mCurrentPlaybacks must already be set, since the lookup is unguarded.
     */
    private void daySelecting(int position)
    {
        Calendar selectedDay = (Calendar) mSelectedMonth.clone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        selectedDay.set(Calendar.DAY_OF_MONTH, position);

        String dayString = sdf.format(selectedDay.getTime());
        List<FenrofenController.PlaybackItem> playbacks = mCurrentPlaybacks.get(dayString);

        mAdapter.clear();
        if (playbacks != null)
        {
            mAdapter.addAll(playbacks);

            // Keeps the playing clip in view when its day is reopened; only the first flagged item
            // is used.
            for (int i = 0; i < playbacks.size(); i++)
            {
                FenrofenController.PlaybackItem item = playbacks.get(i);
                if (item.getPlaybackFlag())
                {
                    mListView.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void deviceOffline()
    {
        controlUI();
    }

    /**
     * Asks for the selected month's clips again, then re-enables the tools for the connected
     * state.
     */
    @Override
    public void deviceOnline()
    {
        getPlaybacks(0);

        controlUI();
    }

    /**
     * Day strip tap; only the clip list changes, not the strip highlight.
     */
    @Override
    public void onItemClick(View view, int position)
    {
        daySelecting(position + 1);
    }

    /**
     * Starts the tapped clip. For a Fenrofen device that is offline, the toast is shown and the
     * current selection is left untouched.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
        if ((getActivity() != null) && (getActivity() instanceof DeviceControlActivity))
        {
            DeviceControlActivity deviceControlActivity = (DeviceControlActivity) getActivity();
            int firstStartPreviewFlag = deviceControlActivity.getFirstStartPreviewFlag();
        }

        // The offline check applies only to Fenrofen devices; other items go straight to playback.
        if ((getItem() instanceof DeviceItem) && ((DeviceItem) getItem()).device instanceof FenrofenDevice)
        {

            if ((controller == null) || (!controller.isConnected()))
            {
                Toast.makeText(getActivity(), R.string.camera_offline, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Moves the highlight to the tapped clip before the start request is written, so the list
        // shows the choice at once.
        if (mCurrentPlaybackItem != null)
            mCurrentPlaybackItem.setPlaybackFlag(false);

        mCurrentPlaybackItem = mAdapter.getItem(position);
        if (mCurrentPlaybackItem != null)
            mCurrentPlaybackItem.setPlaybackFlag(true);

        mAdapter.notifyDataSetChanged();
        // The reply arrives in onWrite as the start2 property. releaseUI is called there for
        // statuses 1 and 27, which ends the block set below.
        startPlaybackSD(mCurrentPlaybackItem);
        // Wait block UI    20 sec max
        blockUI(20 * 1000);
    }

    @Override
    public void onConnected(DeviceController controller)
    {
        super.onConnected(controller);

        Activity activity = getActivity();
        if ((activity == null) || (activity.isFinishing()))    //no more controller interactions if we already left the fragment
            return;

        // Requests the selected month's list as soon as the connection comes up.
        getPlaybacks(0);
    }

    @Override
    public void onDisconnected(DeviceController controller, int... status)
    {
        super.onDisconnected(controller, status);
        // Hides the video behind the cover; a successful start reply shows the video again.
        mCover.setVisibility(View.VISIBLE);
        mVideoLayout.setVisibility(View.GONE);
    }

    /**
     * Runs as pager visibility changes. When shown without a video view, it requests one sized to
     * the screen. When shown after a rotation, it only writes a stop, so the stop reply rebuilds
     * the layout. Otherwise it picks the month, relabels it and requests clips. When hidden, it
     * stops playback.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
        if (controller != null)
        {

            if (isVisibleToUser)
            {
                // On portrait-only resources the orientation lock is released while this page is
                // visible.
                if (getResources().getBoolean(R.bool.portrait_only))
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (mVideoViewCurrent == null)
                {
                    final int width = SingletonApplication.getWidth();
                    final int height = SingletonApplication.getHeight();
                    controller.read("fenrofen_get_video_surface_view", width, height);

                }
                else
                {
                    // Returning skips controlUI and the SD card read; those run again after the
                    // rebuild.
                    if (mConfigChanged)
                    {
                        controller.write("fenrofen_camera_stop_playback_sd");
                        return;
                    }

                    // Without a video flag in the shared controller state, the highlight is
                    // cleared and the month reset to now. mCurrentPlaybackItem keeps its object,
                    // only unflagged.
                    if (!mCameraViewController.getHasVideo())
                    {
                        if (mCurrentPlaybackItem != null)
                            mCurrentPlaybackItem.setPlaybackFlag(false);

                        mAdapter.notifyDataSetChanged();

                        mSelectedMonth = Calendar.getInstance();
                    }
                    else
                    {
                        if (mCameraViewController.getClickedAlarm() != null)
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date;

                            try
                            {
                                date = sdf.parse(mCameraViewController.getClickedAlarm().getFirst());
                                // A clicked alarm moves the month to the alarm's month; a parse
                                // failure leaves the month as it was.
                                mSelectedMonth.setTime(date);
                            }
                            catch (ParseException e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }

                    // "MMM yyyy" uses the default locale, so the month name is localized.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
                    String dateString = sdf.format(mSelectedMonth.getTime());

                    mMonthText.setText(dateString);

                    getPlaybacks(0);
                }

                controlUI();
                // The reply, handled in onRead, sets the empty-list text.
                controller.read("fenrofen_camera_get_sd_card_info");
            }
            else
            {
                controller.write("fenrofen_camera_stop_playback_sd");
            }
        }
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values)
    {
        super.onRead(controller, property, values);

        Activity activity = getActivity();
        if ((activity == null) || (activity.isFinishing()))    //no more controller interactions if we already left the fragment
            return;

        if (controller instanceof FenrofenController)
        {

            switch (property)
            {

                // The view is kept only while this page is visible; otherwise it stays null and is
                // asked for again next time the page is shown.
                case "fenrofen_get_video_surface_view":
                    if (getUserVisibleHint())
                    {
                        mVideoViewCurrent = (View) values[0];

                        videoViewReady();
                    }
                    break;


                case "fenrofen_camera_get_sd_card_info":

                    // values[0] is the status and values[1] a download path; status 0 also carries
                    // SD status, total and used in values[2..4].
                    int status = ((Integer) values[0]);
                    String downloadVideoPath = ((String) values[1]);

                    if ((getActivity() == null) || (getActivity().isFinishing()))    //no more controller interactions if we already left the fragment
                        return;

                    ((DeviceControlActivity) getActivity()).notify(getContext(), "SUCCEED_MESSAGE");

                    switch (status)
                    {
                        case 0:
                            int sdCardStatus = (Integer) values[2];// 3 for SD card is formatting
                            String sdCardTotal = (String) values[3];
                            String sdCardUsed = (String) values[4];

                            // The triplet's first value is the SD status, and only that value
                            // picks the text: 0 shows the no-SD-card message, any other value
                            // shows the no-video message. For status 3 the second and third values
                            // hold the formatting string.
                            Triplet sdCardStatusTriplet = new Triplet(1, "", "");
                            sdCardStatusTriplet.setFirst(sdCardStatus);

                            if (sdCardStatus == 3)
                            {
                                sdCardStatusTriplet.setSecond(getString(R.string.sd_card_formatting));
                                sdCardStatusTriplet.setThird(getString(R.string.sd_card_formatting));
                            }
                            else
                            {
                                sdCardStatusTriplet.setSecond(sdCardTotal);
                                sdCardStatusTriplet.setThird(sdCardUsed);
                            }

                            if ((int) sdCardStatusTriplet.getFirst() == 0)
                                emptyTextView.setText(R.string.cam_timeline_no_sdcard);
                            else
                                emptyTextView.setText(R.string.cam_timeline_no_video);

                            break;

                        // Status 1 shows the no-SD-card text; any other status leaves the text
                        // unchanged.
                        case 1:
                            emptyTextView.setText(R.string.cam_timeline_no_sdcard);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Handles replies to writes; values[0] is a status in every case except stop playback after a
     * rotation. The property name is first mapped to an index, and a name outside the list keeps
     * -1 and matches no case.
     */
    @Override
    public void onWrite(DeviceController controller, String property, Object... values)
    {
        super.onWrite(controller, property, values);

        Log.e(TAG, "onWrite property:" + property + "; values length:" + (values != null ? values.length : -1));

        Activity activity = getActivity();
        if ((activity == null) || (activity.isFinishing()))    //no more controller interactions if we already left the fragment
            return;

        if (controller instanceof FenrofenController)
        {

            int caseIndex = -1;
            switch (property)
            {
                case "fenrofen_camera_stop_playback_sd":
                {
                    caseIndex = 0;
                }
                break;

                case "fenrofen_camera_start_playback_sd":
                {
                    caseIndex = 1;
                }
                break;

                case "fenrofen_camera_start2_playback_sd":
                {
                    caseIndex = 2;
                }
                break;

                case "fenrofen_camera_pause_playback_sd":
                {
                    caseIndex = 3;
                }
                break;

                case "fenrofen_camera_resume_playback_sd":
                {
                    caseIndex = 4;
                }
                break;

                case "fenrofen_camera_playback_snapshoot":
                {
                    caseIndex = 5;
                }
                break;

                case "fenrofen_camera_start_playback_rec":
                {
                    caseIndex = 6;
                }
                break;
                case "fenrofen_camera_stop_playback_rec":
                {
                    caseIndex = 7;
                }
                break;
                case "fenrofen_camera_get_playback_by_time":
                {
                    caseIndex = 8;
                }
                break;

            }
            switch (caseIndex)
            {

                // A stop sent because of a rotation also rebuilds the layout. mConfigChanged is
                // set just before that stop is written.
                case 0:
                {
                    if (mConfigChanged)
                    {
                        mPlaybackAlarmInProgress = false;
                        mHandler.removeCallbacks(mGetPlaybackTime);
                        reloadLayout();
                        refreshControls();
                    }
                    else
                    {
                        // The status is only logged; either way, playback is marked stopped and
                        // the end-of-clip watcher cancelled.
                        int status = (Integer) values[0];// 0 for ok
                        Log.e(TAG, "PROPERTY_CAMERA_STOP_PLAYBACK_SD done status:" + status);
                        // stop scheduler
                        mPlaybackAlarmInProgress = false;
                        mHandler.removeCallbacks(mGetPlaybackTime);
                        refreshControls();
                    }
                }
                break;
                // start and start2 replies share one handler, so either request path ends up here.
                case 2:
                case 1:
                {
                    if (getUserVisibleHint())
                    {
                        int status = (Integer) values[0];// 0 for ok
                        Log.e(TAG, "PROPERTY_CAMERA_START_PLAYBACK_SD status:" + status);
                        switch (status)
                        {
                            case 0:
                                // The saved sound setting is applied to each new playback, since
                                // the device receives it again for every start.
                                controller.write("fenrofen_camera_playback_voice", mSoundStatus);
                                mCover.setVisibility(View.GONE);
                                mVideoLayout.setVisibility(View.VISIBLE);

                                // start scheduler
                                mPlaybackAlarmInProgress = true;
                                mPlaybackAlarmPaused = false;
                                refreshControls();
                                // The end-of-clip watcher is not posted here; the status 27 branch
                                // posts it once the seek succeeds.
                                setPlayPauseState(PlayPauseState.PAUSE_ALLOWED_VOLATILE);

                                break;

                            case 1:
                                releaseUI();
                                break;
                            case 27: // seek succes
                                long currentPlaybackTime = getPlaybackTime();
                                Log.e(TAG, "MESSAGE_ACTION_SEEK_SUCCESS currentPlaybackTime:" + currentPlaybackTime);
                                // A zero clock gets one more look in 2 s; the in-range test below
                                // then fails, so that poll is the only one posted.
                                if (currentPlaybackTime == 0)
                                {
                                    mHandler.removeCallbacks(mGetPlaybackTime);
                                    mHandler.postDelayed(mGetPlaybackTime, 2000);
                                }

                                if (mCurrentPlaybackItem == null)
                                {
                                    releaseUI();
                                    break;
                                }

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                try
                                {
                                    Date date = sdf.parse(mCurrentPlaybackItem.getDay() + mCurrentPlaybackItem.getStartTime());

                                    Calendar startTime = Calendar.getInstance();
                                    startTime.setTime(date);

                                    Log.e(TAG, "MESSAGE_ACTION_SEEK_SUCCESS startTime:" + startTime.getTimeInMillis());
                                    Log.e(TAG, "MESSAGE_ACTION_SEEK_SUCCESS endTime:" + (startTime.getTimeInMillis() + (mCurrentPlaybackItem.getDuration()) * 1000));
                                    // The first check is set 10 s before the clip end;
                                    // mGetPlaybackTime then uses its 4 s margin. For example, 30 s
                                    // into a 120 s clip gives 90000 ms left and a check in 80000
                                    // ms.
                                    if ((currentPlaybackTime >= startTime.getTimeInMillis()) && (currentPlaybackTime < startTime.getTimeInMillis() + (mCurrentPlaybackItem.getDuration()) * 1000))
                                    {
                                        long timeFromEnd = (mCurrentPlaybackItem.getDuration()) * 1000 - (currentPlaybackTime - startTime.getTimeInMillis());
                                        long time = timeFromEnd;
                                        if (time > 10000)
                                            time -= 10000;
                                        Log.e(TAG, "MESSAGE_ACTION_SEEK_SUCCESS check in:" + time);
                                        mHandler.removeCallbacks(mGetPlaybackTime);
                                        mHandler.postDelayed(mGetPlaybackTime, time);

                                    }

                                }
                                catch (ParseException e)
                                {
                                    Log.e(TAG, "SimpleDateFormat parse :" + mCurrentPlaybackItem.getDay() + mCurrentPlaybackItem.getStartTime() + "; error:" + e.getMessage());
                                    e.printStackTrace();
                                }

                                // The UI block is released even when parsing failed or the clock
                                // was outside the clip.
                                releaseUI();
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
                case 3:
                {
                    if (getUserVisibleHint())
                    {
                        int status = (Integer) values[0];// 0 for ok
                        Log.e(TAG, "PROPERTY_CAMERA_PAUSE_PLAYBACK_SD status:" + status);
                        switch (status)
                        {
                            case 0:
                                // pause scheduler
                                mPlaybackAlarmPaused = true;
                                // Paused keeps the button shown and stops the watcher, since the
                                // playback clock does not advance while paused.
                                setPlayPauseState(PlayPauseState.PLAY_ALLOWED_ALWAYS);
                                mHandler.removeCallbacks(mGetPlaybackTime);

                                refreshControls();
                                break;

                            default:
                                break;
                        }
                    }
                }
                break;

                case 4:
                {
                    if (getUserVisibleHint())
                    {
                        int status = (Integer) values[0];// 0 for ok
                        Log.e(TAG, "PROPERTY_CAMERA_RESUME_PLAYBACK_SD status:" + status);
                        switch (status)
                        {
                            case 0:
                                // resume scheduler
                                mPlaybackAlarmPaused = false;
                                setPlayPauseState(PlayPauseState.PAUSE_ALLOWED_VOLATILE);
                                mHandler.removeCallbacks(mGetPlaybackTime);
                                // Resuming restarts the watcher after 1 s instead of waiting for
                                // the next seek reply.
                                mHandler.postDelayed(mGetPlaybackTime, 1000);

                                refreshControls();
                                break;

                            default:
                                break;
                        }
                    }
                }
                break;

                case 5:
                {
                    if (getUserVisibleHint())
                    {
                        // Status 0 and 1 each show a toast; the two paths in values[1] and
                        // values[2] are read but not shown.
                        int status = (Integer) values[0];// 1 for failed;
                        String tempPath = (String) values[1];
                        String thumbPath = (String) values[2];

                        Log.e(TAG, "PROPERTY_CAMERA_MAKE_PLAYBACK_SNAPSHOOT status:" + status);
                        switch (status)
                        {
                            case 0:

                                Toast.makeText(getContext(), getString(R.string.cam_ss_saved), Toast.LENGTH_LONG).show();
                                break;

                            case 1:
                                Toast.makeText(getContext(), R.string.cam_ss_error, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                break;
                        }
                    }
                }

                break;
                case 6:
                {
                    if (getUserVisibleHint())
                    {
                        int status = (Integer) values[0];// 1 for failed;
                        String tempPath = (String) values[1];
                        String recPath = (String) values[2];

                        Log.e(TAG, "PROPERTY_CAMERA_START_PLAYBACK_REC status:" + status);
                        switch (status)
                        {
                            // values[2] is the recording path; showRecordView keeps it in mRecPath
                            // for a later failed stop.
                            case 0:
                                showRecordView(recPath);
                                break;

                            case 1:
                            {
                                // stopRecording resets the toggle tag to false, so the next record
                                // tap starts recording again; the partial file is deleted.
                                stopRecording();
                                CommonUtils.deleteFile(recPath);
                                Toast.makeText(getContext(), R.string.cam_record_error, Toast.LENGTH_LONG).show();
                            }
                            break;

                            case 101:
                            {
                                stopRecording();
                                CommonUtils.deleteFile(recPath);
                            }
                            break;

                            default:
                                break;
                        }

                    }
                }

                break;

                case 7:
                {
                    if (getUserVisibleHint())
                    {
                        int status = (Integer) values[0];// 1 for failed;
                        String recPath = (String) values[1];

                        Log.e(TAG, "PROPERTY_CAMERA_STOP_PLAYBACK_REC status:" + status);
                        switch (status)
                        {
                            // The toggle tag was already flipped when the button was tapped, so
                            // only the indicator and tint are reset here.
                            case 0:
                                mView_REC.clearAnimation();
                                mView_REC.setVisibility(View.GONE);
                                mRecordingFullScreen.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                                Toast.makeText(getContext(), getString(R.string.cam_record_saved), Toast.LENGTH_LONG).show();

                                break;

                            case 1:
                                mView_REC.clearAnimation();
                                mView_REC.setVisibility(View.GONE);
                                // Deletes the path from the start reply, not the path in this
                                // reply's values.
                                CommonUtils.deleteFile(mRecPath);
                                mRecordingFullScreen.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);

                                Toast.makeText(getContext(), R.string.cam_record_error, Toast.LENGTH_LONG).show();
                                break;

                            default:
                                break;
                        }
                    }
                }

                break;
                case 8:
                {
                    if (getUserVisibleHint())
                    {
                        // Computes yyyyMM for the selected month, the next one and the previous
                        // one. For a selected month 03 these are 03, 04 and 02; next is moved by
                        // +1 then -2.
                        Calendar current = (Calendar) mSelectedMonth.clone();
                        current.set(Calendar.DAY_OF_MONTH, 1);
                        Calendar next = (Calendar) current.clone();

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
                        String cDate = sdf.format(current.getTime());
                        next.add(Calendar.MONTH, 1);
                        String nDate = sdf.format(next.getTime());
                        next.add(Calendar.MONTH, -2);

                        String lDate = sdf.format(next.getTime());

                        int status = (Integer) values[0];// 0 for ok
                        String startTime = (String) values[1];
                        switch (status)
                        {
                            case 0:
                                Map<String, List<FenrofenController.PlaybackItem>> playbacks = (Map<String, List<FenrofenController.PlaybackItem>>) values[2];

                                // The map is kept only when a key starts with the selected yyyyMM;
                                // a reply for another month leaves the earlier map in place.
                                if (!keysContaintsSelectedMonth(playbacks.keySet(), cDate))
                                {
                                    if (startTime.contains(lDate))
                                    {

                                    }
                                    else if (startTime.contains(nDate))
                                    {
                                    }
                                }
                                else
                                    mCurrentPlaybacks = playbacks;

                                // parsePlaybacks reads only days of mSelectedMonth, so keys of
                                // other months in the map never reach the list.
                                parsePlaybacks();
                                refreshControls();
                                break;
                        }
                    }
                }
                break;
            }
        }
    }


    /**
     * Process-wide singleton from which this fragment reads the clicked alarm and the has-video
     * flag.
     */
    CameraViewController mCameraViewController = CameraViewController.getInstance();
    private void setPlayPauseState(PlayPauseState state)
    {
        mPlayPauseState = state;
        // Level 0 for either PLAY_ALLOWED state, level 1 otherwise; the drawable's levels pick the
        // icon.
        mPlayPause.getDrawable().setLevel(((mPlayPauseState == PlayPauseState.PLAY_ALLOWED_VOLATILE) || (mPlayPauseState == PlayPauseState.PLAY_ALLOWED_ALWAYS)) ? 0 : 1);
        if (state == PlayPauseState.PLAY_PAUSE_INVALID)
            mPlayPause.setVisibility(View.GONE);
        else
        {
            mPlayPause.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(mHidePlayButton);
            if (state != PlayPauseState.PLAY_ALLOWED_ALWAYS)
                mHandler.postDelayed(mHidePlayButton, 3000);
        }
    }

    /**
     * Looks up all child views; runs at creation and again in reloadLayout. empty_text is both the
     * list's empty view and emptyTextView.
     */
    private void getFields(View view)
    {
        mRecordingFullScreen = view.findViewById(R.id.fullscreen_camera_recording);
        mSnapshootFullScreen = view.findViewById(R.id.fullscreen_camera_snapshot);
        mCameraVoiceFullScreen = view.findViewById(R.id.fullscreen_camera_voice);
        mCover = view.findViewById(R.id.ic_cover_img);
        mVideoLayout = view.findViewById(R.id.video_view);
        mVideoViewLayout = view.findViewById(R.id.view_single_preview);
        mBottomUI = view.findViewById(R.id.bottom_ui);
        mDayView = view.findViewById(R.id.days_layout);
        mMonthLayout = view.findViewById(R.id.month_layout);
        mPrevMonth = view.findViewById(R.id.prev_month);
        mNextMonth = view.findViewById(R.id.next_month);
        mMonthText = view.findViewById(R.id.month_text);
        mPlayPause = view.findViewById(R.id.video_play_pause);
        mFullScreen = view.findViewById(R.id.fullscreen_toogle_layout);
        mListView = view.findViewById(android.R.id.list);
        TextView empty_text = view.findViewById(R.id.empty_text);
        mListView.setEmptyView(empty_text);
        mFreshBtn = view.findViewById(R.id.btn_refresh);

        mView_REC = view.findViewById(R.id.recording_trace);
        mFullScreenTools = view.findViewById(R.id.fullscreen_bottom_tools);
        emptyTextView = view.findViewById(R.id.empty_text);
    }

    /**
     * Rebuilds after a rotation. contentSettings resets the month, recreates the adapters and
     * re-wires listeners, and videoViewReady re-attaches the video. mConfigChanged stays true
     * during videoViewReady, so initConfiguration does not run twice, and is cleared last.
     */
    private void reloadLayout()
    {
        final int orientation = getResources().getConfiguration().orientation;

        getFields(mView);
        contentSettings();
        videoViewReady();

        if (mConfigChanged)
        {
            final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
            if (controller != null)
            {
                boolean cameraOnline = controller.isConnected();
            }

            readOfflineProperties();

            mConfigChanged = false;
        }
    }

    /**
     * Three paths. On portrait-only resources the view is resized and full screen follows the
     * orientation. After a forced full screen, landscape keeps the large size and portrait clears
     * the force. Otherwise the fragment marks a rebuild and, when visible, writes a stop whose
     * reply rebuilds the layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            initVideoViewSize(true);

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                mActivity.fullscreen(true);
            else
                mActivity.fullscreen(false);

        }
        else
        {
            if (mIsFullScreenForced)
            {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    initVideoViewSize(true);
                else
                {
                    mIsFullScreenForced = false;
                    initVideoViewSize(false);
                }
            }
            else
            {
                // When the page is hidden no stop is written; the flag stays set and
                // setUserVisibleHint writes the stop once the page is shown.
                mConfigChanged = true;
                if (getUserVisibleHint())
                {
                    final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
                    if (controller != null)
                        controller.write("fenrofen_camera_stop_playback_sd");
                }
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Must run before any reply reaches parsePlaybacks, since it creates the adapters and
        // mSelectedMonth.
        contentSettings();
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
        if ((controller != null) && (mVideoViewCurrent == null) && (getUserVisibleHint()))
        {
            // The surface view is requested only on a fresh start while visible and without a view
            // yet.
            if (savedInstanceState == null)
            {
                final int width = SingletonApplication.getWidth();
                final int height = SingletonApplication.getHeight();
                controller.read("fenrofen_get_video_surface_view", width, height);
            }
        }
        initAnimation();
        // onClick unboxes this tag as a Boolean, so it must hold false before the first record
        // tap.
        mRecordingFullScreen.setTag(false);
    }

    private void initAnimation()
    {
        // Full-to-clear fade of 300 ms that reverses forever, so the REC indicator blinks.
        mAnimation = new AlphaAnimation(1.0f, 0.0f);
        mAnimation.setDuration(300);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops the end-of-clip watcher so it does not poll a stopped screen.
        mHandler.removeCallbacks(mGetPlaybackTime);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clips come from the shared map, so the flag is cleared to keep a later view from showing
        // a stale highlight.
        if (mCurrentPlaybackItem != null)
            mCurrentPlaybackItem.setPlaybackFlag(false);

        mCurrentPlaybackItem = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (!getUserVisibleHint())
            return;
        controlUI();
    }

    /**
     * Clip rows showing start time and duration. The resource id 0 is never used, since getView
     * inflates playback_item itself.
     */
    private static class Adapter extends ArrayAdapter<FenrofenController.PlaybackItem>
    {

        private LayoutInflater mInflater;

        public Adapter(Context context)
        {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Adapter.ViewHolder vh;

            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.playback_item, parent, false);
                vh = new Adapter.ViewHolder(convertView);
                convertView.setTag(vh);
            }
            else
            {
                vh = (Adapter.ViewHolder) convertView.getTag();
            }

            FenrofenController.PlaybackItem item = getItem(position);
            String startTime = item.getStartTime();
            // The first four characters of the start time become HH:mm, so "083015" shows "08:30";
            // shorter strings show "Err".
            if (startTime.length() >= 4)
                vh.timeView.setText(startTime.substring(0, 2) + ":" + startTime.substring(2, 4));
            else
                vh.timeView.setText("Err");
            vh.durationView.setText(StringUtils.getDurationAsMinSecString(item.getDuration(), true));

            // The flagged clip gets the selectable background and all others transparent; recycled
            // rows are always repainted.
            if (item.getPlaybackFlag())
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.selectable));
            else
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));

            return convertView;
        }

        private static class ViewHolder
        {
            TextView timeView;
            TextView durationView;

            public ViewHolder(View convertView)
            {
                timeView = ((TextView) convertView.findViewById(R.id.time));
                durationView = ((TextView) convertView.findViewById(R.id.duration));
            }
        }

    }

    /**
     * Sizes the video for the orientation; full screen is turned on here only for portrait-only
     * resources in landscape.
     */
    private void initConfiguration(int orientation)
    {
        initVideoViewSize(getResources().getBoolean(R.bool.portrait_only));
        if (getResources().getBoolean(R.bool.portrait_only))
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                mActivity.fullscreen(true);
    }


    /**
     * The month shown and requested; only its year and month matter to requests, while its day is
     * reset by each clone.
     */
    private Calendar mSelectedMonth;


    private boolean mPlaybackAlarmInProgress = false;

    private boolean mPlaybackAlarmPaused = false;

    /**
     * position is a month offset from mSelectedMonth; 0 means the selected month, always paged.
     */
    private void getPlaybacks(int position)
    {
        getPlaybacks(mSelectedMonth, position, true);
    }

    /**
     * Covers a whole month. For a 30-day month the range is yyyyMM01000000 to yyyyMM30235959. The
     * reply arrives in onWrite under the get-playback-by-time property.
     */
    private void getPlaybacks(Calendar selectedMonth, int position, boolean doPaged)
    {
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
        if ((controller == null) || (!controller.isConnected()))
            return;

        Calendar calendar = (Calendar) selectedMonth.clone();
        calendar.add(Calendar.MONTH, position);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");

        String startTimeSearch = sdf.format(calendar.getTime()) + "01000000";
        String endTimeSearch = sdf.format(calendar.getTime()) + (lastDay < 10 ? "0" : "") + lastDay + "235959";
        controller.write("fenrofen_camera_get_playback_by_time", startTimeSearch, endTimeSearch, doPaged);
    }

    /**
     * Sends the same range as getPlaybacks for the selected month; changeMonth calls it before
     * moving the month, so it cancels the request still pending.
     */
    private void cancelGetPlaybacks(int position)
    {
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
        if ((controller == null) || (!controller.isConnected()))
            return;

        Calendar calendar = (Calendar) mSelectedMonth.clone();
        calendar.add(Calendar.MONTH, position);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");

        String startTimeSearch = sdf.format(calendar.getTime()) + "01000000";
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String endTimeSearch = sdf.format(calendar.getTime()) + (lastDay < 10 ? "0" : "") + lastDay + "235959";
        controller.write("fenrofen_camera_cancel_get_playback_by_time", startTimeSearch, endTimeSearch);
    }

    /**
     * Refuses only a move forward from the current month, so no future month is shown. 0 always
     * passes, which the date picker uses to reload after setting mSelectedMonth itself. Returns
     * true when a new request was sent.
     */
    private boolean changeMonth(int change)
    {
        Calendar calendar = Calendar.getInstance();
        if (change != 1 || calendar.get(Calendar.YEAR) != mSelectedMonth.get(Calendar.YEAR) || calendar.get(Calendar.MONTH) != mSelectedMonth.get(Calendar.MONTH))
        {

            cancelGetPlaybacks(0);
            mSelectedMonth.add(Calendar.MONTH, change);

            getPlaybacks(0);
            return true;
        }
        return false;
    }

    /**
     * Wiring run from onActivityCreated and reloadLayout. It resets mSelectedMonth to now, or to
     * the clicked alarm's month when that alarm has a playback in the current map. It loads the
     * sound setting and sets up the month flip, swipe and picker. It also creates fresh adapters,
     * which stay empty until the next reply.
     */
    private void contentSettings()
    {
        mVideoTypePreferences = getActivity().getSharedPreferences("videoType_Preference",
                Context.MODE_PRIVATE);
        mSelectedMonth = Calendar.getInstance();

        mTransitioner = new LayoutTransition();
        Triplet<String, String, String> clickedAlarmTriplet = mCameraViewController.getClickedAlarm();
        StringBuffer playbackPathBuffer = new StringBuffer("");

        if ((clickedAlarmTriplet != null) && (mCurrentPlaybacks != null))
        {
            int presp = CameraPreviewFragment.alarmHasPlayback(mCurrentPlaybacks, clickedAlarmTriplet, playbackPathBuffer);
            if (presp > -1)
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date;
                try
                {
                    date = sdf.parse(clickedAlarmTriplet.getFirst());
                    mSelectedMonth.setTime(date);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

            }
        }

        if (getItem() instanceof DeviceItem)
        {
            DeviceItem item = (DeviceItem) getItem();
            if (item.device instanceof FenrofenDevice)
            {
                mSerialNum = ((FenrofenDevice) item.device).getSnNum();
                // Sound is on by default for a device not yet saved.
                mSoundStatus = mVideoTypePreferences.getBoolean(mSerialNum, true);
            }
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
        String dateString = sdf.format(mSelectedMonth.getTime());

        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Keeps the screen on while the host window shows this fragment.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRecordingFullScreen.setOnClickListener(this);
        mSnapshootFullScreen.setOnClickListener(this);
        mCameraVoiceFullScreen.setOnClickListener(this);

        mMonthLayout.setLayoutTransition(mTransitioner);

        mMonthText.setText(dateString);
        mPlayPause.setOnClickListener(this);

        // The label turns in from 90 to 0 degrees around Y when it appears; the end handler resets
        // rotation to 0.
        ObjectAnimator animIn = ObjectAnimator.ofFloat(null, "rotationY", 90f, 0f).setDuration(mTransitioner.getDuration(LayoutTransition.APPEARING));
        mTransitioner.setAnimator(LayoutTransition.APPEARING, animIn);
        animIn.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                ObjectAnimator animator = (ObjectAnimator) animation;
                View view = (View) animator.getTarget();

                view.setRotationY(0);

            }
        });
        // Hiding the label turns it out to 90 degrees; the end handler then writes the new month
        // and makes it visible, which runs animIn, giving a flip.
        ObjectAnimator animOut = ObjectAnimator.ofFloat(null, "rotationY", 0f, 90f).setDuration(mTransitioner.getDuration(LayoutTransition.DISAPPEARING));
        mTransitioner.setAnimator(LayoutTransition.DISAPPEARING, animOut);
        animOut.addListener(new AnimatorListenerAdapter()
        {

            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                ObjectAnimator animator = (ObjectAnimator) animation;
                View view = (View) animator.getTarget();

                view.setRotationY(0);
                // Returns while the guard is raised or when the target is not a TextView, so only
                // the label is relabelled.
                if (changeVisibility || !(view instanceof TextView))
                    return;
                String dateString = sdf.format(mSelectedMonth.getTime());

                ((TextView) view).setText(dateString);
                changeVisibility = true;
                view.setVisibility(View.VISIBLE);
                changeVisibility = false;
            }
        });

        mPrevMonth.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A true result means a new request went out, so the label is hidden to start the
                // flip.
                if (changeMonth(-1))
                    mMonthText.setVisibility(View.INVISIBLE);
            }
        });

        mNextMonth.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (changeMonth(1))
                    mMonthText.setVisibility(View.INVISIBLE);
            }
        });

        // Swiping left shows the next month and right the previous one; a plain tap opens the
        // month picker.
        mMonthText.setOnTouchListener(new OnSwipeListener(getContext())
        {
            boolean swipeInProgress = false;

            @Override
            public boolean onSwipe(View v, OnSwipeListener.OnSwipeGestureListener.Direction direction)
            {
                swipeInProgress = true;
                if (direction == OnSwipeListener.OnSwipeGestureListener.Direction.left)
                {
                    if (changeMonth(1))
                        mMonthText.setVisibility(View.INVISIBLE);
                }
                else if (direction == OnSwipeListener.OnSwipeGestureListener.Direction.right)
                {
                    if (changeMonth(-1))
                        mMonthText.setVisibility(View.INVISIBLE);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                swipeInProgress = false;
                // The picker opens 200 ms after the down event unless a swipe has started by then,
                // so a swipe never opens it.
                mMonthText.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        if (swipeInProgress)
                            return;

                        DatePickerDialog mMonthDaterPickerDialog = new DatePickerDialog(CameraVideoFragment.this.getContext(), AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                            {
                                Calendar selected = Calendar.getInstance();
                                Calendar now = Calendar.getInstance();
                                selected.set(Calendar.YEAR, year);
                                selected.set(Calendar.MONTH, month);
                                selected.set(Calendar.DAY_OF_MONTH, 1);
                                selected.set(Calendar.HOUR, 0);
                                selected.set(Calendar.MINUTE, 0);
                                selected.set(Calendar.SECOND, 0);

                                // Only a month starting before now is taken; it replaces
                                // mSelectedMonth, then changeMonth(0) reloads it.
                                if (selected.before(now))
                                {
                                    mSelectedMonth = selected;
                                    if (changeMonth(0))
                                        mMonthText.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, mSelectedMonth.get(Calendar.YEAR), mSelectedMonth.get(Calendar.MONTH), mSelectedMonth.get(Calendar.DAY_OF_MONTH)){

                            @Override
                            protected void onCreate(Bundle savedInstanceState)
                            {
                                super.onCreate(savedInstanceState);
                                // only the month and the year can be picked
                                View daySpinner = getDatePicker().findViewById(CameraVideoFragment.this.getResources().getIdentifier("day", "id", "android"));
                                if (daySpinner != null)
                                {
                                    daySpinner.setVisibility(View.GONE);
                                }
                            }
                        };

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);

                        // The first of the current month is the picker's limit, so later months
                        // cannot be chosen.
                        mMonthDaterPickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                        mMonthDaterPickerDialog.setTitle("select_month");
                        mMonthDaterPickerDialog.show();
                    }
                }, 200);
                return true;
            }
        });

        // The strip starts empty; parsePlaybacks fills it once a reply arrives.
        final ArrayList<String> days = new ArrayList<>();
        final ArrayList<Integer> eventDays = new ArrayList<>();
        mDayView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mDayView.setLayoutManager(linearLayoutManager);
        mDayAdapter = new DayAdapter(getContext(), days, eventDays);
        mDayAdapter.setClickListener(this);

        mDayView.setAdapter(mDayAdapter);

        mFullScreen.setOnClickListener(this);

        final boolean portrait_only = getResources().getBoolean(R.bool.portrait_only);

        mAdapter = new Adapter(getContext());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);

        initConfiguration(getResources().getConfiguration().orientation);
    }

    /**
     * A confirmed single tap toggles the full-screen tools. During playback it re-shows
     * play/pause: volatile (auto-hide) while playing, kept shown while paused.
     */
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener()
    {


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            final boolean isVisible = mFullScreenTools.getVisibility() == View.VISIBLE;
            if (isVisible) mFullScreenTools.setVisibility(View.GONE);
            else mFullScreenTools.setVisibility(View.VISIBLE);

            if (mPlaybackAlarmInProgress)
            {
                if (!mPlaybackAlarmPaused)
                {
                    setPlayPauseState(PlayPauseState.PAUSE_ALLOWED_VOLATILE);
                }
                else
                {
                    setPlayPauseState(PlayPauseState.PLAY_ALLOWED_ALWAYS);
                }

            }
            return true;
        }


    };


    /**
     * Does nothing without a video view, and keeps 16:9 in every case. With portrait width 1080
     * the height is 9*1080/16 = 607 after integer division. Portrait-only landscape uses the
     * stored screen height as width, so 1920 gives 1920x1080. Other landscape uses half the
     * height, 9*960/16 = 540.
     */
    private void initVideoViewSize(boolean portrait_only)
    {
        final int orientation = getResources().getConfiguration().orientation;
        final int widthScreen = SingletonApplication.getWidth();
        final int heightScreen = SingletonApplication.getHeight();
        if (mVideoViewCurrent != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mVideoViewCurrent.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if (portrait_only)
                {
                    mBottomUI.setVisibility(View.GONE);
                    params.width = heightScreen;
                    params.height = (9 * heightScreen) / 16;
                    mFullScreen.setImageResource(R.drawable.ic_camera_normal_screen);
                }
                else
                {
                    mBottomUI.setVisibility(View.VISIBLE);
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = (9 * ((heightScreen / 2))) / 16;
                    params.gravity = Gravity.CENTER;
                    mFullScreen.setImageResource(R.drawable.ic_camera_full_screen);
                }
            }
            else
            {
                mBottomUI.setVisibility(View.VISIBLE);
                params.width = widthScreen;
                params.height = (9 * params.width) / 16;
                params.gravity = Gravity.CENTER;
                mFullScreen.setImageResource(R.drawable.ic_camera_full_screen);
            }
            mVideoViewCurrent.setLayoutParams(params);
        }
    }


    /**
     * Runs once the controller's view is known. It attaches the view only to an empty layout so it
     * is not added twice, installs touch handling, sizes it unless a rotation rebuild is under
     * way, and requests clips when connected.
     */
    public void videoViewReady()
    {
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;

        if ((controller != null) && (controller instanceof FenrofenController))
        {
            if ((controller != null) && (mVideoViewCurrent != null))
            {
                if (mVideoLayout.getChildCount() == 0)
                {
                    mVideoLayout.addView(mVideoViewCurrent);
                }

                initVideoViewDetector();
                if (!mConfigChanged)
                {
                    initConfiguration(getResources().getConfiguration().orientation);
                }
                if (controller.isConnected())
                    getPlaybacks(0);
            }
        }
    }

    /**
     * Keys are yyyyMMdd and month is yyyyMM, so a prefix match means the map holds a day of that
     * month; an empty set gives false.
     */
    private boolean keysContaintsSelectedMonth(Set<String> streamLists, String month)
    {
        for (String position : streamLists)
        {
            if (position.startsWith(month))
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View view)
    {
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;

        switch (view.getId())
        {
            case R.id.fullscreen_camera_recording:
            {
                // Without the permission the request is made and the tap does nothing; the user
                // has to tap again after granting it.
                if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // The tag is toggled before the reply arrives; true means recording was
                    // running, so this tap stops it. Playback or live preview recording is chosen
                    // by whether a playback is in progress.
                    Boolean clickedStatus = (Boolean) mRecordingFullScreen.getTag();
                    mRecordingFullScreen.setTag(!clickedStatus);
                    if (mPlaybackAlarmInProgress)
                    {
                        if (clickedStatus)
                            controller.write("fenrofen_camera_stop_playback_rec");
                        else
                            controller.write("fenrofen_camera_start_playback_rec");
                    }
                    else
                    {
                        if (clickedStatus)
                            controller.write("fenrofen_camera_stop_preview_rec");
                        else
                            controller.write("fenrofen_camera_start_preview_rec");
                    }
                }
            }
            break;

            case R.id.fullscreen_camera_snapshot:
            {
                if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    if (mPlaybackAlarmInProgress)
                        controller.write("fenrofen_camera_playback_snapshoot");
                    else
                        controller.write("fenrofen_camera_preview_snapshoot");
                }
            }
            break;

            case R.id.fullscreen_camera_voice:
                onVoiceStatusClick();
                break;

            case R.id.fullscreen_toogle_layout:
                final int orientation = getResources().getConfiguration().orientation;

                // From portrait, the button forces landscape and full screen and sets
                // mIsFullScreenForced for onConfigurationChanged.
                if (orientation != Configuration.ORIENTATION_LANDSCAPE)
                {
                    mIsFullScreenForced = true;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    mActivity.fullscreen(true);
                }
                else
                {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    if (mIsFullScreenForced)
                    {
                        if (getResources().getBoolean(R.bool.portrait_only))
                            return;

                        mActivity.fullscreen(false);
                        initVideoViewSize(false);

                        // If the display itself is still turned after the lock is released, this
                        // counts as a real rotation: the force is cleared and a stop is written
                        // whose reply rebuilds the layout.
                        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                        if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))
                        {
                            mIsFullScreenForced = false;
                            mConfigChanged = true;
                            controller.write("fenrofen_camera_stop_playback_sd");
                        }
                    }
                    else
                    {
                        // Without a forced rotation, a landscape tap only toggles full screen, and
                        // entering it locks landscape.
                        if (!getResources().getBoolean(R.bool.portrait_only))
                        {
                            if (mActivity.isFullScreen())
                            {
                                initVideoViewSize(false);
                                mActivity.fullscreen(false);
                            }
                            else
                            {

                                initVideoViewSize(true);
                                mActivity.fullscreen(true);
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                            }
                        }
                    }
                }
                break;

            case R.id.video_play_pause:
                int pauseNotAllowedAlways = mPlayPause.getDrawable().getLevel();
                // Ignored without a controller or a running playback; the pause or resume reply
                // updates the button and the watcher.
                if ((controller == null) || (!mPlaybackAlarmInProgress))
                    return;
                if (!mPlaybackAlarmPaused)
                {
                    controller.write("fenrofen_camera_pause_playback_sd");
                }
                else
                {
                    controller.write("fenrofen_camera_resume_playback_sd");
                }
                break;
        }
    }

    /**
     * Sends the video view with the clip's 14-digit day and start time; a null item or controller
     * sends nothing.
     */
    private void startPlaybackSD(FenrofenController.PlaybackItem item)
    {
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
        if ((controller != null) && (item != null))
            controller.write("fenrofen_camera_start2_playback_sd", mVideoViewCurrent, item.getDay() + item.getStartTime());
    }

    /**
     * Shows the blinking REC indicator, keeps the path for a failed stop, and tints the record
     * button.
     */
    private void showRecordView(String filePath)
    {
        mView_REC.setVisibility(View.VISIBLE);
        mView_REC.startAnimation(mAnimation);
        mRecPath = filePath;
        mRecordingFullScreen.setColorFilter(ContextCompat.getColor(getContext(), R.color.recording), PorterDuff.Mode.SRC_IN);
    }

    private void stopRecording()
    {
        mView_REC.clearAnimation();
        mView_REC.setVisibility(View.GONE);
        mRecordingFullScreen.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
        mRecordingFullScreen.setTag(false);
    }

    /**
     * Flips the sound setting, then saves it and sends it to the device via setEnabledVoice.
     */
    private void onVoiceStatusClick()
    {
        mSoundStatus = !mSoundStatus;
        setEnabledVoice();
    }

    private void setEnabledVoice()
    {
        if (!mSoundStatus)
            mCameraVoiceFullScreen.setImageResource(R.drawable.ic_camera_no_voice);
        else
            mCameraVoiceFullScreen.setImageResource(R.drawable.ic_camera_voice);
        changeSoundStatus();
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;
        if (controller != null)
            controller.write("fenrofen_camera_playback_voice", mSoundStatus);
    }

    /**
     * Saves the sound setting under the device serial; skipped until contentSettings has opened
     * the preferences, and commit writes synchronously.
     */
    public void changeSoundStatus()
    {
        if (mVideoTypePreferences == null)
            return;
        SharedPreferences.Editor editor = mVideoTypePreferences.edit();
        editor.putBoolean(mSerialNum, mSoundStatus);
        editor.commit();
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts a request and
     * returns false.
     */
    private boolean checkPermission(String permissionString)
    {
        boolean result = false;

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permissionString);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{permissionString}, APP_PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }
        else
        {
            result = true;//access granted
        }

        return result;
    }

    @Override
    public void onInternalStateChanged(InternalStateChanged.STATE_FIELD state_field, String resourceId)
    {
        final DeviceController controller = ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0)) ? getControllers().get(0) : null;

        if (controller == null)
            return;
        switch (state_field)
        {
            // A timestamp notification requests the real current month rather than mSelectedMonth;
            // the reply is kept only when its keys match the selected month.
            case NOTIF_TIMESTAMP_FIELD:
            {
                Calendar calendar = Calendar.getInstance();
                getPlaybacks(calendar, 0, true);
            }
            break;

            default:
                break;


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onItemLongClick(View view, int position)
    {

    }

    @Override
    public void onMtuChanged(int mtu, int status)
    {

    }

}
