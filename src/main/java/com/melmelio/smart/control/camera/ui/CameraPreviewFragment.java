/*
 * Shows one camera's live video next to a list of its recorded alarms, and sends every user action
 * to the device as string commands on the first controller in getControllers(). Lifecycle
 * callbacks bind the views and ask the controller for a video surface, which onRead attaches.
 * onConnected starts the live preview and reads the lens mode. The alarm list is filled by
 * "fenrofen_camera_alarm_detection" replies, and a follow-up request finds the recordings that
 * cover each alarm, so tapping an alarm shows its snapshot or plays the recording. Replies arrive
 * in onWrite, which updates the shared flags mPlaybackAlarmInProgress, mPlaybackAlarmPaused,
 * mSleepingFlag and mConfigChanged; checkOnlineOrDoorbell and refreshControls turn those flags
 * into enabled states and tints. A rotation stops the stream first, and the stop or pause reply
 * rebuilds the layout and restarts the video.
 */
package com.melmelio.smart.control.camera.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import com.melmelio.core.util.Triplet;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.InternalStateChanged;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.IosAdapter;
import com.melmelio.smart.control.camera.adapter.PopupItemAdapter;
import com.melmelio.smart.control.camera.adapter.PreviewSleepModeAdapter;
import com.melmelio.smart.control.camera.runnable.MoveHandler;
import com.melmelio.smart.control.camera.runnable.MoveRunnable;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.widget.HeaderListView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives clicks, long clicks, alarm-row clicks, sleep-mode choices and linked-device choices.
 * Each becomes one or more controller commands whose replies come back through onRead and onWrite.
 * Most controls exist twice, once in the normal control bar and once in the full-screen overlay,
 * and the code updates both copies together.
 */
public class CameraPreviewFragment extends DeviceControlFragment implements View.OnClickListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener, PreviewSleepModeAdapter.SleepTypeInterface, PopupItemAdapter.PopupItemInterface {

    private static final String TAG = CameraPreviewFragment.class.getSimpleName();

    public static final int CAMERA_SCHEDULE = 10;
    /**
     * Reference point for the drag thresholds in moveCamera and moveMoveRunnable. Nothing in this
     * class assigns it, so it keeps its default of 0 and the checks compare the raw drag offset
     * against 10 and 30 pixels.
     */
    private float downX;
    private float downY;
    /**
     * Latest drag offset from the start of the gesture, stored by moveCamera and read later when
     * moveMoveRunnable runs.
     */
    private float moveX;
    private float moveY;
    /**
     * True while a move command is queued or running. It keeps moveCamera from queuing a second
     * move during one drag, and stopMoveRunnable clears it when the finger lifts.
     */
    private boolean isMoveCamera;
    /**
     * Created in initControlGestures only when the controller reports getPtz() > 0. While it is
     * null, drags and finger releases queue nothing and the camera never pans.
     */
    private MoveHandler moveHandler;
    /**
     * Values accepted by videoViewStatus. STATUS_LOGIN_FAILED and STATUS_REFRESH produce the same
     * UI.
     */
    public static final int STATUS_LOGIN_FAILED = -1;
    public static final int STATUS_LOADING = 0;
    public static final int STATUS_REFRESH = 1;
    public static final int STATUS_PLAY = 2;
    public static final int STATUS_PLAYING = 3;
    /**
     * Layout inflated by onCreateView. Every view field bound in getFields must exist in it.
     */
    public static int LAYOUT_ID = R.layout.fragment_camera_preview;
    /**
     * Request code that onRequestPermissionsResult acts on. A denial there closes the activity for
     * doorbells.
     */
    private static final int REQUEST_PERMISSION_AUDIO = 1;
    /**
     * Request code used by checkPermission. onRequestPermissionsResult does not act on it, so a
     * storage action is not retried after a grant; the user taps again.
     */
    private final int APP_PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;

    @SuppressWarnings("unused")
    private boolean mMicroStatus;

    /**
     * Preference key under which saveSoundStatus stores mSoundStatus. contentSettings sets it only
     * for FenrofenDevice items, so it stays null for other devices.
     */
    private String mSerialNum;
    /**
     * Speaker state. setEnabledVoice sends it as "fenrofen_camera_voice", and a successful SD
     * playback start sends it as "fenrofen_camera_playback_voice".
     */
    private boolean mSoundStatus;
    /**
     * Set when a rotation stops the stream. The next stop or pause reply then calls reloadLayout
     * instead of its normal handling, and the next start_stop_preview reply re-applies the video
     * mode and sizing before clearing the flag.
     */
    private boolean mConfigChanged = false;

    /**
     * Image shown over the video area for alarm snapshots, the sleep placeholder and the
     * disconnected state. Code that shows it hides mVideoLayout, and code that hides it shows
     * mVideoLayout.
     */
    private ImageView mCover;
    /**
     * Shared holder for the clicked alarm and the has-video flag. setUserVisibleHint reads the
     * clicked alarm back to decide between restarting live video and reopening that alarm.
     */
    CameraViewController mCameraViewController = CameraViewController.getInstance();
    /**
     * Video surface handed over by the controller in the "fenrofen_get_video_surface_view" read
     * reply. It is null until then, and methods that size or attach the video do nothing without
     * it.
     */
    private View mVideoViewCurrent, mVideoViewLayout;
    TextView mTvMode;
    /**
     * Its drawable level selects the icon: setPlayPauseState uses level 0 for both play-allowed
     * states and 1 otherwise, and onClick reads the level back.
     */
    private ImageButton mPlayPause;
    ImageView mLinkedDeviceImg, mFullLinkedDeviceImg, mFullScreen, mLensStatusImg, mFullScreenLensStatusImg;
    TextView mLensStatusText, mFullScreenLensStatusText;

    private ImageView mRecording, mSnapshoot, mCameraMicrophone, mCameraVoice,
            mRecordingFullScreen, mSnapshootFullScreen, mCameraMicrophoneFullScreen, mCameraVoiceFullScreen;
    private LinearLayout mVideoLayout, mFullScreenTools, mControlBarTools, mBottomUI;
    RelativeLayout mBtnLensStatus;
    private RelativeLayout mFullScreenBtnLensStatus, mLinkedDeviceControl, mFullLinkedDeviceControl, mLensControl, mFullLensControl;

    /**
     * INVALID hides the play/pause button. Both VOLATILE states show it and hide it again 3 s
     * later. PLAY_ALLOWED_ALWAYS keeps it visible while a playback is paused or waiting to start.
     */
    enum PlayPauseState {
        PLAY_PAUSE_INVALID,
        PAUSE_ALLOWED_VOLATILE,
        PLAY_ALLOWED_VOLATILE,
        PLAY_ALLOWED_ALWAYS}
    ;
    private PlayPauseState mPlayPauseState = PlayPauseState.PLAY_PAUSE_INVALID;
    /**
     * Toggled by the edit button and passed to the adapter's allowEdit, which governs the delete
     * buttons whose clicks land in onClick.
     */
    private boolean mEditAllowed = false;
    /**
     * Set by mGetPlaybackTime when it asks the device to stop a finished playback, and cleared
     * once the stop reply has reopened the alarm snapshot.
     */
    private boolean mDisplaySnapshoot = false;
    private LinearLayout mSleepLayout, mLiveItem;
    private TextView mTextViewSleepStop, mEmptyTextView, mLiveText;
    private HeaderListView mSectionHeaderListView;
    /**
     * Day-sectioned alarm list, created in onActivityCreated. readOfflineProperties and
     * onInternalStateChanged empty it before each reload.
     */
    private IosAdapter mAdapterCurrent;
    /**
     * Blinking recording indicator over the video. showRecordView starts mAnimation on it, and the
     * stop paths clear the animation and hide it.
     */
    private View mFreshBtn, mView_REC;
    private AlphaAnimation mAnimation;

    private PreviewSleepModeAdapter mSleepAdapter;
    /**
     * Path of the recording in progress, taken from the start-recording reply. The stop-recording
     * replies media-scan it on success and delete it on failure.
     */
    private String mRecPath;
    private PopupItemAdapter mPopupAdapter;
    /**
     * One popup that holds mRecyclerView. It lists either sleep modes or linked-device commands,
     * depending on which adapter initRecyclerView installed.
     */
    private PopupWindow mPopupWindow;

    /**
     * Private preferences file holding "videoType" ("SD" or "HD") and one sound flag per serial
     * number.
     */
    private SharedPreferences mVideoTypePreferences;
    private RecyclerView mRecyclerView;

    private ScaleGestureDetector mScaleGestureDetector;
    private ImageButton mEditButton;
    private ImageView mLiveIcon;
    private View mView;

    /**
     * Stream quality, "SD" or "HD". Some checks use equals("HD") and others use case-insensitive
     * comparisons. It must be set by contentSettings before playVideo or setUserVisibleHint
     * dereference it.
     */
    private String mVideoType;
    private SpeechDialog mSpeechDialog;
    /**
     * Device playback position from the previous poll, in the same epoch-millisecond unit that
     * mGetPlaybackTime compares with the parsed stop time.
     */
    private long mLastPlaybackTime = 0;
    /**
     * Digital zoom factor, kept between 1 and 8 by scaleRunnable. At exactly 1 a one-finger drag
     * pans the camera; above 1 drags send "fenrofen_camera_move_scaled" instead.
     */
    private float mScale = 1.0f;
    private CameraScheduleDialogFragment mScheduleDialog;

    /**
     * Recordings grouped by day key in yyyyMMdd form, from the related-playbacks reply.
     * alarmHasPlayback builds its lookup key in the same form.
     */
    Map<String, List<FenrofenController.PlaybackItem>> mPlaybacksRelatedToAlarms;
    /**
     * Alarm last opened. Its first value is the "yyyy-MM-dd HH:mm:ss" alarm time, its second a
     * comma-separated list of snapshot sources, and its third a ';'-separated string whose first
     * field alarmClicked reads as the duration.
     */
    Triplet<String, String, String> mClickedAlarm;
    /**
     * Set when an alarm from a detection reply lies within 5 s of mClickedNotifTimestamp.
     * selectAlarmIfFound consumes it and clears it again.
     */
    private boolean mAlarmFound = false;
    private boolean mPlaybackAlarmInProgress = false;
    private boolean mPlaybackAlarmPaused = false;
    /**
     * Which view of the clicked alarm to show: -1 for a row click and 0 for snap_1, both showing
     * the snapshot; 1 for item_play_pause, which starts the recording. It is reset to -1 whenever
     * the stream is stopped or paused for a tab or rotation change.
     */
    private int mSnapshootIndex = -1;
    /**
     * Notification time in yyyyMMddHHmmss form from the arguments or onInternalStateChanged, or
     * "done" once that alarm has been handled. It can be null when the argument is missing; the
     * TextUtils.isEmpty checks accept that.
     */
    private String mClickedNotifTimestamp = "";
    /**
     * Marks that alarms were requested since the last onPause, so onResume reloads them once per
     * return to the screen.
     */
    private boolean mAlarmRead = false;
    /**
     * Time window sent with "fenrofen_camera_get_playback_by_time_related_alarms". Both strings
     * are empty until the first "fenrofen_camera_alarm_detection_end" reply fills them, so the
     * request sent from onConnected before then carries empty bounds.
     */
    private String mRelatedStart = "";
    private String mRelatedEnd = "";

    /**
     * Orientation seen at view creation and at each rotation that restarts the stream.
     */
    private int mOldOrientation = -1;
    /**
     * True while the lens is off, set by preview status 3 or a sleep-mode reply. While it is set,
     * the live and standby controls stay usable even when the device is offline, and a tap on Live
     * shows the sleep screen instead of starting video.
     */
    private boolean mSleepingFlag = false;

    /**
     * Set when the full-screen button forces landscape from portrait. onConfigurationChanged then
     * only resizes the video, and returning to portrait clears it, so the stream is not restarted
     * for that rotation.
     */
    private boolean mIsFullScreenForced = false;

    /**
     * Single handler for the delayed preview starts, the play-button hiding and the playback
     * polling, so removeCallbacks here can cancel any pending one.
     */
    private final Handler mHandler = new Handler();
    private Runnable mHidePlayButton = new Runnable(){
        public void run() {
            mPlayPause.setVisibility(View.GONE);
        }
    };

    /**
     * Created on first use in initVideoViewDetector and reused when the surface is attached again.
     */
    private GestureDetector mGestureDetector;

    /**
     * Polls the device's playback position once a second while an alarm recording plays, and stops
     * the playback once it ends. Polling stops whenever no new post is made: with no stop time, a
     * zero position, a parse failure or a stop command sent.
     */
    private final Runnable mGetPlaybackTime = new Runnable() {
        public void run() {
            Activity activity = CameraPreviewFragment.this.getActivity();
            if (activity == null || activity.isFinishing()) return;

            // Compared directly with the epoch milliseconds of the parsed stop time, so
            // getPlaybackTime must report in that same unit.
            long playbackTime = getPlaybackTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (playbackTime > 0 && !TextUtils.isEmpty(mAdapterCurrent.getStopPlaybackTime())) {
                try {
                    Date createDate = dateFormat.parse(mAdapterCurrent.getStopPlaybackTime());
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(createDate);
                    // Stops when the position reaches the alarm's stop time, or when it jumps by
                    // more than 3 s between 1-s polls. Example: the previous reading was 50,000
                    // and the new one is 54,500; 54,500 > 53,000, so the stop command is sent.
                    if (playbackTime - startTime.getTimeInMillis() >= 0 || playbackTime > mLastPlaybackTime + 3000) {
                        //Device not playbacking anymore, stop playback
                        DeviceController controller = null;
                        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
                            controller = getControllers().get(0);
                        if (controller != null) {
                            controller.write("fenrofen_camera_stop_playback_sd");
                            // Makes the "fenrofen_camera_stop_playback_sd" reply in onWrite reopen
                            // the alarm's snapshot once the device confirms the stop.
                            mDisplaySnapshoot = true;
                        }
                    } else {
                        // Still inside the recording, so the check runs again in one second.
                        mHandler.postDelayed(mGetPlaybackTime, 1000);
                    }
                    mLastPlaybackTime = playbackTime;
                } catch (ParseException e) {
                    // The stop-time text did not match "yyyy-MM-dd HH:mm:ss"; nothing is
                    // rescheduled, so polling ends here.
                    Log.e(TAG, "SimpleDateFormat parse mGetPlaybackTime createDate:" + mAdapterCurrent.getStopPlaybackTime() + "; error:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns 0 without a Fenrofen controller; the status-27 handler treats 0 as not ready yet.
     */
    private long getPlaybackTime() {
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        // Only FenrofenController exposes a playback position; any other controller type yields 0.
        if (controller != null && controller instanceof FenrofenController)
            return ((FenrofenController)controller).getPlaybackTime();
        return 0;
    }

    /**
     * Ends push-to-talk when the finger lifts from a mic button. It returns false so the click and
     * long-click listeners on the same view still receive the gesture.
     */
    private View.OnTouchListener onRecordTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            ArrayList<String> properties = null;

            // Device capability strings; null when the item is not a DeviceItem.
            if (getItem() instanceof DeviceItem)
                properties = ((DeviceItem) getItem()).device.getProperties();

            int action = event.getAction();
            // Only the release or cancel of the touch matters here; onLongClick starts the talk
            // session.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Doorbells toggle the microphone with clicks, so releasing the button does not
                // end anything for them.
                if (!isDoorbell()) {
                    setRecordingVoice(false);
                    DeviceController controller = null;
                    if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
                        controller = getControllers().get(0);
                    // Cameras with "has_door_bell" are muted through "fenrofen_camera_mute_micro"
                    // in setEnabledMicro, so only other cameras get the stop-voice command.
                    if (controller != null && (properties == null || !properties.contains("has_door_bell")))
                        controller.write("fenrofen_camera_stop_sending_voice");
                }
            }
            return false;
        }
    };

    /**
     * Turns video-area gestures into camera motion and toggles the full-screen tools on a single
     * tap.
     */
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        public boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
            // Any drag hides the full-screen tools so they do not cover the video.
            mFullScreenTools.setVisibility (View.GONE);

            // No camera motion while an alarm recording is shown, or when the gesture did not
            // start with exactly one pointer, as recorded at ACTION_DOWN. Returning true still
            // consumes the scroll.
            if (mPlaybackAlarmInProgress || isSinglePointer == false) {
                return true;
            }

            DeviceController controller = null;
            int nCount = paramMotionEvent2.getPointerCount();
            // Unzoomed one-finger drag: passes the total offset since the gesture began, and
            // moveCamera decides whether it is past the 10-pixel threshold.
            if (mScale == 1 && nCount == 1) {
                moveCamera(paramMotionEvent2.getX() - paramMotionEvent1.getX(),
                        paramMotionEvent2.getY() - paramMotionEvent1.getY());
            } else if (mScale != 1) {
                if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
                    controller = getControllers().get(0);
                if (controller != null)
                    controller.write("fenrofen_camera_move_scaled", 0-paramFloat1, paramFloat2);
                return true;
            }

            // At scale 1 with more than one pointer, the default listener handles the event.
            return super.onScroll(paramMotionEvent1, paramMotionEvent2, paramFloat1, paramFloat2);
        }

        public boolean onSingleTapConfirmed(MotionEvent paramMotionEvent)
        {
            boolean boolShow = mFullScreenTools.getVisibility() == View.VISIBLE;
            if(boolShow == true){
                mFullScreenTools.setVisibility(View.GONE);
            } else {
                mFullScreenTools.setVisibility (View.VISIBLE);
            }
            // During alarm playback a tap also re-shows the play/pause button: pause while
            // playing, which hides again after 3 s, or play while paused, which stays visible.
            if (mPlaybackAlarmInProgress) {
                if (!mPlaybackAlarmPaused)
                    setPlayPauseState (PlayPauseState.PAUSE_ALLOWED_VOLATILE);
                else
                    setPlayPauseState (PlayPauseState.PLAY_ALLOWED_ALWAYS);
            }
            return true;
        }
    };

    /**
     * Set at ACTION_DOWN from the pointer count and cleared at ACTION_UP or ACTION_CANCEL; the
     * scroll handler checks it.
     */
    private boolean isSinglePointer = false;

    /**
     * Enables or disables every capture and mode control in both layouts, plus the video view, and
     * tints the icons white when enabled or light grey when disabled. Called with false for the
     * lens-off screen and with true when the preview comes back. It returns early when the
     * activity is gone.
     */
    public void setSleepViewStatus(boolean enable) {
        if (getActivity() == null || getActivity().isFinishing()) return;
        mRecordingFullScreen.setEnabled(enable);
        mSnapshootFullScreen.setEnabled(enable);
        mCameraMicrophoneFullScreen.setEnabled(enable);
        mCameraVoiceFullScreen.setEnabled(enable);
        mFullScreen.setEnabled(enable);
        mTvMode.setEnabled(enable);
        mRecording.setEnabled(enable);
        mSnapshoot.setEnabled(enable);
        mCameraMicrophone.setEnabled(enable);
        mCameraVoice.setEnabled(enable);

        mCameraMicrophone.setColorFilter(ContextCompat.getColor(
                getContext(), (enable) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mCameraMicrophoneFullScreen.setColorFilter(ContextCompat.getColor(
                getContext(), (enable) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mSnapshoot.setColorFilter(ContextCompat.getColor(
                getContext(), (enable) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mSnapshootFullScreen.setColorFilter(ContextCompat.getColor(
                getContext(), (enable) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mRecording.setColorFilter(ContextCompat.getColor(
                getContext(), (enable) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mRecordingFullScreen.setColorFilter(ContextCompat.getColor(
                getContext(), (enable) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mCameraVoice.setColorFilter(ContextCompat.getColor(getContext(), (enable) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mCameraVoiceFullScreen.setColorFilter(ContextCompat.getColor(
                getContext(), (enable) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);

        if(mVideoViewCurrent != null){
            if(!enable){
                mVideoViewCurrent.setEnabled(false);
            } else {
                mVideoViewCurrent.setEnabled(true);
            }
        }
    }

    /**
     * Shows a lens mode on both lens buttons. The mode string is kept as the tag of
     * mBtnLensStatus, where changeSleepType and showSleepModeView read the current mode. The icon
     * comes from the first matching FenrofenController predicate; a mode that matches none keeps
     * the previous icon, though the label and tag still change.
     */
    public void setSleepView(String mLabel, String mode){
        mBtnLensStatus.setTag(mode);
        if(FenrofenController.isLensOn(mode)){
            mLensStatusImg.setImageResource(R.drawable.ic_preview_camera_open_green);
            mFullScreenLensStatusImg.setImageResource(R.drawable.ic_preview_camera_open_green);
        } else if(FenrofenController.isLensOff(mode)){
            mLensStatusImg.setImageResource(R.drawable.ic_preview_camera_close_green);
            mFullScreenLensStatusImg.setImageResource(R.drawable.ic_preview_camera_close_green);
        } else if(FenrofenController.isLensScheduled(mode)){
            mLensStatusImg.setImageResource(R.drawable.ic_preview_time_green);
            mFullScreenLensStatusImg.setImageResource(R.drawable.ic_preview_time_green);
        } else if (FenrofenController.isLensLocalized(mode)) {
            mLensStatusImg.setImageResource(R.drawable.ic_preview_location_green);
            mFullScreenLensStatusImg.setImageResource(R.drawable.ic_preview_location_green);
        }
        mLensStatusText.setText(mLabel);
        mFullScreenLensStatusText.setText(mLabel);
    }

    /**
     * Stores the drag offset and queues moveMoveRunnable once per drag when either axis has moved
     * more than 10 pixels from downX or downY. Without a moveHandler (no PTZ) nothing is queued
     * and isMoveCamera stays false.
     */
    private void moveCamera(float moveX, float moveY) {
        this.moveX = moveX;
        this.moveY = moveY;
        if (Math.abs(moveY - downY) > 10 || Math.abs(moveX - downX) > 10) {
            if (isMoveCamera == false) {
                if (moveHandler != null) {
                    moveHandler.addRunnable(moveMoveRunnable);
                    isMoveCamera = true;
                }
            }
        }
    }

    /**
     * Applies one STATUS_ value: LOADING hides the refresh button and posts a progress notice;
     * REFRESH and LOGIN_FAILED show it; PLAY starts the live preview; PLAYING also switches the
     * screen to live video, highlighting the Live row and clearing the alarm selection. Each case
     * except PLAY does nothing while mView is null.
     */
    public void videoViewStatus(int status){
        switch (status) {
            case STATUS_LOADING : {
                if (mView != null)
                {
                    mView.findViewById(R.id.btn_refresh).setVisibility(View.GONE);
                    mActivity.notify (getContext(), "PROGRESS_MESSAGE");
                }
                break;
            }
            case STATUS_REFRESH : {
                if (mView != null)
                {
                    mView.findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
                    mActivity.notify (getContext(), "SUCCEED_MESSAGE");
                }
                break;
            }
            case STATUS_LOGIN_FAILED:
                if (mView != null)
                {
                    mView.findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
                    mActivity.notify (getContext(), "SUCCEED_MESSAGE");
                }
                break;
            case STATUS_PLAY : {
                playVideo();
                break;
            }
            case STATUS_PLAYING : {
                if (mView != null)
                {
                    mView.findViewById(R.id.btn_refresh).setVisibility(View.GONE);
                    mActivity.notify (getContext(), "SUCCEED_MESSAGE");
                    preparePlaybackUpdateUI (true);
                    mLiveItem.setBackgroundResource(R.color.live_background);
                    mAdapterCurrent.resetSelectedPosition();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the refresh button only after a failed start. The success notice is sent in both
     * cases, which ends any progress notice.
     */
    public void setPlayViewSuccessView(boolean isSuccess){
        if (mView == null) return;

        mActivity.notify(getContext(), "SUCCEED_MESSAGE");
        if(isSuccess){
            mFreshBtn.setVisibility(View.GONE);
        } else {
            mFreshBtn.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts live video. Non-doorbell cameras get the start_stop_preview command 1.5 s later with
     * the surface view and the HD flag. Doorbells start a voice-talk session at once and then
     * refresh the controls.
     */
    public void playVideo(){
        if (mActivity == null || mActivity.isFinishing() || getContext() == null)
            return;
        if (mView == null)
            return;
        // The HD flag is fixed now, while mVideoViewCurrent is read only when the delayed runnable
        // runs.
        final boolean bHd = (mVideoType.equals("HD"));

        final DeviceController controller;

        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        else
            controller = null;

        if (controller != null) {
            if (!isDoorbell()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have left its activity during the 1.5 s delay, so the
                        // activity is checked again before writing.
                        if (getActivity() == null || getActivity().isFinishing() || getContext() == null)
                            return;

                        controller.write("fenrofen_camera_start_stop_preview", mVideoViewCurrent, true, bHd);
                    }
                },1500L);
            } else {
                controller.write("fenrofen_camera_start_voice_talk_for_bell");
                checkOnlineOrDoorbell();
            }
        }
    }

    /**
     * Queued by stopCamera when the finger lifts: clears isMoveCamera so the next drag can queue a
     * move, and sends the stop-motion command. isMove reports false for it and true for
     * moveMoveRunnable.
     */
    private MoveRunnable stopMoveRunnable = new MoveRunnable() {
        @Override
        public void run() {
            isMoveCamera = false;
            DeviceController controller = null;
            if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
                controller = getControllers().get(0);
            if (controller != null)
                controller.write("fenrofen_camera_stop_move");
        }

        @Override
        public boolean isMove() {
            return false;
        }
    };

    /**
     * Turns the stored drag offset into one pan step. A horizontal drag (more than 10 px sideways,
     * under 30 px vertically) gives ±80 on X. Otherwise a vertical drag (more than 10 px up or
     * down, under 30 px sideways) gives ±20 on Y, with the sign flipped. Example: offset (50, 5)
     * sends (80, 0); offset (5, -40) is an upward drag and sends (0, 20).
     */
    private MoveRunnable moveMoveRunnable = new MoveRunnable() {
        @Override
        public void run() {
            float moveXs = 0;
            float moveYs = 0;
            DeviceController controller = null;
            if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
                controller = getControllers().get(0);
            if (controller != null) {
                // Branches are checked in order, so a drag that qualifies both ways moves
                // horizontally.
                if (moveX - downX > 10 && Math.abs(moveY - downY) < 30) {
                    moveXs = 80;
                    System.err.printf("right");
                } else if (moveX - downX < -10 && Math.abs(moveY - downY) < 30) {
                    moveXs = -80;
                    System.err.printf("left");
                } else if (moveY - downY > 10 && Math.abs(moveX - downX) < 30) {
                    moveYs = -20;
                    System.err.printf("down");
                } else if (moveY - downY < -10 && Math.abs(moveX - downX) < 30) {
                    moveYs = 20;
                    System.err.printf("up");
                }
                // Sent whenever a controller exists, including (0, 0) for a diagonal drag that
                // matched no branch.
                controller.write("fenrofen_camera_start_move", (int) moveXs, (int) moveYs);
            }
        }
        @Override
        public boolean isMove() {
            return true;
        }
    };

    /**
     * Recomputes the enabled state and tint of every control. A Fenrofen device counts as offline
     * when there is no controller or it is disconnected. While sleeping, live and standby stay
     * usable even offline. Talk, snapshot, record and linked-device actions need the device
     * online; snapshot and record are also off for doorbells.
     */
    private void checkOnlineOrDoorbell() {
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);

        if (getActivity() != null && getActivity() instanceof DeviceControlActivity){
            DeviceControlActivity deviceControlActivity = (DeviceControlActivity) getActivity();
            int start = deviceControlActivity.getFirstStartPreviewFlag();
        }

        ArrayList<String> properties = null;

        if (getItem() instanceof DeviceItem)
            properties = ((DeviceItem) getItem()).device.getProperties();
        // Only FenrofenDevice items can count as offline. Other device types count as online even
        // without a controller.
        boolean is_device_offline = getItem() instanceof DeviceItem && ((DeviceItem) getItem()).device instanceof FenrofenDevice
                && (controller == null || !controller.isConnected());
        boolean is_device_online = !is_device_offline;

        /**
         * live item
         */
        mLiveItem.setEnabled(!isDoorbell() && (!is_device_offline || mSleepingFlag == true));
        // Live is enabled and red only for non-doorbells that are online or sleeping. The text
        // colour uses the negated form of the same condition.
        mLiveIcon.setColorFilter(ContextCompat.getColor(getContext(), (!isDoorbell() && (!is_device_offline || mSleepingFlag == true)) ? R.color.red : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mLiveText.setTextColor(ContextCompat.getColor(getContext(), isDoorbell() || (is_device_offline && mSleepingFlag == false) ? R.color.light_grey : R.color.red));

        boolean is_talking_allowed = is_device_online;
        // Standby stays allowed offline while sleeping, so the lens can be switched back on.
        boolean is_standby_allowed = !is_device_offline || mSleepingFlag == true;

        mCameraVoice.setEnabled(is_talking_allowed);
        mCameraVoiceFullScreen.setEnabled(is_talking_allowed);
        // By Java precedence this is (standby allowed and not a doorbell) or sleeping, so sleeping
        // enables the lens button even for a doorbell.
        mBtnLensStatus.setEnabled(is_standby_allowed && !isDoorbell() || mSleepingFlag == true);
        mFullScreenBtnLensStatus.setEnabled(is_standby_allowed && !isDoorbell() || mSleepingFlag == true);
        mCameraMicrophone.setEnabled(is_talking_allowed);
        mCameraMicrophoneFullScreen.setEnabled(is_talking_allowed);
        mSnapshoot.setEnabled(is_talking_allowed && !isDoorbell());
        mSnapshootFullScreen.setEnabled(is_talking_allowed && !isDoorbell());
        mRecording.setEnabled(is_talking_allowed && !isDoorbell());
        mRecordingFullScreen.setEnabled(is_talking_allowed && !isDoorbell());
        mLinkedDeviceControl.setEnabled(is_talking_allowed);
        mFullLinkedDeviceControl.setEnabled(is_talking_allowed);

        // Provisional visibility; the orientation block at the end of this method sets these views
        // again and has the last word.
        if (isDoorbell()) {
            mFullScreenBtnLensStatus.setVisibility(View.INVISIBLE);
            mSnapshootFullScreen.setVisibility(View.INVISIBLE);
            mRecordingFullScreen.setVisibility(View.INVISIBLE);
            mTvMode.setVisibility(View.INVISIBLE);
        } else {
            mRecordingFullScreen.setVisibility(View.VISIBLE);
            mSnapshootFullScreen.setVisibility(View.VISIBLE);
            mFullScreenBtnLensStatus.setVisibility(View.VISIBLE);
            mTvMode.setVisibility(View.VISIBLE);
        }

        // Cameras with "has_433_ability" show the linked-device control instead of the lens
        // control. This method never switches them back.
        if (properties != null && properties.contains("has_433_ability")) {
            mLinkedDeviceControl.setVisibility(View.VISIBLE);
            mLensControl.setVisibility(View.GONE);

            if(mActivity != null && mActivity.isFullScreen()) {
                mFullLinkedDeviceControl.setVisibility(View.VISIBLE);
                mFullLensControl.setVisibility(View.GONE);
            }
        }

        mLinkedDeviceImg.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mFullLinkedDeviceImg.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mCameraVoice.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mCameraVoiceFullScreen.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        // The lens icons turn grey only when not sleeping and standby is either disallowed or the
        // device is a doorbell. The click listeners set below follow the same rule.
        mLensStatusImg.setColorFilter(ContextCompat.getColor(getContext(), ((!is_standby_allowed || isDoorbell()) && mSleepingFlag == false) ? R.color.light_grey : R.color.white), PorterDuff.Mode.SRC_IN);
        mFullScreenLensStatusImg.setColorFilter(ContextCompat.getColor(getContext(), ((!is_standby_allowed || isDoorbell()) && mSleepingFlag == false) ? R.color.light_grey : R.color.white), PorterDuff.Mode.SRC_IN);
        mCameraMicrophone.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mCameraMicrophoneFullScreen.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mSnapshoot.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed && !isDoorbell() ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mSnapshootFullScreen.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed && !isDoorbell() ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mRecording.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed && !isDoorbell() ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mRecordingFullScreen.setColorFilter(ContextCompat.getColor(getContext(), is_talking_allowed && !isDoorbell() ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        // The listener is removed, not just disabled, so a tap on the greyed button does nothing.
        // The full-screen line expresses the inverse of the same condition.
        mBtnLensStatus.setOnClickListener((!is_standby_allowed || isDoorbell()) && mSleepingFlag == false ? null : this);
        mFullScreenBtnLensStatus.setOnClickListener(is_standby_allowed && !isDoorbell() || mSleepingFlag == true ? this : null);

        // Portrait always uses the normal control bar and hides the overlay buttons. Landscape
        // shows the overlay only while the activity is in full screen.
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
            mControlBarTools.setVisibility(View.VISIBLE);
            mRecordingFullScreen.setVisibility(View.INVISIBLE);
            mSnapshootFullScreen.setVisibility(View.INVISIBLE);
            mCameraMicrophoneFullScreen.setVisibility(View.INVISIBLE);
            mCameraVoiceFullScreen.setVisibility(View.INVISIBLE);
            mFullScreenBtnLensStatus.setVisibility(View.INVISIBLE);
        } else {
            if(mActivity.isFullScreen()){
                mControlBarTools.setVisibility(View.GONE);
                mCameraMicrophoneFullScreen.setVisibility(View.VISIBLE);
                mCameraVoiceFullScreen.setVisibility(View.VISIBLE);

                if (isDoorbell()) {
                    mFullScreenBtnLensStatus.setVisibility(View.INVISIBLE);
                    mSnapshootFullScreen.setVisibility(View.INVISIBLE);
                    mRecordingFullScreen.setVisibility(View.INVISIBLE);
                    mTvMode.setVisibility(View.INVISIBLE);
                } else {
                    mRecordingFullScreen.setVisibility(View.VISIBLE);
                    mSnapshootFullScreen.setVisibility(View.VISIBLE);
                    mFullScreenBtnLensStatus.setVisibility(View.VISIBLE);
                    mTvMode.setVisibility(View.VISIBLE);
                }
            } else {
                mBottomUI.setVisibility(View.VISIBLE);
                mControlBarTools.setVisibility(View.VISIBLE);
                mRecordingFullScreen.setVisibility(View.INVISIBLE);
                mSnapshootFullScreen.setVisibility(View.INVISIBLE);
                mCameraMicrophoneFullScreen.setVisibility(View.INVISIBLE);
                mCameraVoiceFullScreen.setVisibility(View.INVISIBLE);
                mFullScreenBtnLensStatus.setVisibility(View.INVISIBLE);
                mFullLinkedDeviceControl.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reads the saved video quality (default "SD"), wires all click, long-click and touch
     * listeners, applies the doorbell hiding rules and asks doorbells for microphone permission.
     * It dereferences the view fields, so getFields must run first; onActivityCreated and
     * reloadLayout keep that order.
     */
    private void contentSettings(){

        // Mode 0 is Context.MODE_PRIVATE.
        mVideoTypePreferences = getActivity().getSharedPreferences("videoType_Preference", 0);
        if(mVideoTypePreferences != null) {
            mVideoType = mVideoTypePreferences.getString("videoType", "SD");
        }else{
            mVideoType = "SD";
        }
        if(getItem() instanceof DeviceItem) {
            DeviceItem item = (DeviceItem) getItem();
            if (item.device instanceof FenrofenDevice && mVideoTypePreferences != null) {
                mSerialNum = ((FenrofenDevice) item.device).getSnNum();
                // Each setup starts with the speaker off and the microphone on; setEnabledVoice
                // later pushes the speaker state to the device.
                mSoundStatus = false;
                mMicroStatus = true;
            }
        }
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Keeps the screen on while this activity window is shown. The flag is not cleared in this
        // class.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mCover.setOnClickListener(this);

        mTvMode.setOnClickListener(this);
        mFullScreen.setOnClickListener(this);

        boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        mPlayPause.setOnClickListener(this);
        ArrayList<String> properties = null;
        if (getItem() instanceof DeviceItem)
            properties = ((DeviceItem) getItem()).device.getProperties();
        // The standby button is hidden only when properties exist and lack
        // "fenrofen_camera_standby_allowed"; null properties leave it shown.
        if (properties != null && !properties.contains("fenrofen_camera_standby_allowed")) {
            mBtnLensStatus.setVisibility (View.INVISIBLE);
        } else {
            mBtnLensStatus.setOnClickListener(this);
            mBtnLensStatus.setEnabled(true);
        }

        // Linked-device buttons start disabled until checkOnlineOrDoorbell sees the device online.
        mLinkedDeviceControl.setOnClickListener(this);
        mLinkedDeviceControl.setEnabled(false);
        mFullLinkedDeviceControl.setOnClickListener(this);
        mFullLinkedDeviceControl.setEnabled(false);

        if (properties != null && properties.contains("has_433_ability")) {
            mLensControl.setVisibility(View.GONE);
            mLinkedDeviceControl.setVisibility(View.VISIBLE);

            if(mActivity != null && mActivity.isFullScreen()) {
                mFullLinkedDeviceControl.setVisibility(View.VISIBLE);
                mFullLensControl.setVisibility(View.GONE);
            } else {
                mFullLinkedDeviceControl.setVisibility(View.INVISIBLE);
            }
        }

        mLinkedDeviceImg.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
        mFullLinkedDeviceImg.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
        mLensStatusImg.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
        mFullScreenBtnLensStatus.setOnClickListener(this);
        mFullScreenBtnLensStatus.setEnabled(true);
        mFullScreenLensStatusImg.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);

        mRecordingFullScreen.setOnClickListener(this);
        mSnapshootFullScreen.setOnClickListener(this);

        mCameraMicrophoneFullScreen.setOnClickListener(this);
        // Mic buttons carry three listeners: click toggles the mic for doorbell types, long click
        // starts talking, and touch release stops talking.
        mCameraMicrophoneFullScreen.setOnTouchListener(onRecordTouchListener);
        mCameraMicrophoneFullScreen.setOnLongClickListener(this);

        mCameraVoiceFullScreen.setOnClickListener(this);

        mRecording.setOnClickListener(this);
        mSnapshoot.setOnClickListener(this);
        mTextViewSleepStop.setOnClickListener(this);
        mCameraMicrophone.setOnClickListener(this);
        mCameraMicrophone.setOnTouchListener(onRecordTouchListener);
        mCameraMicrophone.setOnLongClickListener(this);
        mCameraVoice.setOnClickListener(this);

        if (isDoorbell()) {
            mBtnLensStatus.setVisibility (View.INVISIBLE);
            mFullScreenBtnLensStatus.setVisibility(View.INVISIBLE);
            mSnapshoot.setVisibility(View.INVISIBLE);
            mSnapshootFullScreen.setVisibility(View.INVISIBLE);
            mRecording.setVisibility(View.INVISIBLE);
            mRecordingFullScreen.setVisibility(View.INVISIBLE);
            mTvMode.setVisibility(View.INVISIBLE);
        }

        // "HD" is matched ignoring case and "SD" exactly; any other value leaves the label as the
        // layout set it.
        String type = mVideoType;
        if (type.equalsIgnoreCase("HD")) {
            mTvMode.setText(R.string.hd);
        } else if (type.equals("SD")) {
            mTvMode.setText(R.string.sd);
        }
        // The tag holds the current lens mode. It reads "on" until "fenrofen_camera_params" arrives
        // and setSleepView replaces it.
        mBtnLensStatus.setTag("on");
        boolean isCurrentFragment = this.getUserVisibleHint();
        // Android 6.0 and later grant RECORD_AUDIO at runtime. onRequestPermissionsResult finishes
        // the activity if a doorbell is denied.
        if((this.isDoorbell()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_AUDIO);

                }
            }
        mLiveItem.setOnClickListener(this);
        mEditButton.setOnClickListener(this);
        // Holds whether a recording is running. onClick unboxes this tag on each record tap, so it
        // must be a Boolean before any tap.
        mRecording.setTag(Boolean.FALSE);

        mClickedNotifTimestamp = (getArguments() != null) ? getArguments().getString("camera_clicked_notif_timestamp") : "";

        // checkOnlineOrDoorbell runs first, and the hide list is applied after it, so these views
        // end up hidden for doorbells whatever that method set.
        if (isDoorbell()) {
            checkOnlineOrDoorbell();
            mBtnLensStatus.setVisibility (View.INVISIBLE);
            mFullScreenBtnLensStatus.setVisibility(View.INVISIBLE);
            mSnapshoot.setVisibility(View.INVISIBLE);
            mSnapshootFullScreen.setVisibility(View.INVISIBLE);
            mRecording.setVisibility(View.INVISIBLE);
            mRecordingFullScreen.setVisibility(View.INVISIBLE);
            mTvMode.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only inflates the layout; onViewCreated binds the fields and onActivityCreated completes the
     * setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(LAYOUT_ID, container, false);
        // Doorbells need the microphone from the start, so permission is requested as soon as the
        // view exists.
        if (isDoorbell() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_AUDIO);
        }

        return mView;
    }

    /**
     * Handles the microphone request. For one permission, Arrays.equals with new int[1] is true
     * only when the single result is 0, which is PERMISSION_GRANTED; the mic state is then
     * applied. An empty result counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_AUDIO) {
            if (Arrays.equals(grantResults, new int[1])) {
                this.setEnabledMicro();
            } else if (this.isDoorbell() && getActivity() != null && !getActivity().isFinishing()) {
                // A doorbell without the microphone cannot be used here, so the activity closes;
                // other cameras stay open without it.
                getActivity().finish();
            }
        }
    }

    /**
     * Binds every view field from the inflated layout. onViewCreated calls it, and reloadLayout
     * calls it again on the same mView.
     */
    private void getFields(View v){
        mCover = (ImageView) v.findViewById(R.id.ic_cover_img);
        mVideoLayout = (LinearLayout) v.findViewById(R.id.video_view);
        mVideoViewLayout = v.findViewById(R.id.view_single_preview);
        mBottomUI = (LinearLayout) v.findViewById(R.id.bottom_ui);
        mTvMode = (TextView) v.findViewById(R.id.fullscreen_tv_mode);
        mFullScreen = (ImageView) v.findViewById(R.id.fullscreen_toogle_layout);
        mPlayPause = (ImageButton) v.findViewById(R.id.video_play_pause);
        mLinkedDeviceImg = (ImageView) v.findViewById(R.id.img_linked);
        mBtnLensStatus =(RelativeLayout) v.findViewById(R.id.btn_sleep);
        mLensStatusImg = (ImageView) v.findViewById(R.id.img_mirror);
        mLensStatusText = (TextView)v.findViewById(R.id.text_mirror);
        mFullLinkedDeviceImg = (ImageView) v.findViewById(R.id.fullscreen_img_linked);
        mFullScreenBtnLensStatus =(RelativeLayout) v.findViewById(R.id.fullscreen_btn_sleep);
        mFullScreenLensStatusImg = (ImageView) v.findViewById(R.id.fullscreen_img_mirror);
        mFullScreenLensStatusText = (TextView)v.findViewById(R.id.fullscreen_text_mirror);
        mRecordingFullScreen = (ImageView) v.findViewById(R.id.fullscreen_camera_recording);
        mSnapshootFullScreen = (ImageView) v.findViewById(R.id.fullscreen_camera_snapshot);
        mCameraMicrophoneFullScreen = (ImageView) v.findViewById(R.id.fullscreen_camera_mic);
        mCameraVoiceFullScreen = (ImageView) v.findViewById(R.id.fullscreen_camera_voice);

        mSleepLayout = (LinearLayout) v.findViewById(R.id.sleep_layout);
        mTextViewSleepStop = (TextView) v.findViewById(R.id.sleep_stop);

        mSectionHeaderListView = (HeaderListView) v.findViewById(android.R.id.list);

        mLiveItem = (LinearLayout) v.findViewById(R.id.live_item_id);
        mLiveIcon = (ImageView) v.findViewById(R.id.live_icon);
        mLiveText = (TextView) v.findViewById(R.id.live_text);
        mEditButton = (ImageButton) v.findViewById(R.id.edit);

        mRecording = (ImageView) v.findViewById(R.id.camera_recording);
        mSnapshoot = (ImageView) v.findViewById(R.id.camera_snapshot);
        mCameraMicrophone = (ImageView) v.findViewById(R.id.camera_mic);
        mCameraVoice = (ImageView) v.findViewById(R.id.camera_voice);
        mFreshBtn = v.findViewById(R.id.btn_refresh);
        mView_REC = v.findViewById(R.id.recording_trace);
        mFullScreenTools = (LinearLayout) v.findViewById(R.id.fullscreen_bottom_tools);
        mEmptyTextView = (TextView) v.findViewById(android.R.id.empty);
        mControlBarTools = (LinearLayout) v.findViewById(R.id.control_bar);
        mLensControl = (RelativeLayout) v.findViewById(R.id.lens_control);
        mFullLensControl = (RelativeLayout) v.findViewById(R.id.fullscreen_lens_control);
        mLinkedDeviceControl = (RelativeLayout) v.findViewById(R.id.linked_device_control);
        mFullLinkedDeviceControl = (RelativeLayout) v.findViewById(R.id.fullscreen_linked_device_control);
    }

    /**
     * Builds the popup list once. Devices with "has_433_ability" get the linked-device adapter and
     * all others the sleep-mode adapter, so only one of mPopupAdapter and mSleepAdapter is ever
     * set. The starting width is the app width divided by 1.5, for example 1080 becomes 720; both
     * show methods replace it with the measured width.
     */
    public void initRecyclerView() {
        mRecyclerView = new RecyclerView(getActivity());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        ArrayList<String> properties = null;
        if (getItem() instanceof DeviceItem)
            properties = ((DeviceItem) getItem()).device.getProperties();
        if (properties != null && properties.contains("has_433_ability")) {
            mPopupAdapter = new PopupItemAdapter(getContext(), this);
            mRecyclerView.setAdapter(mPopupAdapter);
        } else {
            mSleepAdapter = new PreviewSleepModeAdapter(getContext(), this);
            mRecyclerView.setAdapter(mSleepAdapter);
        }
        mPopupWindow = new PopupWindow(mRecyclerView, (int) (SingletonApplication.getWidth() / 1.5F), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so a tap outside the popup closes it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
    }

    /**
     * Rebuilds the screen after a rotation, once the stop or pause reply arrives. It rebinds
     * fields, re-applies the settings, hides the video until it restarts and re-attaches the
     * surface. playVideo runs 2 s later; its start_stop_preview reply, still seeing
     * mConfigChanged, re-applies the video mode and sizing.
     */
    private void reloadLayout(){
        Configuration configuration = getResources().getConfiguration();
        int mOrientationType = configuration.orientation;
        getFields(mView);
        contentSettings();
        mVideoLayout.setVisibility(View.INVISIBLE);
        videoViewReady();
        if(mConfigChanged){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CameraPreviewFragment.this.playVideo();
                }
            }, 2000);
            readOfflineProperties ();
        }
    }

    /**
     * Three cases. Portrait-only devices resize and toggle the activity's full screen to match the
     * orientation. A rotation that the full-screen button forced only resizes the video. Any other
     * rotation, while this tab is visible, stops live video or pauses playback and sets
     * mConfigChanged, so the reply rebuilds the layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (isPortraitOnly) {
            initVideoViewSize(true);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mActivity.fullscreen(true);
            } else {
                mActivity.fullscreen(false);
            }
        } else {
            if (mIsFullScreenForced) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    initVideoViewSize (true);
                } else {
                    // Back in portrait, the forced mode ends and the video returns to normal size.
                    mIsFullScreenForced = false;
                    initVideoViewSize (false);
                }
            } else {
                mConfigChanged = true;
                mOldOrientation = newConfig.orientation;
                if (getUserVisibleHint()) {
                    DeviceController controller = null;
                    if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
                        controller = getControllers().get(0);
                    if (controller != null && mPlaybackAlarmInProgress)
                        controller.write("fenrofen_camera_pause_playback_sd");
                    else if (controller != null)
                        controller.write("fenrofen_camera_stop");
                    // The next alarm open after the restart starts again from the snapshot view.
                    mSnapshootIndex = -1;
                }
            }
        }
    }

    /**
     * Sizes the video, treating portrait-only devices as full screen. On portrait-only devices
     * held in landscape it also switches the activity to full screen.
     */
    private void initConfiguration(int orientationType) {
        initVideoViewSize(getResources().getBoolean(R.bool.portrait_only));
        boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (isPortraitOnly && orientationType == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.fullscreen(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The blink animation must exist before any recording reply calls showRecordView.
        initAnimation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records the starting orientation and binds fields from mView, which onCreateView
        // returned.
        mOldOrientation = getResources().getConfiguration().orientation;
        getFields(mView);
    }

    /**
     * Completes the setup in a fixed order: gestures (needs the controller to decide on panning),
     * speech dialog, popup, settings, then the alarm adapter, which readOfflineProperties and the
     * replies use.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initControlGestures();
        mSpeechDialog = new SpeechDialog(getActivity());
        initRecyclerView();
        contentSettings();
        mAdapterCurrent = new IosAdapter(getContext(), mSectionHeaderListView, this, this);
        mSectionHeaderListView.setAdapter(mAdapterCurrent);

        final int orientation = getResources().getConfiguration().orientation;

        // On devices that are not portrait-only, the orientation is locked to the current side, so
        // only the full-screen button changes it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(!getResources().getBoolean(R.bool.portrait_only)) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
        } else {
            if(!getResources().getBoolean(R.bool.portrait_only)) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        boolean isDoorbell = isDoorbell();

        // Asks for a video surface only when a controller exists, none is attached yet, this tab
        // is visible, the fragment was not restored and the device is not a doorbell.
        if (controller != null && mVideoViewCurrent == null && this.getUserVisibleHint()) {
            if (savedInstanceState == null && !isDoorbell) {
                int width = SingletonApplication.getWidth();
                int height = SingletonApplication.getHeight();
                // Landscape swaps the sizes and halves the new width. Example: 1920 by 1080
                // becomes 540 by 1920.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int temp = width;
                    width = height / 2;
                    height = temp;
                }
                controller.read("fenrofen_get_video_surface_view", width, height);
            }
        }
    }

    /**
     * Stops playback polling and resets the recording indicator when the screen is no longer
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        mHandler.removeCallbacks(mGetPlaybackTime); //Do not check playback time anymore
        stopRecording();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forces onResume to reload the alarm list when the user returns.
        mAlarmRead = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden tab does not reload or restyle.
        if (!getUserVisibleHint()) return; //not displayed, no need

        if (!mAlarmRead)
            readOfflineProperties(); //Refresh alarms when go back to feature
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);

        if (getActivity() != null && getActivity() instanceof DeviceControlActivity){
            DeviceControlActivity deviceControlActivity = (DeviceControlActivity) getActivity();
            int start = deviceControlActivity.getFirstStartPreviewFlag();
        }

        checkOnlineOrDoorbell();
    }

    /**
     * Sets the capture controls for the playback state. With no playback the mic, snapshot and
     * record are all on. While a recording plays the mic is off and snapshot and record stay on.
     * While it is paused all three are off.
     */
    private void refreshControls() {
        boolean has_stopped = !mPlaybackAlarmInProgress;
        boolean has_paused = mPlaybackAlarmInProgress && mPlaybackAlarmPaused;

        mCameraMicrophone.setEnabled(has_stopped);
        mCameraMicrophoneFullScreen.setEnabled(has_stopped);
        mSnapshoot.setEnabled(!has_paused);
        mSnapshootFullScreen.setEnabled(!has_paused);
        mRecording.setEnabled(!has_paused);
        mRecordingFullScreen.setEnabled(!has_paused);

        mCameraMicrophone.setColorFilter(ContextCompat.getColor (
                getContext(), (has_stopped) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mCameraMicrophoneFullScreen.setColorFilter(ContextCompat.getColor (
                getContext(), (has_stopped) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mSnapshoot.setColorFilter(ContextCompat.getColor (
                getContext(), (!has_paused) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mSnapshootFullScreen.setColorFilter(ContextCompat.getColor (
                getContext(), (!has_paused) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mRecording.setColorFilter(ContextCompat.getColor (
                getContext(), (!has_paused) ? R.color.white : R.color.light_grey), PorterDuff.Mode.SRC_IN);
        mRecordingFullScreen.setColorFilter(ContextCompat.getColor (
                getContext(), (has_paused) ? R.color.light_grey : R.color.white), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the talk dialog while push-to-talk is active and dismisses it when released.
     */
    private void setRecordingVoice(boolean isOpen){
        if(isOpen){
            if (mSpeechDialog != null)
                mSpeechDialog.show();
        }else{
            if (mSpeechDialog != null)
                mSpeechDialog.dismiss();
        }
    }

    /**
     * Stores the state, sets the icon level and re-arms the 3-s hide timer. Removing the pending
     * hide first means each call restarts the timer rather than stacking posts.
     */
    private void setPlayPauseState(PlayPauseState playPauseState) {
        mPlayPauseState = playPauseState;
        mPlayPause.getDrawable().setLevel(
                (mPlayPauseState == PlayPauseState.PLAY_ALLOWED_VOLATILE || mPlayPauseState == PlayPauseState.PLAY_ALLOWED_ALWAYS) ? 0 : 1);

        if (playPauseState == PlayPauseState.PLAY_PAUSE_INVALID) {
            mPlayPause.setVisibility(View.GONE);
        } else {
            mPlayPause.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(mHidePlayButton);
            if (playPauseState != PlayPauseState.PLAY_ALLOWED_ALWAYS)
                mHandler.postDelayed(mHidePlayButton, 3000L);
        }
    }

    /**
     * Starts SD playback at the given start time. An empty start time is recomputed from
     * mClickedAlarm via alarmHasPlayback; if no recording covers that alarm the buffer stays empty
     * and an empty start time is sent.
     */
    private void startPlaybackSD(DeviceController controller, String playbackStartTime) {
        if (TextUtils.isEmpty(playbackStartTime)) {
            StringBuffer bufferStartTime = new StringBuffer("");
            CameraPreviewFragment.alarmHasPlayback(mPlaybacksRelatedToAlarms, mClickedAlarm, bufferStartTime);
            playbackStartTime = bufferStartTime.toString();
        }
        controller.write("fenrofen_camera_start2_playback_sd", mVideoViewCurrent, playbackStartTime);
    }

    /**
     * A row tap stops playback polling, switches to the video view and opens the alarm with index
     * -1, which shows its snapshot.
     */
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        Triplet<String, String, String> tripletSelected = (Triplet<String, String, String>) mAdapterCurrent.getItem(position);
        mHandler.removeCallbacks(mGetPlaybackTime);
        preparePlaybackUpdateUI (true);

        alarmClicked(tripletSelected, -1);
        checkOnlineOrDoorbell();
    }

    /**
     * Opens an alarm. The first ';' field of the third value is its duration, defaulting to 6 when
     * the field is empty; zero, negative or unparsable durations ignore the click. Index -1 or 0
     * shows the snapshot at position 0 and stops live video; a higher index starts playback when
     * the comma list has more entries than the index. Example: third "12;345", index 1 and two
     * snapshot sources start playback.
     */
    public void alarmClicked (Triplet<String, String, String> triplet, int index) {
        String[] timestampThird = null;
        // getThird() must not be null; an empty string skips the split and keeps the default
        // duration.
        if (triplet != null && !triplet.getThird().isEmpty())
            timestampThird = triplet.getThird().split(";");
        int duration = 6;
        if (timestampThird != null && timestampThird.length > 0)
            try {
                duration = Integer.parseInt(timestampThird[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                duration = 0;
            }
        if (triplet == null || duration <= 0) {
            return;
        }
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);

        // The alarm is remembered before the controller check, so setUserVisibleHint can reopen it
        // later.
        mSnapshootIndex = index;
        mClickedAlarm = triplet;
        mCameraViewController.setClickedAlarm(triplet);

        // Gives the Live row the plain selectable background so it no longer looks selected.
        int[] attrs = new int[] {android.R.attr.selectableItemBackground};

        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(attrs);
        Drawable drawable = ta.getDrawable(0);
        ta.recycle();

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable});

        mLiveItem.setBackground(layerDrawable);

        // Without a controller only the remembered alarm and the Live highlight change.
        if (controller == null)
            return;
        StringBuffer bufferStartTime = new StringBuffer("");
        // True when some recording on the alarm's day covers the alarm time; bufferStartTime then
        // holds the playback start.
        boolean has_datas = CameraPreviewFragment.alarmHasPlayback(mPlaybacksRelatedToAlarms, triplet, bufferStartTime) > -1;
        stopRecording();

        int indexPlay = 0;
        String[] strIds = null;
        if (!triplet.getSecond().isEmpty()) {
            strIds = triplet.getSecond().split(",");
        }
        // Index -1 is treated as 0 for picking the snapshot source.
        if (mSnapshootIndex >= 0)
            indexPlay = mSnapshootIndex;
        if (strIds != null && strIds.length > indexPlay) {
            if (mSnapshootIndex <= 0) {
                try {
                    // Picasso loads the snapshot into mTarget asynchronously; the cover shows the
                    // result when it arrives.
                    Picasso.with(getContext()).load(strIds[indexPlay]).into(mTarget);
                } catch (OutOfMemoryError o) {
                    o.printStackTrace();
                }
                mCover.setVisibility(View.VISIBLE);
                mVideoLayout.setVisibility(View.GONE);
                if (has_datas) {
                    // The play button stays visible only when a recording exists to play.
                    setPlayPauseState(PlayPauseState.PLAY_ALLOWED_ALWAYS);
                    mCameraViewController.setHasVideo(true);
                }else{
                    mCameraViewController.setHasVideo(false);
                    setPlayPauseState (PlayPauseState.PLAY_PAUSE_INVALID);
                }
                // Marked as paused, so the next play/pause tap sends the resume command.
                mPlaybackAlarmPaused = true;

                // Live video stops while the still snapshot is shown.
                controller.write("fenrofen_camera_stop");
            } else {
                setPlayPauseState (PlayPauseState.PLAY_ALLOWED_ALWAYS);
                mPlaybackAlarmPaused = false;
                startPlaybackSD(controller, bufferStartTime.toString());
            }
            // Both branches count as playback, so refreshControls turns the mic off.
            mPlaybackAlarmInProgress = true;
            refreshControls();
        } else {
            mCover.setVisibility(View.VISIBLE);
            mVideoLayout.setVisibility(View.GONE);
            mCover.setImageResource(R.drawable.ic_snapshoot);
        }
    }

    /**
     * When a notification timestamp in the arguments has not been handled yet, live video is not
     * started; the timestamp is kept so the alarm detection can open that alarm instead. Every
     * connect then reads the lens mode and, for non-doorbells, asks for recordings covering the
     * current alarm window.
     */
    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        Activity activity = getActivity();
        if(activity == null || activity.isFinishing()) {
            return;
        }

        if (getUserVisibleHint()) {
            if (getArguments() != null && getArguments().getString("camera_clicked_notif_timestamp") != null
                    && !TextUtils.equals(mClickedNotifTimestamp, "done"))
                mClickedNotifTimestamp = getArguments().getString("camera_clicked_notif_timestamp");
            else
                videoViewStatus(STATUS_PLAY);
        }
        controller.read("fenrofen_camera_params");
        if (getActivity() != null && getActivity() instanceof DeviceControlActivity){
            DeviceControlActivity deviceControlActivity = (DeviceControlActivity) getActivity();
            int start = deviceControlActivity.getFirstStartPreviewFlag();
        }
        if (!isDoorbell()) {
            controller.write("fenrofen_camera_get_playback_by_time_related_alarms", mRelatedStart, mRelatedEnd, true); //attempt to refresh alarms
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }


    @Override
    public void onDisconnected(DeviceController controller, int... reasons) {
        super.onDisconnected(controller, reasons);
        // Without a connection the cover replaces the video.
        mCover.setVisibility(View.VISIBLE);
        mVideoLayout.setVisibility(View.GONE);
    }

    /**
     * Reloads the alarm list from scratch and re-reads the camera parameters. The list is rebuilt
     * by the "fenrofen_camera_alarm_detection" replies that follow.
     */
    @Override
    public void readOfflineProperties() {
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        if (controller != null) {
            mAdapterCurrent.reset();
            controller.read("fenrofen_camera_alarm_detection");
            controller.read("fenrofen_camera_params");
            mAlarmRead = true;
        }
    }

    @Override
    public void deviceOffline() {
        checkOnlineOrDoorbell();
    }

    @Override
    public void deviceOnline() {
        checkOnlineOrDoorbell();
    }

    /**
     * Runs when the tab becomes visible or hidden. When visible, it asks for a surface if none
     * exists, or stops the stream if a rotation is pending, or otherwise restarts live video after
     * 1.5 s or reopens the remembered alarm snapshot. When hidden, it clears the recording
     * indicator and stops live video or pauses playback. Nothing happens without a controller.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        if (controller != null) {
            if (isVisibleToUser) {
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    // Lets the activity rotate freely again while this tab is shown.
                    getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //Force clean rotation
                }

                if (mVideoViewCurrent == null) {
                    int width = SingletonApplication.getWidth();
                    int height = SingletonApplication.getHeight();
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int temp = width;
                        width = height / 2;
                        height = temp;
                    }
                    controller.read("fenrofen_get_video_surface_view", width, height);
                } else if (mConfigChanged) {
                    if (mPlaybackAlarmInProgress)
                        controller.write("fenrofen_camera_pause_playback_sd");
                    else
                        controller.write("fenrofen_camera_stop");
                    mSnapshootIndex = -1;
                } else {
                    if (mCameraViewController.getClickedAlarm() == null) {
                        if (!isDoorbell()) {
                            final boolean bHd = (mVideoType.equals("HD"));
                            final DeviceController controller2 = controller;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null || getActivity().isFinishing() || getContext() == null)
                                        return;
                                    controller2.write("fenrofen_camera_start_stop_preview", mVideoViewCurrent, true, bHd);
                                }
                            },1500L);
                        }
                    } else
                        alarmClicked (mClickedAlarm, 0);
                }
            } else { //Other tab displayed now
                mView_REC.clearAnimation();
                mView_REC.setVisibility(View.GONE);
                if (mPlaybackAlarmInProgress)
                    controller.write("fenrofen_camera_pause_playback_sd");
                else
                    controller.write("fenrofen_camera_stop");
                mSnapshootIndex = -1;
            }
        }
    }

    /**
     * Handles read replies for a FenrofenController only. Each command string maps to an index for
     * the branches below; unknown commands do nothing.
     */
    @Override
    public void onRead(DeviceController controller, String command, Object... result) {
        super.onRead(controller, command, result);
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing()) {
            return;
        }
        if (!(controller instanceof FenrofenController)) return;

        int i = -1;
        switch(command) {
            case "fenrofen_camera_params": i = 0; break;
            case "fenrofen_get_video_surface_view": i = 1; break;
            case "fenrofen_camera_alarm_detection_end": i = 2; break;
            case "fenrofen_camera_alarm_detection": i = 3; break;
            default: break;
        }
        if (i == 0) { //fenrofen_camera_params
            // The lens mode is the sixth result value, so at least six values are needed.
            if (result == null || result.length <= 5) return;
            String mode = (String) result[5];
            Triplet<String, String, String> sleep = FenrofenController.getSleepByMode(mode);
            mBtnLensStatus.setEnabled(true);
            mFullScreenBtnLensStatus.setEnabled(true);
            if (sleep != null && sleep.getSecond() != null) {
                setSleepView(sleep.getFirst(), sleep.getSecond());
            }
        } else if (i == 1) { //fenrofen_get_video_surface_view
            if (getUserVisibleHint())
            {
                // A surface that arrives while the tab is hidden is not kept, so the next visible
                // call requests a new one.
                mVideoViewCurrent = (View) result[0];
                videoViewReady();
            }
        } else if (i == 2) { //fenrofen_camera_alarm_detection_end

            if(!isDoorbell()) {

                // Takes the first row as the latest alarm and the last item as the earliest, so
                // the list is assumed to run newest first. A null first row means no alarms.
                Triplet<String, String, String> triplet = (Triplet<String, String, String>) mAdapterCurrent.getRowItem(0, 0);
                if (triplet == null) {
                    //just return since no alarm detected
                } else {
                    Triplet<String, String, String> trippletLast = (Triplet<String, String, String>) mAdapterCurrent.getItem(mAdapterCurrent.getCount() - 1);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat formatToSend = new SimpleDateFormat("yyyyMMddHHmmss");
                    SimpleDateFormat formatDay = new SimpleDateFormat("yyyyMMdd");
                    String startTime = trippletLast.getFirst();
                    String stopTime = triplet.getFirst();
                    try {
                        Date createDate = dateFormat.parse(startTime);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(createDate);
                        // Starts the window one minute before the earliest alarm and ends it at
                        // 23:59:59 on the latest alarm's day. Example: an earliest alarm at
                        // 08:30:15 gives a start ending in "082915".
                        cal.add(Calendar.MINUTE, -1);
                        mRelatedStart = formatToSend.format(cal.getTimeInMillis());
                        cal.setTime(dateFormat.parse(stopTime));
                        mRelatedEnd = formatDay.format(cal.getTimeInMillis());
                        mRelatedEnd += "235959";
                        boolean isStartPreview = false;
                        if(getActivity() != null && getActivity() instanceof DeviceControlActivity) {
                            DeviceControlActivity deviceControlActivity = (DeviceControlActivity) getActivity();
                            isStartPreview = deviceControlActivity.getFirstStartPreviewFlag() == 1;
                        }
                        controller.write("fenrofen_camera_get_playback_by_time_related_alarms", mRelatedStart, mRelatedEnd, true);
                        // After the first preview has started, the related-playbacks reply selects
                        // the alarm; otherwise it is selected now.
                        if (!isStartPreview) //getPlaybackByTimeRelatedAlaram() will auto select alarm item
                            selectAlarmIfFound (false); //Refresh mAdapterCurrent even if playbacks not arrived yet
                    } catch (ParseException e) {
                        Log.e(TAG, "SimpleDateFormat parse startDate:" + startTime +"; endDate:" + stopTime + "; error:" + e.getMessage());
                        e.printStackTrace();
                    }
                }

            }else{
                // Doorbells skip the recordings request and select the remembered alarm directly,
                // playing it first when a notification is still pending.
                if(mClickedAlarm != null){
                    if(!TextUtils.isEmpty(mClickedNotifTimestamp) && !mClickedNotifTimestamp.equalsIgnoreCase("done")) {
                        alarmClicked(mClickedAlarm, 0);
                    }
                    int index = mAdapterCurrent.selectAlarm(mClickedAlarm);
                    mSectionHeaderListView.getListView().smoothScrollToPosition(index);
                    mClickedNotifTimestamp = "done";
                }
            }
            // Shows the empty text whenever no alarms remain after loading.
            if (mAdapterCurrent.getCount() > 0) {
                mEmptyTextView.setVisibility(View.GONE);
            } else {
                mEmptyTextView.setVisibility(View.VISIBLE);
            }
         } else if (i == 3) { //fenrofen_camera_alarm_detection
            // i now walks the result array: value 0 is the day as a Calendar and value 1 is that
            // day's alarms.
            i = 0;
            {
                Calendar calendar = (Calendar) result[i++];
                List<Triplet<String, String, String>> alarms = (List<Triplet<String, String, String>>) result[i++];
                if (alarms.size() > 0) {
                    // Section key of year and day of year; day 33 of the year gives a key ending
                    // in "_33".
                    String key = calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.DAY_OF_YEAR);

                    // The notification alarm is searched only while a timestamp is pending and no
                    // match has been found yet.
                    if (!TextUtils.isEmpty(mClickedNotifTimestamp) && !mClickedNotifTimestamp.equalsIgnoreCase("done") && !mAlarmFound) {
                        for (Triplet<String, String, String> alarm : alarms) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                            String startTime = alarm.getFirst();
                            try {
                                Date createDate = dateFormat.parse(startTime);
                                Calendar alarmCal = Calendar.getInstance();
                                alarmCal.setTime(createDate);
                                Calendar notifCal = Calendar.getInstance();
                                notifCal.setTime(formatter.parse(mClickedNotifTimestamp));
                                long diff = Math.abs(alarmCal.getTimeInMillis() - notifCal.getTimeInMillis());
                                // Matches an alarm within 5 s either side of the notification.
                                // Example: notification 10:15:03 and alarm 10:15:00 differ by 3000
                                // ms, so that alarm is chosen.
                                if (diff < 5000) {
                                    mAlarmFound = true;
                                    mClickedAlarm = alarm;
                                    mCameraViewController.setClickedAlarm(alarm);
                                    break;
                                }
                            } catch (ParseException e) {
                                Log.e(TAG, "SimpleDateFormat parse createDate:" + startTime +"; error:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                    // Every non-empty day is appended, whether or not a match was found in it.
                    mAdapterCurrent.appendDataToSectionValue(key, alarms);
                }
            }
        }
    }

    /**
     * Shows the lens-off screen: sleep overlay, dark cover, disabled controls and no play button.
     * It also stops any SD playback and clears the alarm selection when a controller exists.
     */
    private void previewDisabledUpdateUI(){
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mFullScreenTools.setVisibility (View.GONE);
        mActivity.notify(getContext(), "SUCCEED_MESSAGE");
        mSleepLayout.setVisibility(View.VISIBLE);
        mCover.setImageResource(R.color.primary_dark);
        mCover.setVisibility(View.VISIBLE);
        mVideoLayout.setVisibility(View.GONE);
        setSleepViewStatus(false);
        mLiveItem.setBackgroundResource(R.color.live_background);

        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        if (controller != null) {
            controller.write("fenrofen_camera_stop_playback_sd");
            setPlayPauseState (PlayPauseState.PLAY_PAUSE_INVALID);
            mAdapterCurrent.resetSelectedPosition();
        }
    }

    /**
     * Leaves the sleep screen, enables the controls and resets the Live highlight. With
     * overwriteCover false, the sleep-mode reply keeps whatever the cover currently shows.
     */
    private void preparePlaybackUpdateUI (boolean overwriteCover) {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mSleepLayout.setVisibility(View.GONE);
        if (overwriteCover) {
            mCover.setVisibility (View.GONE);
            mVideoLayout.setVisibility(View.VISIBLE);
        }
        setSleepViewStatus (true);

        int[] attrs = new int[] {android.R.attr.selectableItemBackground};

        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(attrs);
        Drawable drawable = ta.getDrawable(0);
        ta.recycle();

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable});

        mLiveItem.setBackground(layerDrawable);
    }

    /**
     * Handles command replies. Cases that return handle themselves. Only
     * "fenrofen_camera_start_stop_preview" outside a restart and "fenrofen_camera_start_stop_preview2"
     * fall through to the live-preview status handling at the end.
     */
    @Override
    public void onWrite(DeviceController controller, String command, Object... result) {
        super.onWrite(controller, command, result);
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing()) {
            return;
        }

        // Device capability strings; null when the item is not a DeviceItem.
        ArrayList<String> properties = null;
        if (getItem() instanceof DeviceItem)
            properties = ((DeviceItem) getItem()).device.getProperties();

        if (!(controller instanceof FenrofenController)) return;

        switch (command) {
            case "fenrofen_camera_start_stop_preview":
                // After a rotation, the preview reply re-sends the saved quality and re-sizes the
                // video instead of running the usual status handling, then clears the rotation
                // flag.
                if (mConfigChanged) {
                    if (mVideoType.equalsIgnoreCase("sd"))
                        controller.write("fenrofen_camera_mode", mVideoViewCurrent, false);
                    else
                        controller.write("fenrofen_camera_mode", mVideoViewCurrent, true);
                    mConfigChanged = false;
                    initConfiguration(getResources().getConfiguration().orientation);
                    return;
                }
                // Cameras with "has_door_bell" start voice talk once the preview reply arrives.
                if (properties != null && properties.contains("has_door_bell"))
                    controller.write("fenrofen_camera_start_voice_talk_for_bell");
                break;
            case "fenrofen_camera_start_stop_preview2":
                break;
            // Motion and zoom replies need no UI change and return before the preview handling.
            case "fenrofen_camera_start_move":
            case "fenrofen_camera_stop_move":
            case "fenrofen_camera_move_scaled":
            case "fenrofen_camera_zoom":
                ((Integer) result[0]).intValue();
                return;
            case "fenrofen_camera_mode":
                // Status 8 and 10 switch to the playing UI, 10 also hiding the refresh button.
                // Status 11 shows the sleep overlay and disables the controls. Status 12 shows
                // live video. Any other status changes nothing.
                switch ((Integer) result[0]) {
                    case 8:
                        videoViewStatus(STATUS_PLAYING);
                        return;
                    case 10:
                        videoViewStatus(STATUS_PLAYING);
                        setPlayViewSuccessView(true);
                        return;
                    case 11:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            mSleepLayout.setVisibility(View.VISIBLE);
                            mCover.setVisibility(View.VISIBLE);
                            mVideoLayout.setVisibility(View.GONE);
                            setSleepViewStatus(false);
                        }
                        return;
                    case 12:
                        preparePlaybackUpdateUI (true);
                        return;
                    default:
                        return;
                }
            // Status 15 only updates the lens label. Status 14 also stores the new mode in the
            // controller, sets mSleepingFlag from it and re-enables the controls when the lens is
            // on.
            case "fenrofen_camera_sleep_mode": {
                int status = (Integer) result[0];
                if (status == 15) {
                    Triplet<String, String, String> sleep = (Triplet<String, String, String>) result[1];
                    setSleepView(sleep.getFirst(), sleep.getSecond());
                } else if (status == 14) {
                    if (getActivity() == null || getActivity().isFinishing())
                        return;
                    Triplet<String, String, String> sleep = (Triplet<String, String, String>) result[1];
                    if (getUserVisibleHint() && ((FenrofenController) controller).isPreviewing()) {
                        String previousMode = (String) result[2];
                        // The on/off notice appears only while previewing on the visible tab, and
                        // not when switching away from the "time" mode.
                        if (sleep.getSecond().equalsIgnoreCase("off") && !previousMode.equalsIgnoreCase("time")) {
                            mActivity.notify(getContext(), "PROGRESS_MESSAGE", getString(R.string.cam_on_alert_msg), true, 10);
                        } else if (sleep.getSecond().equalsIgnoreCase("on") && !previousMode.equalsIgnoreCase("time")) {
                            mActivity.notify(getContext(), "PROGRESS_MESSAGE", getString(R.string.cam_off_alert_msg), true, 10);
                        }
                    }
                    setSleepView(sleep.getFirst(), sleep.getSecond());
                    ((FenrofenController) controller).setSleepTypeInCameraInfo(sleep.getSecond());
                    mSleepingFlag = FenrofenController.isLensOff(sleep.getSecond());
                    if (!mSleepingFlag)
                        preparePlaybackUpdateUI (false);
                }
                return;
            }
            // Status 1 shows a failure toast and status 0 lets the open schedule dialog release
            // its UI.
            case "fenrofen_camera_sleep_time": {
                int status = (Integer) result[0];
                if (status == 1) {
                    Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
                } else if (status == 0) {
                    if (getActivity() != null && !getActivity().isFinishing() && mScheduleDialog != null)
                        mScheduleDialog.releaseUI();
                }
                return;
            }
            // Ends alarm playback and its polling. When the poller requested the stop, the alarm
            // snapshot is reopened.
            case "fenrofen_camera_stop_playback_sd":
                if (getUserVisibleHint()) {
                    ((Integer) result[0]).intValue();
                    mPlaybackAlarmInProgress = false;
                    mHandler.removeCallbacks(mGetPlaybackTime);
                    if (mDisplaySnapshoot) {
                        if (getUserVisibleHint()) {
                            preparePlaybackUpdateUI (true);
                            alarmClicked(mClickedAlarm, -1);
                        }
                        mDisplaySnapshoot = false;
                    }
                }
                return;
            case "fenrofen_camera_stop":
                if (getUserVisibleHint()) {
                    // A rotation is pending, so the layout is rebuilt instead of handling the
                    // stop.
                    if (mConfigChanged) {
                        reloadLayout();
                        return;
                    }
                    ((Integer) result[0]).intValue();
                    mPlaybackAlarmInProgress = false;
                }
                return;
            // Status 0 means playback started: the speaker state is sent, the video shown and the
            // pause button offered. Status 27 starts position polling: after 2 s if the position
            // is still 0, or every second when the alarm has a stop time.
            case "fenrofen_camera_start_playback_sd":
            case "fenrofen_camera_start2_playback_sd":
                if (getUserVisibleHint()) {
                    int status = (Integer) result[0];
                    if (status == 0) {
                        controller.write("fenrofen_camera_playback_voice", mSoundStatus);
                        preparePlaybackUpdateUI (true);
                        mPlaybackAlarmInProgress = true;
                        mPlaybackAlarmPaused = false;
                        refreshControls();
                        setPlayPauseState(PlayPauseState.PAUSE_ALLOWED_VOLATILE);
                    } else if (status == 27) {
                        long playbackTime = getPlaybackTime();
                        if (playbackTime == 0) {
                            mHandler.removeCallbacks(mGetPlaybackTime);
                            mHandler.postDelayed(mGetPlaybackTime, 2000);
                            return;
                        }
                        mLastPlaybackTime = playbackTime;
                        if (!TextUtils.isEmpty(mAdapterCurrent.getStopPlaybackTime())) {
                            mHandler.removeCallbacks(mGetPlaybackTime);
                            mHandler.postDelayed(mGetPlaybackTime, 1000);
                        } else {
                            mHandler.removeCallbacks(mGetPlaybackTime);
                        }
                        releaseUI();
                    }
                }
                return;
            case "fenrofen_camera_pause_playback_sd":
                if (getUserVisibleHint()) {
                    if (mConfigChanged) {
                        reloadLayout();
                        return;
                    }
                    // A non-zero status leaves the playback state unchanged.
                    if ((Integer) result[0] != 0)
                        return;
                    mPlaybackAlarmPaused = true;
                    setPlayPauseState(PlayPauseState.PLAY_ALLOWED_ALWAYS);
                    mHandler.removeCallbacks(mGetPlaybackTime);
                    refreshControls();
                }
                return;
            case "fenrofen_camera_resume_playback_sd":
                // On a successful resume, the pause button returns and polling restarts.
                if (getUserVisibleHint() && (Integer) result[0] == 0) {
                    mPlaybackAlarmPaused = false;
                    setPlayPauseState(PlayPauseState.PAUSE_ALLOWED_VOLATILE);
                    mHandler.removeCallbacks(mGetPlaybackTime);
                    mHandler.postDelayed(mGetPlaybackTime, 1000);
                    refreshControls();
                }
                return;
            case "fenrofen_camera_start_voice_talk": {
                int status = (Integer) result[0];
                // Status 1 or 26 shows the talk error; status 25 passes the level in the second
                // result value to the talk dialog.
                if (status == 1 || status == 26) {
                    Toast.makeText(getContext(), R.string.cam_talk_error, Toast.LENGTH_LONG).show();
                } else if (status == 25) {
                    mSpeechDialog.setVolume((Integer) result[1]);
                }
                return;
            }
            // A doorbell's talk session turns the speaker and mic on and marks the first preview
            // as started. The activity is cast to DeviceControlActivity without a check.
            case "fenrofen_camera_start_voice_talk_for_bell":
                if (mConfigChanged) {
                    initConfiguration(getResources().getConfiguration().orientation);
                    mConfigChanged = false;
                }
                mSoundStatus = true;
                mMicroStatus = true;
                ((DeviceControlActivity) getActivity()).setFirstStartPreviewFlag(1);
                checkOnlineOrDoorbell();
                setEnabledVoice();
                return;
            case "fenrofen_camera_preview_snapshoot": {
                int status = (Integer) result[0];
                String detail = (String) result[1];
                String path = (String) result[2];
                // On success a media-scan broadcast lets gallery apps see the new file.
                if (status == 0) {
                    Toast.makeText(getContext(), getString(R.string.cam_ss_saved), Toast.LENGTH_LONG).show();
                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                } else if (status == 1) {
                    Toast.makeText(getContext(), R.string.cam_ss_error, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case "fenrofen_camera_start_preview_rec": {
                int status = (Integer) result[0];
                String detail = (String) result[1];
                String path = (String) result[2];
                // Status 0 shows the blinking indicator and remembers the path. Status 1 deletes
                // the partial file with an error toast. Status 101 deletes it silently.
                if (status == 0) {
                    showRecordView(path);
                } else if (status == 1) {
                    stopRecording();
                    CommonUtils.deleteFile(path);
                    Toast.makeText(getContext(), R.string.cam_record_error, Toast.LENGTH_LONG).show();
                } else if (status == 101) {
                    stopRecording();
                    CommonUtils.deleteFile(path);
                }
                return;
            }
            case "fenrofen_camera_stop_preview_rec": {
                int status = (Integer) result[0];
                String detail = (String) result[1];
                // Uses the path remembered at start, since this reply carries no path.
                if (status == 0) {
                    mView_REC.clearAnimation();
                    mView_REC.setVisibility(View.GONE);
                    mRecording.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    mRecordingFullScreen.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    Toast.makeText(getContext(), getString(R.string.cam_record_saved), Toast.LENGTH_LONG).show();
                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mRecPath))));
                } else if (status == 1) {
                    mView_REC.clearAnimation();
                    mView_REC.setVisibility(View.GONE);
                    mRecording.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    mRecordingFullScreen.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    CommonUtils.deleteFile(mRecPath);
                    Toast.makeText(getContext(), R.string.cam_record_error, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Same handling as the live snapshot, but only for the visible tab.
            case "fenrofen_camera_playback_snapshoot":
                if (getUserVisibleHint()) {
                    int status = (Integer) result[0];
                    String detail = (String) result[1];
                    String path = (String) result[2];
                    if (status == 0) {
                        Toast.makeText(getContext(), getString(R.string.cam_ss_saved), Toast.LENGTH_LONG).show();
                        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    } else if (status == 1) {
                        Toast.makeText(getContext(), R.string.cam_ss_error, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            case "fenrofen_camera_start_playback_rec":
                if (getUserVisibleHint()) {
                    int status = (Integer) result[0];
                    String detail = (String) result[1];
                    String path = (String) result[2];
                    if (status == 0) {
                        showRecordView(path);
                    } else if (status == 1) {
                        stopRecording();
                        CommonUtils.deleteFile(path);
                        Toast.makeText(getContext(), R.string.cam_record_error, Toast.LENGTH_LONG).show();
                    } else if (status == 101) {
                        stopRecording();
                        CommonUtils.deleteFile(path);
                    }
                }
                return;
            case "fenrofen_camera_stop_playback_rec":
                if (getUserVisibleHint()) {
                    int status = (Integer) result[0];
                    String detail = (String) result[1];
                    if (status == 0) {
                        mView_REC.clearAnimation();
                        mView_REC.setVisibility(View.GONE);
                        mRecording.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                        mRecordingFullScreen.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                        Toast.makeText(getContext(), getString(R.string.cam_record_saved), Toast.LENGTH_LONG).show();
                        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mRecPath))));
                    } else if (status == 1) {
                        mView_REC.clearAnimation();
                        mView_REC.setVisibility(View.GONE);
                        CommonUtils.deleteFile(mRecPath);
                        mRecording.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                        mRecordingFullScreen.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                        Toast.makeText(getContext(), R.string.cam_record_error, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            // On success the recordings map goes to the adapter. In both outcomes a pending
            // notification alarm is then selected.
            case "fenrofen_camera_get_playback_by_time_related_alarms": {
                int status = (Integer) result[0];
                String detail = (String) result[1];
                if (status == 0) {
                    mPlaybacksRelatedToAlarms = (Map<String, List<FenrofenController.PlaybackItem>>) result[2];
                    mAdapterCurrent.setPlaybacksMap(mPlaybacksRelatedToAlarms);
                    selectAlarmIfFound(true);
                } else if (status == 1) {
                    selectAlarmIfFound(true);
                }
                return;
            }
            default:
                return;
        }

        // Live preview started or stopped
        if (getActivity() != null && getActivity() instanceof DeviceControlActivity) {
            DeviceControlActivity deviceControlActivity = (DeviceControlActivity) getActivity();
            if(deviceControlActivity.getFirstStartPreviewFlag() == -1) {
                deviceControlActivity.setFirstStartPreviewFlag(((FenrofenController) controller).isStartPreviewDone() ? 1 : 0);
            }
             checkOnlineOrDoorbell();
        }

        // Status 0 is live video up, 1 a failed start, 2 playing, 3 the lens off and 4 the lens
        // back on. Status 6 shows the cover, and other statuses change nothing.
        int status = (Integer) result[0];
        switch (status) {
            case 0:
                setEnabledVoice();
                if (isDoorbell())
                    setEnabledMicro();
                if (mActivity != null && !mActivity.isFinishing())
                    mActivity.notify(getContext(), "SUCCEED_MESSAGE");
                controller.read("fenrofen_camera_params");
                mPlaybackAlarmInProgress = false;
                refreshControls();
                setPlayPauseState(PlayPauseState.PLAY_PAUSE_INVALID);
                preparePlaybackUpdateUI (true);
                mLiveItem.setBackgroundResource(R.color.live_background);
                mAdapterCurrent.resetSelectedPosition();
                break;
            case 1:
                mPlaybackAlarmInProgress = false;
                controller.read("fenrofen_camera_params");
                refreshControls();
                setPlayViewSuccessView(false);
                break;
            case 2:
                mPlaybackAlarmInProgress = false;
                videoViewStatus(STATUS_PLAYING);
                setPlayViewSuccessView(true);
                refreshControls();
                setPlayPauseState (PlayPauseState.PLAY_PAUSE_INVALID);
                break;
            case 3:
                mSleepingFlag = true;
                mActivity.notify(getContext(), "SUCCEED_MESSAGE");
                controller.read("fenrofen_camera_params");
                previewDisabledUpdateUI();
                break;
            case 4:
                if (getActivity() != null && getActivity() instanceof DeviceControlActivity)
                    ((DeviceControlActivity) getActivity()).setFirstStartPreviewFlag(1);
                mSleepingFlag = false;
                mActivity.notify(getContext(), "SUCCEED_MESSAGE");
                controller.read("fenrofen_camera_params");
                preparePlaybackUpdateUI (true);
                break;
            case 6:
                mCover.setVisibility(View.VISIBLE);
                mVideoLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the alarm matched to a notification. It plays the alarm when the notification is still
     * pending, then selects and scrolls to it and re-sends the speaker state. Only the
     * related-playbacks reply passes true to mark the notification done. mAlarmFound is cleared
     * either way, so a second call does nothing until a new match.
     */
    private void selectAlarmIfFound (boolean checkAppendFlag) {
        if (mAlarmFound && mClickedAlarm != null) { //Trigger playback
            if (!TextUtils.isEmpty(mClickedNotifTimestamp) && !mClickedNotifTimestamp.equalsIgnoreCase("done")) {
                alarmClicked(mClickedAlarm, 0);
            }
            int index = mAdapterCurrent.selectAlarm(mClickedAlarm);
            mSectionHeaderListView.getListView().smoothScrollToPosition(index);
            setEnabledVoice();
            if (checkAppendFlag == true)
                mClickedNotifTimestamp = "done"; //Reset once append is triggered
            mAlarmFound = false;
        }
    }

    /**
     * Needs a controller. The choice is saved with commit, which writes synchronously, and then
     * sent with the surface. Values other than "SD" or "HD" change mVideoType only.
     */
    private void onChangeVideoTypeClick(String type) {
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        if (controller != null) {
            mVideoType = type;

            SharedPreferences.Editor editor = mVideoTypePreferences.edit();
            if(type.equals("SD")){
                editor.putString("videoType","SD");
                editor.commit();
                controller.write("fenrofen_camera_mode", mVideoViewCurrent, false);
            }else if(type.equals("HD")){
                editor.putString("videoType","HD");
                editor.commit();
                controller.write("fenrofen_camera_mode", mVideoViewCurrent, true);
            }
        }
    }

    /**
     * Returns true when already granted. Otherwise it starts the request and returns false, so the
     * caller skips the action this time.
     */
    private boolean checkPermission(String manifestPermission) {
        int hasPermm = ContextCompat.checkSelfPermission(getActivity(), manifestPermission);
        if(hasPermm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[] { manifestPermission }, APP_PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts push-to-talk on a long press of either mic button. Returning true consumes the press,
     * so no click follows. On Android 6.0 and later, without microphone permission, it only
     * requests it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (!isDoorbell()) {
            DeviceControlActivity mActivity = this.mActivity;
            DeviceController controller = null;
            ArrayList<String> properties = null;
            if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
                controller = getControllers().get(0);

            if (getItem() instanceof DeviceItem)
                properties = ((DeviceItem) getItem()).device.getProperties();

            switch (v.getId()) {
                case R.id.camera_mic:
                case R.id.fullscreen_camera_mic:
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_AUDIO);
                            return true;
                        }
                        if (controller != null) {
                            if (isDoorbell()) {
                                controller.write("fenrofen_camera_start_voice_talk_for_bell");
                            } else if (properties != null && properties.contains("has_door_bell")) {
                                return false;
                            } else {
                                setRecordingVoice(true);
                                controller.write("fenrofen_camera_start_voice_talk");
                            }
                        }
                        return true;
                    }
                    if (controller != null) {
                        if (isDoorbell()) {
                            controller.write("fenrofen_camera_start_voice_talk_for_bell");
                        } else if (properties != null && properties.contains("has_door_bell")) {
                            setEnabledMicro();
                        } else {
                            setRecordingVoice(true);
                            controller.write("fenrofen_camera_start_voice_talk");
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Dispatches every registered click by view ID. Several branches write to the controller
     * without checking it for null, so they rely on a connected controller.
     */
    @Override
    public void onClick(View v) {
        DeviceControlActivity mActivity = this.mActivity;
        DeviceController controller = null;
        int orientationType = getResources().getConfiguration().orientation;
        ArrayList<String> properties = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);

        if (getItem() instanceof DeviceItem)
            properties = ((DeviceItem) getItem()).device.getProperties();

        switch (v.getId()) {
            // In landscape with forced full screen, exits it; if the device is physically sideways
            // (90° or 270°) it also stops or pauses the stream to rebuild the layout. In landscape
            // without forcing, it toggles full screen in place and locks landscape when entering.
            // In portrait, it forces landscape and full screen and sets mIsFullScreenForced.
            case R.id.fullscreen_toogle_layout:
                if (orientationType == Configuration.ORIENTATION_LANDSCAPE) {
                    // Releases any orientation lock before deciding, so the rotation below starts
                    // from a free state.
                    getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //Force clean rotation
                    if(mIsFullScreenForced) {
                        if(!getResources().getBoolean(R.bool.portrait_only)) {
                            mActivity.fullscreen(false);
                            initVideoViewSize (false);
                            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                            if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270){
                                mOldOrientation = orientationType;
                                mIsFullScreenForced = false;
                                mConfigChanged = true;
                                if (mPlaybackAlarmInProgress)
                                    controller.write("fenrofen_camera_pause_playback_sd");
                                else
                                    controller.write("fenrofen_camera_stop");
                                mSnapshootIndex = -1;
                            }
                        }
                    }else{
                        if(!getResources().getBoolean(R.bool.portrait_only)) {
                            if(mActivity.isFullScreen()) {
                                initVideoViewSize (false);
                                mActivity.fullscreen(false);
                            }else{
                                initVideoViewSize (true);
                                mActivity.fullscreen(true);
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }

                    }
                } else { // normal
                    mIsFullScreenForced = true;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mActivity.fullscreen(true);
                 }
                break;
            // Switches quality; the label shows the new mode.
            case R.id.fullscreen_tv_mode:
                String type = mVideoType;
                if (type.equalsIgnoreCase("sd")) {
                    mTvMode.setText(R.string.hd);
                    onChangeVideoTypeClick("HD");
                }else {
                    mTvMode.setText(R.string.sd);
                    onChangeVideoTypeClick("SD");
                }
                break;
            case R.id.ic_cover_img:{
                boolean boolShow = mFullScreenTools.getVisibility() == View.VISIBLE;
                if(boolShow == true){
                    mFullScreenTools.setVisibility(View.GONE);
                } else {
                    mFullScreenTools.setVisibility (View.VISIBLE);
                }
            }
            break;
            // Returns to live video: clears the alarm selection and polling, stops the recording
            // indicator and restarts the preview. While the lens is off it shows the sleep screen
            // instead.
            case R.id.live_item_id: {
                String mode = (String) mBtnLensStatus.getTag();
                if(!mSleepingFlag) {
                    mActivity.notify(getContext(), "PROGRESS_MESSAGE", getString(R.string.please_wait));
                    preparePlaybackUpdateUI (true);
                    mLiveItem.setBackgroundResource(R.color.live_background);
                    mHandler.removeCallbacks(mGetPlaybackTime);
                    mAdapterCurrent.resetSelectedPosition();
                    if (controller != null) {
                        stopRecording();
                        boolean isHd = (mVideoType.equals("HD"));
                        controller.write("fenrofen_camera_start_stop_preview2", mVideoViewCurrent, isHd);
                    }
                    mClickedAlarm = null;
                    mCameraViewController.setClickedAlarm(null);
                    mSnapshootIndex = -1;

                    checkOnlineOrDoorbell();
                } else {
                    previewDisabledUpdateUI();
                }
                break;
            }
            case R.id.camera_recording:
            case R.id.fullscreen_camera_recording:
                if (checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    // The tag is flipped before the command, and the replies set the indicator.
                    // Playback and live video use separate recording commands.
                    boolean isStartrec = (boolean) mRecording.getTag();
                    mRecording.setTag(Boolean.valueOf(!isStartrec));
                    if (mPlaybackAlarmInProgress) {
                        if (isStartrec)
                            controller.write("fenrofen_camera_stop_playback_rec");
                        else
                            controller.write("fenrofen_camera_start_playback_rec");
                    } else
                    if (isStartrec) {
                        controller.write("fenrofen_camera_stop_preview_rec");
                    } else {
                        controller.write("fenrofen_camera_start_preview_rec");
                    }
                }
                break;
            case R.id.camera_snapshot:
            case R.id.fullscreen_camera_snapshot:
                if (checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    // The snapshot comes from the recording while an alarm plays, otherwise from
                    // the live stream.
                    if (mPlaybackAlarmInProgress) {
                        controller.write("fenrofen_camera_playback_snapshoot");
                    } else {
                        controller.write("fenrofen_camera_preview_snapshoot");
                    }
                }
                break;

            case R.id.sleep_stop:
                // Asks for the "off" mode through the same path as a popup choice.
                changeSleepType(new Triplet<String, String, String>(getString(R.string.cam_on_action), "off", ""));
                break;
            case R.id.btn_sleep:
            case R.id.fullscreen_btn_sleep:{
                onMirrorClick(v.getId() == R.id.fullscreen_btn_sleep);
            }
            break;
            case R.id.linked_device_control:
            case R.id.fullscreen_linked_device_control: {
                onBtnLinkedClick(v.getId() == R.id.fullscreen_linked_device_control);
            }
            break;
            case R.id.camera_voice:
            case R.id.fullscreen_camera_voice:{
                onVoiceStatusClick();
            }
            break;
            case R.id.video_play_pause:
            {
                boolean has_played = mPlayPause.getDrawable().getLevel() == 0;

                if (controller != null) {
                    // During playback this toggles pause and resume; otherwise it starts SD
                    // playback of the remembered alarm, computing its start time.
                    if (mPlaybackAlarmInProgress) {
                        if (!mPlaybackAlarmPaused)
                            controller.write("fenrofen_camera_pause_playback_sd");
                        else
                            controller.write("fenrofen_camera_resume_playback_sd");
                    } else
                        startPlaybackSD(controller, new StringBuffer("").toString());
                }
            }
            break;

            case R.id.camera_mic:
            case R.id.fullscreen_camera_mic: {
                // A tap toggles the mic only for doorbells and "has_door_bell" cameras; other
                // cameras talk with a long press.
                if(isDoorbell()) {
                    if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) {
                            onMicroStatusClick();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_AUDIO);
                        }
                    } else {
                        onMicroStatusClick();
                    }
                }else {
                    if (properties != null && properties.contains("has_door_bell")) {
                        onMicroStatusClick();
                    }
                }
            }
            break;
            case R.id.delete_item: {
                Object obj = v.getTag();
                String[] split = null;
                if (obj instanceof Triplet) {
                    Triplet<String, String, String> triplet = (Triplet<String, String, String>) obj;
                    // The second ';' field is the alarm ID. Example: "6;1234" deletes ID 1234 as a
                    // one-element list.
                    if (!triplet.getThird().isEmpty())
                        split = triplet.getThird().split(";");
                    long itemId = -1;
                    if (split != null && split.length > 1)
                        try {
                            itemId = Integer.parseInt(split[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    if (itemId >= 0) {
                        List<Long> listIds = new ArrayList<Long> (1);
                        listIds.add(itemId);
                        controller.write("fenrofen_camera_delete_alarms", listIds);
                    }
                }
                break;
            }
            case R.id.delete_all_day_item: {
                Object obj = v.getTag();
                String[] split = null;
                if (obj instanceof Triplet) {
                    Triplet<String, String, String> triplet = (Triplet<String, String, String>) obj;
                    if (!triplet.getThird().isEmpty())
                        split = triplet.getThird().split(";");
                    List<Long> listIds = new ArrayList<Long> (50);
                    // Needs at least two fields and sends every field that parses to a
                    // non-negative number. Example: "17;18;19" sends [17, 18, 19].
                    if (split != null && split.length > 1) {
                        for (int i=0; i<split.length; i++) {
                            long itemId = -1;
                            try {
                                itemId = Integer.parseInt(split[i]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            if (itemId >= 0) {
                                listIds.add(itemId);
                            }
                        }
                        if (listIds.size() > 0) {
                            controller.write("fenrofen_camera_delete_alarms", listIds);
                        }
                    }
                }
                break;
            }
            case R.id.edit: {
                mEditAllowed = !mEditAllowed;
                mEditButton.setActivated(mEditAllowed);
                mAdapterCurrent.allowEdit (mEditAllowed);
                break;
            }
            // snap_1 opens with index 0, showing the snapshot; item_play_pause opens with index 1,
            // starting playback.
            case R.id.snap_1:
            case R.id.item_play_pause:
            {
                Object tag = v.getTag();
                if (tag instanceof Triplet) {
                    Triplet<String, String, String> triplet = (Triplet<String, String, String>) tag;
                    mHandler.removeCallbacks(mGetPlaybackTime);

                    preparePlaybackUpdateUI (true);

                    alarmClicked(triplet, v.getId() == R.id.snap_1 ? 0 : 1);
                    checkOnlineOrDoorbell();
                }
                break;
            }
        }
    }

    /**
     * Stores the speaker state under the device serial in the quality preferences file.
     */
    public void saveSoundStatus(){
        if(mVideoTypePreferences == null){
            return;
        }

        SharedPreferences.Editor editor = mVideoTypePreferences.edit();
        editor.putBoolean(mSerialNum, mSoundStatus);
        editor.commit();
    }

    /**
     * Linked-device commands for the popup: string resource, unused text, icon. popupItemClicked
     * matches the string resource.
     */
    public static ArrayList<Triplet<Integer, String, Integer>> getPopupList () {
        ArrayList<Triplet<Integer, String, Integer>> listResult = new ArrayList<Triplet<Integer, String, Integer>>();
        listResult.add(new Triplet<Integer, String, Integer>(R.string.command_open_gate, "", R.drawable.ic_gate_open_white));
        listResult.add(new Triplet<Integer, String, Integer>(R.string.command_unlock_door, "", R.drawable.ic_door_open_white));
        listResult.add(new Triplet<Integer, String, Integer>(R.string.command_doorlight_turn_on, "", R.drawable.ic_light_on_white));
        listResult.add(new Triplet<Integer, String, Integer>(R.string.command_doorlight_turn_off, "", R.drawable.ic_light_off_white));
        return listResult;
    }
    /**
     * Shows the linked-device commands below the button in portrait, or above it in full screen or
     * landscape by offsetting upward by the list's measured height. mPopupAdapter exists here
     * because initRecyclerView made the same capability check.
     */
    private void onBtnLinkedClick (boolean isFullScreen) {
        int orientationType = getResources().getConfiguration().orientation;
        ArrayList<String> properties = null;
        if (getItem() instanceof DeviceItem)
            properties = ((DeviceItem) getItem()).device.getProperties();
        if (properties != null && properties.contains("has_433_ability")) {
            if (mPopupWindow != null) {
                mPopupAdapter.setDatas(getPopupList());
                mPopupAdapter.notifyDataSetChanged();
                mRecyclerView.measure(0, 0);
                mPopupWindow.setWidth(mRecyclerView.getMeasuredWidth());
                mPopupWindow.showAsDropDown(isFullScreen ? mFullLinkedDeviceControl : mLinkedDeviceControl, 0, (isFullScreen || orientationType == Configuration.ORIENTATION_LANDSCAPE) ? -mRecyclerView.getMeasuredHeight() : 0);
            }
        }
    }

    /**
     * Firmware reporting a protocol version below 2 cannot change the lens mode. Otherwise the
     * mode popup is toggled.
     */
    private void onMirrorClick(boolean isFullScreen) {
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);

        if (controller != null && controller instanceof FenrofenController) {
            if(((FenrofenController)controller).getProtocolVersion() < 2){
                Toast.makeText(getActivity(), R.string.firmware_update_available_out_of_range, Toast.LENGTH_SHORT).show();
                return;
            }
            if(mPopupWindow != null) {
                showSleepModeView(!mPopupWindow.isShowing(), isFullScreen);
            }
        }
    }

    /**
     * Lists the modes available from the current mode and anchors them like the linked-device
     * popup. For "has_433_ability" devices mSleepAdapter is null and nothing shows. Hiding also
     * centres the lens button.
     */
    private void showSleepModeView(boolean show, boolean isFullScreen){
        String mode = (String) mBtnLensStatus.getTag();
        int orientationType = getResources().getConfiguration().orientation;
        if(show){
            if(mSleepAdapter != null) {
                mSleepAdapter.setDatas(FenrofenController.getListByMode(mode));
                mSleepAdapter.notifyDataSetChanged();
                mRecyclerView.measure(0, 0);
                mPopupWindow.setWidth(mRecyclerView.getMeasuredWidth());
                mPopupWindow.showAsDropDown(isFullScreen ? mFullLensControl : mLensControl, 0,(isFullScreen || orientationType == Configuration.ORIENTATION_LANDSCAPE) ? -mRecyclerView.getMeasuredHeight() : 0);
            }
        } else {
            ((RelativeLayout.LayoutParams)mBtnLensStatus.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            mPopupWindow.dismiss();
        }
    }

    private void onVoiceStatusClick() {
        mSoundStatus = !mSoundStatus;
        setEnabledVoice();
    }

    private void onMicroStatusClick() {
        mMicroStatus = !mMicroStatus;
        setEnabledMicro();
    }

    /**
     * Updates both speaker icons, saves the state and sends it to the device when a controller
     * exists.
     */
    private void setEnabledVoice(){
        if(!mSoundStatus){
            mCameraVoiceFullScreen.setImageResource(R.drawable.ic_camera_no_voice);
            mCameraVoice.setImageResource(R.drawable.ic_camera_no_voice);
        } else {
            mCameraVoiceFullScreen.setImageResource(R.drawable.ic_camera_voice);
            mCameraVoice.setImageResource(R.drawable.ic_camera_voice);
        }
        saveSoundStatus();
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        if (controller != null)
            controller.write("fenrofen_camera_voice", mSoundStatus);
    }

    /**
     * Doorbells and "has_door_bell" cameras send "fenrofen_camera_mute_micro" with 1 for on and 0 for
     * off. Other cameras only stop a voice-talk session here; talking starts from a long press.
     */
    private void setEnabledMicro(){
        if(!mMicroStatus){
            mCameraMicrophoneFullScreen.setImageResource(R.drawable.ic_camera_no_microphone);
            mCameraMicrophone.setImageResource(R.drawable.ic_camera_no_microphone);
        } else {
            mCameraMicrophoneFullScreen.setImageResource(R.drawable.ic_camera_microphone);
            mCameraMicrophone.setImageResource(R.drawable.ic_camera_microphone);
        }
        DeviceControlActivity mActivity = this.mActivity;
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        ArrayList<String> properties = null;
        if (getItem() instanceof DeviceItem)
            properties = ((DeviceItem) getItem()).device.getProperties();
        // Icons are updated even without a controller; only the command is skipped.
        if(controller == null){
            return;
        }
        if(!mMicroStatus){
            if (!isDoorbell()) {
                if (properties == null || !properties.contains("has_door_bell")) {
                    controller.write("fenrofen_camera_stop_sending_voice");
                } else {
                    controller.write("fenrofen_camera_mute_micro", 0);
                }
            } else {
                controller.write("fenrofen_camera_mute_micro", 0);
            }
        } else {
            if (!isDoorbell()) {
                if (properties != null && properties.contains("has_door_bell")) {
                    controller.write("fenrofen_camera_mute_micro", 1);
                }
            } else {
                controller.write("fenrofen_camera_mute_micro", 1);
            }
        }
    }

    /**
     * Sizes the video for 16:9 and sets which controls are shown. Landscape full screen is
     * getHeight() wide, for example 1920 by 1080. Landscape normal fills the width at getHeight()
     * / 2 * 9 / 16, so 1080 gives 303 with integer arithmetic. Portrait is getWidth() wide, so
     * 1080 gives 607. Nothing happens without a surface.
     */
    private void initVideoViewSize(boolean isFullScreen) {
        int orientationType = getResources().getConfiguration().orientation;

        int width = SingletonApplication.getWidth();
        int height = SingletonApplication.getHeight();
        ArrayList<String> properties = null;
        if (getItem() instanceof DeviceItem)
            properties = ((DeviceItem) getItem()).device.getProperties();
        if (mVideoViewCurrent != null) {
            // The surface sits inside mVideoLayout, a LinearLayout, so its params are LinearLayout
            // params.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mVideoViewCurrent.getLayoutParams();
            if (orientationType == Configuration.ORIENTATION_LANDSCAPE) {
                if(isFullScreen){
                    mBottomUI.setVisibility(View.GONE);
                    mControlBarTools.setVisibility(View.GONE);
                    mCameraMicrophoneFullScreen.setVisibility(View.VISIBLE);
                    mCameraVoiceFullScreen.setVisibility(View.VISIBLE);
                    if (isDoorbell()) {
                        mFullScreenBtnLensStatus.setVisibility(View.INVISIBLE);
                        mSnapshootFullScreen.setVisibility(View.INVISIBLE);
                        mRecordingFullScreen.setVisibility(View.INVISIBLE);
                        mTvMode.setVisibility(View.INVISIBLE);
                    } else {
                        mRecordingFullScreen.setVisibility(View.VISIBLE);
                        mSnapshootFullScreen.setVisibility(View.VISIBLE);
                        mFullScreenBtnLensStatus.setVisibility(View.VISIBLE);
                        mTvMode.setVisibility(View.VISIBLE);
                    }
                    if (properties != null && properties.contains("has_433_ability")) {
                        mFullLinkedDeviceControl.setVisibility(View.VISIBLE);
                        mFullLensControl.setVisibility(View.GONE);
                    }

                    mFullScreen.setImageResource(R.drawable.ic_camera_normal_screen);
                    p.width = height;
                    p.height = p.width * 9 / 16;

                }else{
                    mBottomUI.setVisibility(View.VISIBLE);
                    mControlBarTools.setVisibility(View.VISIBLE);
                    mRecordingFullScreen.setVisibility(View.INVISIBLE);
                    mSnapshootFullScreen.setVisibility(View.INVISIBLE);
                    mCameraMicrophoneFullScreen.setVisibility(View.INVISIBLE);
                    mCameraVoiceFullScreen.setVisibility(View.INVISIBLE);
                    mFullScreenBtnLensStatus.setVisibility(View.INVISIBLE);
                    mFullScreen.setImageResource(R.drawable.ic_camera_full_screen);
                    mFullLinkedDeviceControl.setVisibility(View.INVISIBLE);
                    p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    p.height = height / 2 * 9 / 16;
                    p.gravity = Gravity.CENTER;
                }
            }else{
                mBottomUI.setVisibility(View.VISIBLE);
                mControlBarTools.setVisibility(View.VISIBLE);
                mRecordingFullScreen.setVisibility(View.INVISIBLE);
                mSnapshootFullScreen.setVisibility(View.INVISIBLE);
                mCameraMicrophoneFullScreen.setVisibility(View.INVISIBLE);
                mCameraVoiceFullScreen.setVisibility(View.INVISIBLE);
                mFullScreenBtnLensStatus.setVisibility(View.INVISIBLE);
                mFullLinkedDeviceControl.setVisibility(View.INVISIBLE);
                p.width = width;
                p.height = p.width * 9 / 16;
                p.gravity = Gravity.CENTER;
                mFullScreen.setImageResource(R.drawable.ic_camera_full_screen);
            }
            mVideoViewCurrent.setLayoutParams(p);
        }
    }

    /**
     * Attaches the surface view once both a Fenrofen controller and the view exist. reloadLayout
     * calls it again.
     */
    public void videoViewReady(){
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);

        if (controller != null && controller instanceof FenrofenController && mVideoViewCurrent != null) {

            // The surface is added only to an empty container, because a view that already has a
            // parent cannot be added again.
            if(mVideoLayout.getChildCount() == 0) {
                mVideoLayout.addView(mVideoViewCurrent);
            }
            initVideoViewDetector();
            // During a rotation, sizing waits for the start_stop_preview reply.
            if(!mConfigChanged){
                int orientationType = getResources().getConfiguration().orientation;
                initConfiguration(orientationType);
            }
        }
    }

    /**
     * Routes video touches. A press stops the parent from intercepting the gesture, and a release
     * stops camera motion. Pinch zoom is ignored during alarm playback. Returning true keeps the
     * whole gesture on the video.
     */
    private void initVideoViewDetector() {
        if(mGestureDetector == null) {
            mGestureDetector = new GestureDetector(getContext(), mSimpleOnGestureListener);
        }
        mVideoViewCurrent.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ViewParent p = v.getParent();
                int motionAction = event.getAction();

                switch (motionAction) {
                    case MotionEvent.ACTION_DOWN: {
                        isSinglePointer = (event.getPointerCount() == 1);
                        p.requestDisallowInterceptTouchEvent(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        stopCamera();
                        isSinglePointer = false;
                        int zoomFlag = (mScale < 1) ? -1 : (mScale == 1) ? 0 : 1;
                        break;
                    }
                }

                if (!mPlaybackAlarmInProgress)
                    mScaleGestureDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Opens the schedule dialog unless the controller reports the user as a friend. The dialog is
     * kept so the "fenrofen_camera_sleep_time" reply can release its UI.
     */
    private void onSleepClick(){
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);

        if (controller != null && controller instanceof FenrofenController) {
            if(((FenrofenController)controller).isAsFriend())
                return;
            mScheduleDialog = CameraScheduleDialogFragment.instantiate();
            mScheduleDialog.show(getChildFragmentManager(), null);
        }
    }

    /**
     * Closes the popup and runs the chosen linked-device command when a FenrofenController is
     * connected.
     */
    @Override
    public void popupItemClicked(Triplet<Integer, String, Integer> item) {
        mPopupWindow.dismiss();
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);

        if (controller == null || !(controller instanceof FenrofenController)) {
            return;
        }

        if(item != null) {
            int id = item.getFirst();
            if (id == R.string.command_open_gate) {
                ((FenrofenController)controller).openGate();
            } else if (id == R.string.command_unlock_door) {
                ((FenrofenController)controller).openLock();
            } else if (id == R.string.command_doorlight_turn_on) {
                ((FenrofenController)controller).openLight();
            } else if (id == R.string.command_doorlight_turn_off) {
                ((FenrofenController)controller).closeLight();
            }
        }
    }

    /**
     * Applies a lens mode. Choosing the current mode does nothing. The label changes first, and
     * the first-start flag resets to -1 so the next preview reply records it again. Scheduled
     * modes with no time set open a dialog instead: edit sends the mode and opens the schedule,
     * cancel restores the old label. Localized modes update only the label.
     */
    @Override
    public void changeSleepType(final Triplet<String, String, String> item) {
        mPopupWindow.dismiss();
        final String oldSleepType = (String) mBtnLensStatus.getTag();
        if(item.getSecond().equals(oldSleepType)){
            return;
        }

        setSleepView(item.getFirst(), item.getSecond());

        DeviceController controller1 = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller1 = getControllers().get(0);

        if (controller1 == null || !(controller1 instanceof FenrofenController)) {
            return;
        }

        final DeviceController controller = controller1;
        if(((FenrofenController)controller).getProtocolVersion() < 2){
            Toast.makeText(getContext(), R.string.firmware_update_available_out_of_range, Toast.LENGTH_SHORT).show();
            return;
        }

        if(getActivity() != null && getActivity() instanceof DeviceControlActivity) {
            DeviceControlActivity deviceControlActivity = (DeviceControlActivity) getActivity();
            deviceControlActivity.setFirstStartPreviewFlag(-1);
        }
        if(FenrofenController.isLensScheduled(item.getSecond())){
            if(((FenrofenController)controller).hasNoTimeSet()){
                AlertDialog d = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.cam_sleepmode)
                    .setMessage(R.string.cam_toast_sleep_mode_schedule)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cam_sleep_schedule_edit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            controller.write("fenrofen_camera_sleep_mode", item.getSecond());
                            onSleepClick();
                            if(mPopupWindow != null){
                                mPopupWindow.dismiss();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            Triplet<String, String, String> sleep = FenrofenController.getSleepByMode(oldSleepType);
                            setSleepView(sleep.getFirst(), sleep.getSecond());
                        }
                    })
                    .create();
                d.setCanceledOnTouchOutside(false);
                d.show();
                return;
            }
        } else if(FenrofenController.isLensLocalized(item.getSecond())) {
            return;
        }
        controller1.write("fenrofen_camera_sleep_mode", item.getSecond());
    }

    /**
     * Queues the stop command for finger release; without PTZ nothing is queued.
     */
    private void stopCamera() {
        if(moveHandler != null) {
            moveHandler.addRunnable(stopMoveRunnable);
        }
    }

    /**
     * Pinch zoom is always set up; panning only when the controller reports PTZ.
     */
    private void initControlGestures() {
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), scaleGestureListener);
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        if (controller != null && controller instanceof FenrofenController && ((FenrofenController)controller).getPtz() > 0)
            moveHandler = MoveHandler.newMoveHandler(); //Camera motion control is available
    }

    /**
     * Damps the pinch factor: growth is divided by 15 and shrink by 10. Example: 1.3 becomes 1.02
     * and 0.8 becomes 0.98. Returning false lets the detector keep accumulating from the last
     * accepted event.
     */
    ScaleGestureDetector.OnScaleGestureListener scaleGestureListener =
        new ScaleGestureDetector.OnScaleGestureListener() {
        public boolean onScale(ScaleGestureDetector localScaleGestureDetector) {
            mSpan = localScaleGestureDetector.getScaleFactor();
            if (mSpan > 1)
                mSpan = (mSpan - 1) / 15 + 1;
            else
                mSpan = (mSpan - 1) / 10 + 1;
            if (mSpan != 1) {
                scaleRunnable.run();
            }
            return false;
        }

        public boolean onScaleBegin(ScaleGestureDetector localScaleGestureDetector) {
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector localScaleGestureDetector) {
        }
    };

    /**
     * Multiplies the zoom by the damped factor and keeps it between 1 and 8. Reaching the upper
     * cap still sends 8; falling below 1 resets to 1 without sending a command.
     */
    private Runnable scaleRunnable = new Runnable() {
        public void run() {
            mScale = mScale * mSpan;
            if(mScale > 8){
                mScale = 8;
            } else if(mScale < 1) {
                mScale = 1;
                return;
            }

            DeviceController controller = null;
            if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
                controller = getControllers().get(0);
            if (controller != null)
                controller.write("fenrofen_camera_zoom", mScale);
        }
    };

    /**
     * Damped factor from the latest pinch event, read by scaleRunnable.
     */
    private float mSpan;

    /**
     * A 300-ms fade that repeats in reverse forever, making the recording dot blink.
     */
    private void initAnimation() {
        mAnimation = new AlphaAnimation(1.0f, 0.0f);
        mAnimation.setDuration(300);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
    }

    /**
     * Starts the blinking indicator, remembers the file path for the stop reply and tints both
     * record buttons with the recording colour.
     */
    private void showRecordView(String path) {
        mView_REC.setVisibility(View.VISIBLE);
        mView_REC.startAnimation(mAnimation);
        mRecPath = path;
        mRecording.setColorFilter(ContextCompat.getColor(
                getContext(), R.color.recording), PorterDuff.Mode.SRC_IN);
        mRecordingFullScreen.setColorFilter(ContextCompat.getColor(
                getContext(), R.color.recording), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Resets only the recording UI and tag, for non-doorbells once the first preview has started;
     * no stop command is sent here.
     */
    private void stopRecording() {
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);

        boolean isStartPreview = false;
        if(getActivity() != null && getActivity() instanceof DeviceControlActivity) {
            DeviceControlActivity deviceControlActivity = (DeviceControlActivity) getActivity();
            isStartPreview = deviceControlActivity.getFirstStartPreviewFlag() == 1;
        }

        if(!isDoorbell() && isStartPreview){
            mView_REC.clearAnimation();
            mView_REC.setVisibility(View.GONE);
            mRecording.setColorFilter(ContextCompat.getColor(
                    getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            mRecordingFullScreen.setColorFilter(ContextCompat.getColor(
                    getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            mRecording.setTag(Boolean.valueOf(false));

        }
    }

    /**
     * A new notification timestamp reloads the alarm list so the detection replies can match it.
     */
    @Override
    public void onInternalStateChanged(InternalStateChanged.STATE_FIELD field, String value) {
        DeviceController controller = null;
        if ((mActivity != null) && (getControllers() != null) && (getControllers().size() > 0))
            controller = getControllers().get(0);
        if(controller == null){
            return;
        }
        switch (field){
            case NOTIF_TIMESTAMP_FIELD:
            {
                mClickedNotifTimestamp = value;
                mAdapterCurrent.reset();
                controller.read("fenrofen_camera_alarm_detection");
                mAlarmRead = true;
            }
            break;
            default: break;
        }
    }

    /**
     * Shows the loaded snapshot cropped to the cover, or the placeholder fitted on failure. Kept
     * in a field because Picasso holds Target objects only weakly.
     */
    Target mTarget = new Target () {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mCover.setImageBitmap(bitmap);
            mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Point size = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            Picasso.with(getActivity()).load(R.drawable.ic_snapshoot).into(mCover);
            mCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Returns the position of the first recording on the alarm's day whose interval covers the
     * alarm time, or -1 when there is no triplet or map, no recording matches or parsing fails. On
     * a match the start is appended as 5 s before the alarm, but no earlier than the recording
     * start. Example: recording at 10:00:00 for 600 s; an alarm at 10:00:03 starts at 10:00:00,
     * and one at 10:05:00 starts at 10:04:55. Callers pass an empty buffer.
     */
    public static int alarmHasPlayback (Map<String, List<FenrofenController.PlaybackItem>> playbacksMaps,
                                        Triplet<String, String, String> triplet, StringBuffer startPlayback) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatDay = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat formatToSend = new SimpleDateFormat("yyyyMMddHHmmss");
        int index = -1;

        if (triplet != null) {
            String startTime = triplet.getFirst();
            try {
                Date createDate = dateFormat.parse(startTime);
                String day = formatDay.format(createDate.getTime());
                if (playbacksMaps == null) {
                    Log.e(TAG, "alarmHasPlayback playbacksMaps is  null");
                } else if (playbacksMaps.containsKey(day)) {
                    List<FenrofenController.PlaybackItem> playbacks = playbacksMaps.get(day);
                    Calendar calRecording = Calendar.getInstance();
                    int position = -1;
                    for (FenrofenController.PlaybackItem playback : playbacks) {
                        position++;
                        // Day and start time join into yyyyMMddHHmmss.
                        Date dateRecStart = formatToSend.parse(playback.getDay() + playback.getStartTime());
                        calRecording.setTime(dateRecStart);
                        calRecording.add(Calendar.SECOND, playback.getDuration());
                        // The interval includes its start and excludes its end.
                        if (createDate.getTime() >= dateRecStart.getTime() && createDate.getTime() < calRecording.getTimeInMillis()) {
                            // Start the playback 5 seconds before the alarm, but not before the recording start
                            Calendar calStart = Calendar.getInstance();
                            calStart.setTime(createDate);
                            calStart.add(Calendar.SECOND, -5);
                            if (calStart.getTimeInMillis() <= dateRecStart.getTime()) {
                                startPlayback.setLength(0);
                                startPlayback.append(playback.getDay() + playback.getStartTime());
                            } else {
                                startPlayback.append(formatToSend.format(calStart.getTime()));
                            }
                            index = position;
                            break;
                        }
                    }
                }
            } catch (ParseException e) {
                Log.e(TAG, "SimpleDateFormat parse startDate:" + triplet.getFirst() + "; error:" + e.getMessage());
                e.printStackTrace();
            }
        }
        return index;
    }
}
