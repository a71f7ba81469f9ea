/*
 * Shows an incoming camera call as a dialog, loads an optional snapshot, and lets the user answer,
 * hang up, toggle audio, and trigger gate, light and lock actions through a DeviceController. When
 * the activity is created the fragment registers itself as the controller's listener, requests a
 * video surface and connects after a 2.5 s delay. Answering either starts voice at once or shows a
 * spinner and waits for onConnected; startVoice then switches the layout and starts a one-second
 * duration timer. Controller replies come back through onWrite and onRead, which set up audio
 * routing, hide the snapshot and insert the video view. A shared Handler carries every delayed
 * step, and onDestroy clears it and cancels the timer.
 */
package com.melmelio.smart.control.camera.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.fenrofen.common.RequestBitmapListener;
import com.melmelio.core.fenrofen.utils.CommonUtils;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.Item;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the click handler for every button and as the controller's DeviceListener, so UI
 * state changes come from user taps as well as from controller callbacks. The controller must be
 * set before onActivityCreated, either through instantiate or through setDevice; otherwise no
 * listener is registered and no connection is made.
 */
public class CameraCallNotifierDialogFragment extends DialogFragment implements View.OnClickListener, DeviceController.DeviceListener {

    private final static String TAG = CameraCallNotifierDialogFragment.class.getSimpleName();
    /**
     * Answer window in milliseconds, measured from mInvitationTime. A take_call tap at 61,000 ms
     * gives 61,000 > 60,000, so it runs the expiry alert instead of answering.
     */
    public final static int NOTIFICATION_TIME_OFFSET = 60 * 1000;

    /**
     * Request code passed when RECORD_AUDIO is requested in onCreate, and matched in
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_PERMISSION_AUDIO = 1;
    private final static int REQUEST_PERMISSION_WRITE = 2;
    private boolean mHasWritePermission;

    private View mView;
    /**
     * Set by the first startVoice and never cleared, so later startVoice calls (from a tap and
     * from onConnected) only clear mTakeCallRequested and cannot schedule the timer twice.
     */
    private boolean mActiveConversationFlag = false;
    /**
     * Records that the user tapped take_call before the controller was connected, so onConnected
     * knows to start voice; startVoice clears it.
     */
    private boolean mTakeCallRequested = false;
    /**
     * Wall-clock time when the dialog's activity setup ran; it stays 0 until onActivityCreated.
     */
    private long mInvitationTime = 0;
    /**
     * Single handler for the delayed connect, control activation, spinner, timeout and preview
     * follow-up; onDestroy removes all of its callbacks at once.
     */
    private final Handler mHandler = new Handler();
    private TextView mDeviceName;
    private TextView mDuration;
    private LinearLayout mControlCallLayout;
    private LinearLayout mTakeCallLayout;
    private ImageView mTakeCall;
    private ImageView mHangUpCall;
    private ImageView mHangUpOnlineCall;
    private ImageView mSnapshotImage;
    private ImageView mSpeakerControl;
    private ImageView mSpeakerPhoneControl;
    private ImageView mMicrophoneControl;
    private ImageView mGateOpen;
    private ImageView mLightOn;
    private ImageView mLightOff;
    private ImageView mDoorOpen;
    private LinearLayout mVideoLayout;
    private LinearLayout mParentLayout;

    /**
     * Layout inflated in onCreateView; it must contain every view id that onViewCreated and
     * setMargins look up.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_camera_call_notifier;

    private DeviceController mController;
    private String mName;
    DialogInterface.OnDismissListener mListener;

    protected ProgressBar mProgressBar;
    protected LinearLayout mProgressBarOwner;
    /**
     * True while blockUI's overlay is shown; releaseUI acts only when it is set, and hideProgress
     * clears it.
     */
    protected boolean mBlocUIFlag = false;
    private Timer mDurationTimer;

    private int mDurationInSeconds = 0;
    /**
     * One task for the fragment's lifetime; a TimerTask can be scheduled only once, which
     * mActiveConversationFlag in startVoice respects.
     */
    private TimerTask mDurationTimerTask;
    /**
     * Set once mDurationTimer has been cancelled, because scheduling on a cancelled Timer throws
     * IllegalStateException; startVoice checks it before scheduling.
     */
    private boolean mCanceledFlag = false;

    /**
     * Reveals the spinner and arms mProgressTimeout 50 s later, so a connection that never arrives
     * ends in the expired-call alert. It does nothing if the views are not bound yet.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mHandler.postDelayed(mProgressTimeout, 50000);
            }
        }
    };

    /**
     * Posted 2 s after startVoice disables the audio toggles; it re-enables them and tints them
     * white. The context check skips this when the fragment is already detached.
     */
    private final Runnable mActivateControls = new Runnable() {
        @Override
        public void run() {
            if (getContext() != null) {
                mSpeakerControl.setEnabled(true);
                mSpeakerControl.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null), PorterDuff.Mode.SRC_IN);

                mSpeakerPhoneControl.setEnabled(true);
                mSpeakerPhoneControl.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null), PorterDuff.Mode.SRC_IN);

                mMicrophoneControl.setEnabled(true);
                mMicrophoneControl.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white, null), PorterDuff.Mode.SRC_IN);
            }
        }
    };

    /**
     * Video view delivered by onRead for the surface request; startVoice passes it to the preview
     * write, and it is null until that reply arrives.
     */
    private View mVideoViewCurrent;

    /**
     * Sets the listener, name and controller directly on the new instance. When a URL is given,
     * the snapshot is fetched asynchronously; the bitmap is applied only if onViewCreated has
     * already bound mSnapshotImage, otherwise it is dropped.
     */
    public static CameraCallNotifierDialogFragment instantiate(DeviceController controller, final String name, final String url, DialogInterface.OnDismissListener listener) {
        final CameraCallNotifierDialogFragment fragment = new CameraCallNotifierDialogFragment();
        fragment.mListener = listener;
        fragment.mName = name;
        fragment.mController = controller;
        if (!TextUtils.isEmpty(url)) {
            CommonUtils.getBitmapUrl(url, new RequestBitmapListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (fragment.mSnapshotImage != null) {
                        fragment.mSnapshotImage.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "getBitmapUrl error:"+errorCode+"; errorMsg:"+errorMsg);
                }
            });
        }
        return fragment;
    }

    /**
     * Locks the activity to portrait while the dialog is visible when the portrait_only resource
     * is true; onPause releases the lock again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getResources().getBoolean(R.bool.portrait_only)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void disableRotation() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
        }
    }

    /**
     * Uses a full-screen themed dialog without a title and asks for RECORD_AUDIO on Android M and
     * later; the answer arrives in onRequestPermissionsResult. The timer and its task are built
     * here, but they only start ticking once startVoice schedules them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_AUDIO);
            }
        }
        mDurationTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The count is incremented on the timer thread and then rendered on the UI thread;
                // the finishing check skips the view update once the activity is closing.
                mDurationInSeconds += 1;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            mDuration.setText(StringUtils.getDurationAsDigitalClockString(mDurationInSeconds));
                        }
                    }
                });
            }
        };
        mDurationTimer = new Timer();
        mCanceledFlag = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mView because setMargins searches it for root_layout.
        mView = inflater.inflate(LAYOUT_ID, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds every view this fragment touches; onActivityCreated and the click and callback
        // handlers dereference these fields, so a missing id in LAYOUT_ID fails there.
        mDeviceName = (TextView) view.findViewById(R.id.device_name);
        mDuration = (TextView) view.findViewById(R.id.duration);
        mTakeCallLayout = (LinearLayout) view.findViewById(R.id.take_call_layout);
        mTakeCall = (ImageView) view.findViewById(R.id.take_call);
        mHangUpCall = (ImageView) view.findViewById(R.id.hang_up);
        mSnapshotImage = (ImageView) view.findViewById(R.id.snapshoot_layout);
        mParentLayout = (LinearLayout) view.findViewById(R.id.rendering_layout);
        mGateOpen = (ImageView) view.findViewById(R.id.gate_open);
        mLightOn = (ImageView) view.findViewById(R.id.light_on);
        mLightOff = (ImageView) view.findViewById(R.id.light_off);
        mDoorOpen = (ImageView) view.findViewById(R.id.door_open);
        mControlCallLayout = (LinearLayout) view.findViewById(R.id.control_call_layout);
        mHangUpOnlineCall = (ImageView) view.findViewById(R.id.hang_up_online_call);
        mSpeakerControl = (ImageView) view.findViewById(R.id.speaker);
        mSpeakerPhoneControl = (ImageView) view.findViewById(R.id.phone_speaker);
        mMicrophoneControl = (ImageView) view.findViewById(R.id.micro);
        mProgressBarOwner = (LinearLayout) view.findViewById(R.id.progress_bar_owner);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mVideoLayout = (LinearLayout) view.findViewById(R.id.video_view);
    }

    /**
     * Undoes the audio setup of a call: it resets the mode that the speaker and bell handlers set
     * to MODE_IN_COMMUNICATION, and gives volume keys their default stream back.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Requests a video surface only for non-doorbell devices; onRead handles the reply for this
     * property. In landscape the size becomes half the height by the full width: with width 1080
     * and height 2340 the request is 1170 by 1080.
     */
    private void getSurface(){
        boolean isDoorbell = false;
        if(getActivity() instanceof DeviceControlActivity) {
            isDoorbell = ((DeviceControlActivity) getActivity()).isDoorbell();
        }
        if(!isDoorbell) {
            int width = SingletonApplication.getWidth();
            int height = SingletonApplication.getHeight();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int halfHeight = height/2;
                height = width;
                width = halfHeight;
            }
            mController.read("fenrofen_get_video_surface_view", width, height);
        }
    }

    /**
     * Sets layout margins, dialog listeners and initial toggle states, then registers this
     * fragment with the controller before connecting, so no connection event can arrive unheard.
     * The connect is deferred 2.5 s, and the surface request goes out right away.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setMargins(getResources().getConfiguration());

        getDialog().setOnDismissListener(mListener);
        // Volume keys are consumed and adjust STREAM_MUSIC with the system volume UI shown; every
        // other key returns false so the dialog handles it normally.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    int keyCode2 = event.getKeyCode();
                    char unicodeChar = (char) event.getUnicodeChar(event.getMetaState());
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                            return true;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                            return true;
                    }
                }
                return false;
            }
        });
        // Starts the answer window checked against NOTIFICATION_TIME_OFFSET in onClick.
        mInvitationTime = System.currentTimeMillis();
        mDeviceName.setText(mName);

        mTakeCall.setOnClickListener(this);
        mHangUpCall.setOnClickListener(this);
        mHangUpOnlineCall.setOnClickListener(this);
        mSpeakerControl.setOnClickListener(this);
        mSpeakerPhoneControl.setOnClickListener(this);
        mMicrophoneControl.setOnClickListener(this);
        mGateOpen.setOnClickListener(this);
        mLightOn.setOnClickListener(this);
        mLightOff.setOnClickListener(this);
        mDoorOpen.setOnClickListener(this);

        // Drawable levels 0 and 1 store each toggle's state. For the phone speaker, level 0 means
        // speakerphone on (see onClick), so the initial level 1 in portrait_only matches the
        // earpiece routing that onWrite chooses there.
        mSpeakerControl.getDrawable().setLevel(0);
        if(getResources().getBoolean(R.bool.portrait_only)) {
            mSpeakerPhoneControl.getDrawable().setLevel(1);
        } else {
            mSpeakerPhoneControl.getDrawable().setLevel(0);
        }
        mMicrophoneControl.getDrawable().setLevel(0);

        if (mController != null) {
            mController.registerDeviceListener(this);
            // The guard skips the connect if the user left during the 2.5 s delay; onDestroy also
            // removes this pending runnable.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing() && getContext() != null) {
                        mController.connect();
                    }
                }
            }, 2500);
            getSurface();
        }
    }

    /**
     * Applies the margins_landscape dimension to the left and right of root_layout in both
     * orientations, but only when its layout params belong to a RelativeLayout or FrameLayout; any
     * other parent is left untouched.
     */
    private void setMargins(Configuration configuration) {
        int mPortraitMargin = (int)getResources().getDimension(R.dimen.margins_landscape);
        View mWebViewLayout = mView.findViewById(R.id.root_layout);
        if (mWebViewLayout instanceof RelativeLayout || mWebViewLayout instanceof FrameLayout) {
            ViewGroup.LayoutParams layoutParams = mWebViewLayout.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                    ((RelativeLayout.LayoutParams)layoutParams).setMargins(mPortraitMargin, 0, mPortraitMargin, 0);
                } else {
                    ((RelativeLayout.LayoutParams)layoutParams).setMargins(mPortraitMargin, 0, mPortraitMargin, 0);
                }

            } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                if (configuration.orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
                    ((FrameLayout.LayoutParams)layoutParams).setMargins(mPortraitMargin, 0, mPortraitMargin, 0);
                } else {
                    ((FrameLayout.LayoutParams)layoutParams).setMargins(mPortraitMargin, 0, mPortraitMargin, 0);
                }
            }
        }
    }

    /**
     * Resizes the snapshot, video container and parent together so they always share one size.
     * Landscape: with getWidth 1080 the height is 1080*3/5 = 648 and the width is 648*16/9 = 1152.
     * Portrait: the width is MATCH_PARENT and the height is 1080*9/16 = 607. The casts require
     * these exact parent layout types.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMargins(newConfig);
        FrameLayout.LayoutParams snapshotImageLayoutParams = ((FrameLayout.LayoutParams)mSnapshotImage.getLayoutParams());
        LinearLayout.LayoutParams videoLayoutParams = ((LinearLayout.LayoutParams)mVideoLayout.getLayoutParams());
        LinearLayout.LayoutParams parentLayoutParams = ((LinearLayout.LayoutParams)mParentLayout.getLayoutParams());
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            snapshotImageLayoutParams.height = SingletonApplication.getWidth()*3/5;
            snapshotImageLayoutParams.width = snapshotImageLayoutParams.height*16/9;
            parentLayoutParams.bottomMargin = 1;
        } else {
            snapshotImageLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            snapshotImageLayoutParams.height = SingletonApplication.getWidth()*9/16;
        }
        parentLayoutParams.width = snapshotImageLayoutParams.width;
        parentLayoutParams.height = snapshotImageLayoutParams.height;
        videoLayoutParams.width = snapshotImageLayoutParams.width;
        videoLayoutParams.height = snapshotImageLayoutParams.height;
        mSnapshotImage.setLayoutParams(snapshotImageLayoutParams);
        mVideoLayout.setLayoutParams(videoLayoutParams);
        mParentLayout.setLayoutParams(parentLayoutParams);
    }

    /**
     * Stops callbacks from reaching a destroyed fragment: it unregisters from the controller,
     * drops every pending handler runnable and cancels the timer, setting the flag so startVoice
     * never schedules on the cancelled Timer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mController != null) {
            mController.unregisterDeviceListener(this);
        }
        mHandler.removeCallbacksAndMessages(null);
        mDurationTimer.cancel();
        mCanceledFlag = true;
    }

    /**
     * Fires 50 s after the spinner appears, or directly from take_call once the answer window has
     * passed. It clears both pending runnables, hides progress, and shows an alert whose OK button
     * closes the dialog and finishes the activity.
     */
    private final Runnable mProgressTimeout = new Runnable() {
        @Override
        public void run() {
            if (mProgressBar != null && mProgressBarOwner != null) {
                mHandler.removeCallbacks(mShowProgress);
                mHandler.removeCallbacks(mProgressTimeout);
                hideProgress();

                AlertDialog alert = new AlertDialog.Builder(getContext())
                        .setMessage(R.string.inter_call_expired)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismiss();
                                getActivity().finish();
                            }
                        }).create();

                alert.show();
            }
        }
    };

    /**
     * Used only when no controller was supplied: it looks one up for the device and connects
     * immediately, without the 2.5 s delay. checkDoorbell runs before getSurface, which reads
     * isDoorbell from the same activity.
     */
    public void setDevice(Device device) {
        if (mController == null) {
            mController = DeviceManager.getInstance().getController(device, false);
            if (mController != null) {
                if(getActivity() instanceof DeviceControlActivity) {
                    ((DeviceControlActivity) getActivity()).checkDoorbell(device.getDeviceDescriptor());
                }
                getSurface();
                mController.registerDeviceListener(this);
                mController.connect();
            }
        }
    }

    /**
     * Starts the conversation once. A doorbell gets the bell voice-talk write; any other device
     * gets a preview write with the current surface view. The layout then switches to call
     * controls, and the audio toggles are reset and greyed out for 2 s until mActivateControls
     * runs.
     */
    private void startVoice() {
        boolean isDoorbell = false;
        if(getActivity() instanceof DeviceControlActivity) {
            isDoorbell = ((DeviceControlActivity) getActivity()).isDoorbell();
        }
        mTakeCallRequested = false;
        if(!mActiveConversationFlag) {
            mActiveConversationFlag = true;
            if (mController != null) {
                if (isDoorbell) {
                    mController.write("fenrofen_camera_start_voice_talk_for_bell");
                } else {
                    mController.write("fenrofen_camera_start_stop_preview", mVideoViewCurrent, true, false);
                }
            }

            mDuration.setVisibility(View.VISIBLE);
            mTakeCallLayout.setVisibility(View.GONE);
            mControlCallLayout.setVisibility(View.VISIBLE);
            mSpeakerControl.getDrawable().setLevel(0);
            if(getResources().getBoolean(R.bool.portrait_only)) {
                mSpeakerPhoneControl.getDrawable().setLevel(1);
            } else {
                mSpeakerPhoneControl.getDrawable().setLevel(0);
            }
            mMicrophoneControl.getDrawable().setLevel(0);

            mSpeakerControl.setEnabled(false);
            mSpeakerControl.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.light_gray, null), PorterDuff.Mode.SRC_IN);

            mSpeakerPhoneControl.setEnabled(false);
            mSpeakerPhoneControl.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.light_gray, null), PorterDuff.Mode.SRC_IN);

            mMicrophoneControl.setEnabled(false);
            mMicrophoneControl.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.light_gray, null), PorterDuff.Mode.SRC_IN);
            mHandler.postDelayed(mActivateControls, 2000);
            // The fixed-rate task runs with zero delay, so the count becomes 1 immediately and
            // then rises by one each second.
            mDurationInSeconds = 0;
            if (!mCanceledFlag) {
                mDurationTimer.scheduleAtFixedRate(mDurationTimerTask, 0, 1000);
            }
        }
    }

    /**
     * The doorbell flag defaults to true here when the activity is not a DeviceControlActivity,
     * whereas the other methods default it to false.
     */
    @Override
    public void onClick(View view) {
        boolean isDoorbell = true;
        if(getActivity() instanceof DeviceControlActivity) {
            isDoorbell = ((DeviceControlActivity) getActivity()).isDoorbell();
        }

        switch (view.getId()) {
            // Both hang-up buttons disconnect, close the dialog with state loss allowed (so it
            // also works after onSaveInstanceState), and finish the host activity.
            case R.id.hang_up_online_call:
            case R.id.hang_up:
                if (mController != null) {
                    mController.disconnect();
                }
                dismissAllowingStateLoss();
                getActivity().finish();
                break;
            // The gate, light and lock buttons act only when the controller is a
            // FenrofenController; with any other controller they do nothing.
            case R.id.gate_open:
                if (mController instanceof FenrofenController) {
                    FenrofenController controller = (FenrofenController) mController;
                    controller.openGate();
                }
                break;
            case R.id.light_on:
                if (mController instanceof FenrofenController) {
                    FenrofenController controller = (FenrofenController) mController;
                    controller.openLight();
                }
                break;
            case R.id.light_off:
                if (mController instanceof FenrofenController) {
                    FenrofenController controller = (FenrofenController) mController;
                    controller.closeLight();
                }
                break;
            case R.id.door_open:
                if (mController instanceof FenrofenController) {
                    FenrofenController controller = (FenrofenController) mController;
                    controller.openLock();

                }
                break;
            // Past the answer window the tap shows the expiry alert and stops. Otherwise it
            // records the request, then either starts voice at once or shows the spinner; the
            // removeCallbacks first keeps only one spinner post pending, and onConnected finishes
            // the answer.
            case R.id.take_call:
                if (System.currentTimeMillis() - mInvitationTime > NOTIFICATION_TIME_OFFSET) {
                    mProgressTimeout.run();
                    return;
                }
                mTakeCallRequested = true;
                if (mController != null && mController.isConnected()) {
                        startVoice();
                } else {
                    mHandler.removeCallbacks(mShowProgress);
                    mHandler.post(mShowProgress);
                }
                break;
            // Active only with portrait_only. The level flips 0↔1 via (level+1)%2, and level 0
            // turns the speakerphone on: a tap at the initial level 1 gives 0, so the speakerphone
            // is on.
            case R.id.phone_speaker:
                if(getResources().getBoolean(R.bool.portrait_only)) {
                    int level = (mSpeakerPhoneControl.getDrawable().getLevel() + 1) % 2;
                    Log.v(TAG,"onClick phone speaker ; mController:"+mController+"; level:"+level);
                    mSpeakerPhoneControl.getDrawable().setLevel(level);
                     if (mController != null) {
                         AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                         audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                         audioManager.setSpeakerphoneOn( level == 0 );
                    }
                }
                break;
            // Both branches flip the level the same way and write true when the new level is 0:
            // from 0 a tap gives level 1 and writes false.
            case R.id.speaker:
                if (isDoorbell) {
                    int level = (mSpeakerControl.getDrawable().getLevel() + 1) % 2;
                    mSpeakerControl.getDrawable().setLevel(level);
                    if (mController != null) {
                        mController.write("fenrofen_camera_voice", !(level != 0));
                    }
                } else {
                    int level = (mSpeakerControl.getDrawable().getLevel() + 1) % 2;
                    mSpeakerControl.getDrawable().setLevel(level);
                    if (mController != null) {
                        mController.write("fenrofen_camera_voice", !(level != 0));
                    }
                }
                break;
            // The new level maps to the value written: level 1 writes 0 and level 0 writes 1, the
            // same in both branches.
            case R.id.micro:
                if (isDoorbell) {
                    int level = (mMicrophoneControl.getDrawable().getLevel() + 1) % 2;
                    mMicrophoneControl.getDrawable().setLevel(level);
                    if (mController != null) {
                        mController.write("fenrofen_camera_mute_micro", level != 0 ? 0 : 1);
                    }
                } else {
                    int level = (mMicrophoneControl.getDrawable().getLevel() + 1) % 2;
                    mMicrophoneControl.getDrawable().setLevel(level);
                    if (mController != null) {
                        mController.write("fenrofen_camera_mute_micro", level != 0 ? 0 : 1);
                    }
                }
                break;
        }
    }

    /**
     * Hides the spinner, which also cancels the pending timeout, then completes an answer that was
     * requested while still disconnected.
     */
    @Override
    public void onConnected(DeviceController controller) {
        hideProgress();
        if (getActivity() != null && !getActivity().isFinishing() && getContext() != null) {
            if (mTakeCallRequested) {
                startVoice();
            }
        }
    }

    /**
     * Cancelling the timer here is permanent: with mCanceledFlag set, a later startVoice shows the
     * call layout but no longer counts the duration.
     */
    @Override
    public void onDisconnected(DeviceController controller, int... reason) {
        hideProgress();
        mDurationTimer.cancel();
        mCanceledFlag = true;
    }

    /**
     * Arrays.equals against new int[1] matches exactly one result equal to 0, which is
     * PERMISSION_GRANTED. On a grant the microphone toggle flips as a tap would: from the initial
     * level 0 to 1, writing 0. An empty or denied result closes the dialog and finishes the
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_AUDIO) {
            // If request is cancelled, the result arrays are empty.
            if (Arrays.equals(grantResults, new int[1] )) {
                int level = (mMicrophoneControl.getDrawable().getLevel() + 1) % 2;
                mMicrophoneControl.getDrawable().setLevel(level);
                if (mController != null) {
                    mController.write("fenrofen_camera_mute_micro", level != 0 ? 0 : 1);
                }
            } else {
                dismissAllowingStateLoss();
                if (getActivity() != null)
                    getActivity().finish();
                return;
            }
        }
    }

    @Override
    public void onChange(DeviceController controller, String property, Object... arguments) {

    }

    /**
     * Reacts to the controller's write results, and ignores them once the activity is gone. After
     * the bell voice-talk write, audio uses communication mode, with the earpiece in portrait_only
     * and the speakerphone otherwise.
     */
    @Override
    public void onWrite(DeviceController controller, String property, Object... arguments) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || getContext() == null) {
            return;
        }
        boolean isDoorbell = false;
        if(getActivity() instanceof DeviceControlActivity) {
            isDoorbell = ((DeviceControlActivity) getActivity()).isDoorbell();
        }
        Item item = null;
        if (getActivity() instanceof DeviceControlActivity) {
            item = ((DeviceControlActivity) getActivity()).getItem();
        }
        if(item instanceof DeviceItem) {
            ((DeviceItem) item).device.getProperties();
        }
        switch (property) {
            case "fenrofen_camera_start_voice_talk_for_bell":
                AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if(getResources().getBoolean(R.bool.portrait_only)) {
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.setSpeakerphoneOn(true);
                }
                break;
            case "fenrofen_camera_start_stop_preview":
                // The first argument must be an Integer status. Status 0 hides the snapshot and,
                // for non-doorbell devices, sends voice-on and bell voice-talk 700 ms later;
                // status 2 only hides the snapshot; any other status changes nothing.
                int status = (int)arguments[0];
                switch (status) {
                    case 0:
                        mSnapshotImage.setVisibility(View.GONE);
                        if(!isDoorbell) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null && !getActivity().isFinishing() && getContext() != null) {
                                        mController.write("fenrofen_camera_voice", true);
                                        mController.write("fenrofen_camera_start_voice_talk_for_bell");
                                    }
                                }
                            }, 700);
                        }
                        break;
                    case 2:
                        mSnapshotImage.setVisibility(View.GONE);
                        break;
                }
                break;
        }
    }

    /**
     * Handles the surface reply to getSurface. The view is stored on every reply but added only
     * while the container is empty, so repeated replies never stack views. Sizing uses the same
     * formulas as onConfigurationChanged, e.g. 648 by 1152 in landscape for width 1080.
     */
    @Override
    public void onRead(DeviceController controller, String property, Object... arguments) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || getContext() == null) {
            return;
        }
        switch (property) {
            case "fenrofen_get_video_surface_view":
                mVideoViewCurrent = (View)arguments[0];

                if(mVideoLayout.getChildCount() == 0) {
                    mVideoLayout.addView(mVideoViewCurrent);
                    int orientation = getResources().getConfiguration().orientation;
                    LinearLayout.LayoutParams surfaceLayoutParams = (LinearLayout.LayoutParams) mVideoLayout.getLayoutParams();
                    LinearLayout.LayoutParams frameLayoutParams = (LinearLayout.LayoutParams)mParentLayout.getLayoutParams();
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        surfaceLayoutParams.height = SingletonApplication.getWidth() * 3 / 5;
                        surfaceLayoutParams.width = surfaceLayoutParams.height * 16 / 9;
                        frameLayoutParams.bottomMargin = 1;
                    } else {
                        surfaceLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        surfaceLayoutParams.height = SingletonApplication.getWidth() * 9 / 16;
                    }
                }
                break;
        }
    }

    @Override
    public void onMtuChanged(int i, int i1) {

    }

    /**
     * Hides the spinner and its overlay, clears the block flag and cancels the timeout, so a
     * connection that arrives in time prevents the expired-call alert.
     */
    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarOwner.setVisibility(View.GONE);
        mBlocUIFlag = false;
        mHandler.removeCallbacks(mProgressTimeout);
    }
    /**
     * Display an indeterminated progress bar and block user interations,
     */
    protected void blockUI() {
        // The overlay is made clickable so it absorbs touches meant for the views beneath while
        // blocked; the spinner itself appears through mShowProgress, which also arms the timeout.
        if (mProgressBar != null && mProgressBarOwner != null) {
            mProgressBarOwner.setVisibility(View.VISIBLE);
            mProgressBarOwner.setClickable(true);
            mBlocUIFlag = true;
            mHandler.removeCallbacks(mShowProgress);
            mHandler.post(mShowProgress);
        }
    }

    /**
     * hide the progress bar and enable user interations,
     */
    protected void releaseUI() {
        // Acts only after blockUI, so calling it while not blocked leaves a spinner shown by
        // take_call untouched.
        if (mBlocUIFlag) {
            mHandler.removeCallbacks(mShowProgress);
            mHandler.removeCallbacks(mProgressTimeout);
            hideProgress();
        }
    }

    /**
     *
     * @param visible show or hide the default progress bar
     * @param screenLock Whether or not the screen are locked
     */
    protected void setProgressBarVisibility(boolean visible, boolean screenLock) {
        // screenLock takes precedence and goes through blockUI with its timeout; otherwise only
        // the spinner's visibility changes, and the overlay and timeout stay as they were.
        if (screenLock)
            blockUI();
        else if (visible)
            mProgressBar.setVisibility(View.VISIBLE);
        else
            mProgressBar.setVisibility(View.GONE);
    }
}
