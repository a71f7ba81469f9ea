/*
 * Controls one network camera for the app's device layer. It opens a player connection, turns
 * string-keyed property writes and reads into player commands or cloud IoT calls, and reports each
 * outcome later through onWrite or onRead with a numeric result code. connectInternal must run
 * first because it creates mCurPlayer, and most write and read branches return with no reply while
 * that player is null. checkIotHub runs from the constructor and from setDevice and sets
 * mUseIotHub, which picks IoT calls or direct player commands for settings. readInternal caches
 * the settings it receives in fields that failed writes later send back, and static helpers cover
 * the sleep-mode table, remote wake-up and the firmware check and upgrade chain.
 */
package com.melmelio.core.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.fenrofen.common.FwUpgdListener;
import com.melmelio.core.fenrofen.common.RequestListener;
import com.melmelio.core.fenrofen.utils.CommonUtils;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.devices.FenrofenDescriptor;
import com.melmelio.core.util.Hour;
import com.melmelio.core.util.NetUtil;
import com.melmelio.core.util.Triplet;
import com.melmelio.smart.control.common.Log;
import com.fenrofen.sdk.FenrofenSmartSdk;
import com.fenrofen.sdk.FenrofenUser;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.CameraSdCardInfo;
import com.fenrofen.sdk.bean.DeviceAlarmMessage;
import com.fenrofen.sdk.bean.DeviceUpgradeInfo;
import com.fenrofen.sdk.bean.IotPropertyInfo;
import com.fenrofen.sdk.bean.SleepMethmodInfo;
import com.fenrofen.sdk.bean.SleepTimeInfo;
import com.fenrofen.sdk.callback.ICheckNewFirmwareForDevCallback;
import com.fenrofen.sdk.callback.IGetAlarmMessagesCallback;
import com.fenrofen.sdk.callback.IPropertyCallback;
import com.fenrofen.sdk.callback.IResultCallback;
import com.fenrofen.sdk.callback.IStringResultCallback;
import com.fenrofen.sdk.json.BaseJSONArray;
import com.fenrofen.sdk.json.BaseJSONObject;
import com.fenrofen.sdk.utils.JsonUtil;
import com.parse.ParseUser;
import com.ppstrong.listener.StorageStatusListener;
import com.ppstrong.ppsplayer.CameraPlayer;
import com.ppstrong.ppsplayer.CameraPlayerListener;
import com.ppstrong.ppsplayer.CameraPlayerRecordMp4Listener;
import com.ppstrong.ppsplayer.CameraPlayerRecordVolumeListener;
import com.ppstrong.ppsplayer.CameraPlayerVideoSeekListener;
import com.ppstrong.ppsplayer.CameraPlayerVideoStopListener;
import com.ppstrong.ppsplayer.PPSGLSurfaceView;
import com.ppstrong.ppsplayer.UtilRecord;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the base controller's connect, disconnect, write and read hooks. Every request is
 * answered through the base class's onWrite or onRead callbacks, so callers match replies by
 * property string and result code, not by return values.
 */
public class FenrofenController extends DeviceController 
{
    private static final String TAG = "FenrofenController";
    
    /**
     * Result codes sent as the first value after the property in onWrite or onRead. All the
     * MESSAGE_ and PARAMS_ values in this class are distinct, so a listener can tell any two
     * outcomes apart even when one property reports several of them over time.
     */
    public static final int MESSAGE_SLEEP_TYPE_SUCCES                 = 14;
    public static final int MESSAGE_SLEEP_TYPE_FAILED                 = 15;
    public static final int MESSAGE_VOLUME_SET                        = 25;
    public static final int MESSAGE_NO_MIC                            = 26;


    /**
     * Codes reported by startPreview3 for the "fenrofen_camera_start_stop_preview" and
     * "fenrofen_camera_start_stop_preview2" writes. They cover outcomes announced by the player's
     * video-closed callback as well as the direct success and failure handlers.
     */
    public static final int MESSAGE_START_PREVIEW_ALREADY_PLAYING = 2;
    public static final int MESSAGE_START_PREVIEW_SLEEP = 3;
    public static final int MESSAGE_START_PREVIEW_SLEEP_STOP = 4;
    public static final int MESSAGE_START_PREVIEW_PLAY_STOP = 5;

    /**
     * Replies from the stop half of "fenrofen_camera_start_stop_preview", and from stopCamera when
     * it stops a running preview without a caller-supplied listener.
     */
    public static final int MESSAGE_STOP_PREVIEW_SUCCES = 6;
    public static final int MESSAGE_STOP_PREVIEW_FAILED = 7;

    /**
     * Replies for the "fenrofen_camera_mode" write, which switches the quality of a running
     * preview. They mirror the start-preview codes one for one, so a listener can tell a quality
     * change apart from a fresh start.
     */
    public static final int MESSAGE_CHANGE_PREVIEW_PLAY_SUCCESS = 8;
    public static final int MESSAGE_CHANGE_PREVIEW_PLAY_FAILED = 9;
    public static final int MESSAGE_CHANGE_PREVIEW_ALREADY_PLAYING = 10;
    public static final int MESSAGE_CHANGE_PREVIEW_SLEEP = 11;
    public static final int MESSAGE_CHANGE_PREVIEW_SLEEP_STOP = 12;
    public static final int MESSAGE_CHANGE_PREVIEW_PLAY_STOP = 13;

    public static final int MESSAGE_FORCE_UPGRADE = 18;
    public static final int MESSAGE_FOUND_UPGRADE = 19;

    /**
     * Selector passed as args[0] of the "fenrofen_camera_params" write. The same number is sent
     * back as the first value of each reply, so one listener can separate mirror, format, motion,
     * sound, video and chime results.
     */
    public static final int PARAMS_DEVICE_MIRRORS = 20;
    public static final int PARAMS_DEVICE_FORMAT_SD = 21;
    public static final int PARAMS_DEVICE_MOVING_DETECTION = 22;
    public static final int PARAMS_DEVICE_SOUND_DETECTION = 23;
    public static final int PARAMS_DEVICE_VIDEO_SETTINGS = 24;
    public static final int PARAMS_DEVICE_CHIME = 70;

    /**
     * General outcome codes. SUCCESS and FAILED are 0 and 1, the same raw numbers pauseCamera and
     * stopCamera pass to onWrite directly. NO_PERMISSION is only chosen when the player's error
     * text equals "storage permission denied", ignoring case.
     */
    public static final int MESSAGE_ACTION_SEEK_SUCCESS = 27;
    public static final int MESSAGE_ACTION_RESUME_SUCCESS = 28;
    public static final int MESSAGE_ACTION_PARSE_ERROR = 29;
    public static final int MESSAGE_ACTION_SUCCESS = 0;
    public static final int MESSAGE_ACTION_FAILED = 1;
    public static final int MESSAGE_ACTION_NO_PERMISSION = 101;

    /**
     * Sound levels as stored in mSoundDetectAlarm, with a lower number for a higher level. The IoT
     * write maps LOW to 0, MEDIUM to 1 and anything else to 2, and the IoT read maps 0 back to
     * LOW, 1 to MEDIUM and any other value to HIGH. These fields are not final, so changing them
     * at runtime changes both mappings.
     */
    public static int SOUND_DETECTION_LOW_LEVEL = 2;
    public static int SOUND_DETECTION_MEDIUM_LEVEL = 1;
    public static int SOUND_DETECTION_HIGH_LEVEL = 0;
    
    /**
     * Motion levels used as the third value of mMotionDetectAlarm. The IoT write maps 6 to 0, 4 to
     * 1 and any other value to 2, and the IoT read maps 0 to 6, 1 to 4 and anything else to 2, so
     * the pair round-trips for these three values.
     */
    public static int MOVEMENT_DETECTION_HIGH_LEVEL = 2;
    public static int MOVEMENT_DETECTION_MEDIUM_LEVEL = 4;
    public static int MOVEMENT_DETECTION_LOW_LEVEL = 6;
    
    /**
     * Recording durations in seconds. The IoT read builds them as (index + 1) * 60: index 0 gives
     * 60, 1 gives 120 and 2 gives 180. The IoT write turns 60 into 0, 120 into 1 and any other
     * value into 2.
     */
    public static int VIDEO_SETTINGS_LOW_SIZE = 60;
    public static int VIDEO_SETTINGS_MEDIUM_SIZE = 120;
    public static int VIDEO_SETTINGS_HIGH_SIZE = 180;
    
    /**
     * Worked out once, when the class loads. It is the root of every snapshot and recording path
     * built in writeInternal.
     */
    public static final String DOCUMENT_ROOT_PATH                  = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String PICTURE_PREFIX = "";
    
    /**
     * Static, and replaced by every constructor. The static initSleepModeData reads resource
     * strings through it, so it has to be set before that call.
     */
    private static Context          sContext;
    /**
     * Bound to the main looper. disconnectInternal uses it so that onDisconnected runs on the main
     * thread, whatever thread the player's callback uses.
     */
    private final Handler           mHandler                       = new Handler(Looper.getMainLooper());
    /**
     * Set only by a successful start or mode change, or by the "already playing" outcomes. It is
     * cleared when a start begins, fails, or a stop through stopCamera succeeds.
     */
    private boolean                 mStartPreviewDone              = false;
    /**
     * Guards startPreview3 and the "fenrofen_camera_mode" change. While it is true, a second
     * request is dropped without a reply, and every player callback of the pending request clears
     * it.
     */
    private boolean                 mStartPreviewInProgress        = false;
    /**
     * Set just before connectIPC2 and cleared in both of its callbacks, so repeated
     * connectInternal calls never stack a second connection attempt while one is pending.
     */
    private boolean                 mCoonectIPCRequested           = false;
    /**
     * Playback lists keyed by the start and end strings joined together. Pair.first is true while
     * a fetch for that key is still running; Pair.second maps a day key to its PlaybackItem list,
     * built up across paged replies.
     */
    private Map<String, Pair<Boolean, Map<String, List<PlaybackItem>>>> mPlaybacks = new HashMap<>();
    /**
     * Set to 3 on every successful connection and to 0 when disconnect succeeds while the base
     * class is still connecting.
     */
    private int                     mReconectionAtemps             = 3;
    /**
     * Created lazily by connectInternal and kept for the controller's lifetime. Until then most
     * writes and reads return without reporting anything.
     */
    private CameraPlayer            mCurPlayer;
    /**
     * Shared by every controller instance and rebuilt by each constructor. Its order is the
     * numeric sleep-mode order used by the IoT calls.
     */
    private static ArrayList<SleepMethmodInfo> mSleepModes         = new ArrayList<>();
    /**
     * Last known sleep type string ("off", "on", "time" or "geographic"). It is filled by settings
     * reads and by successful sleep-mode writes, and stays null until one of them happens.
     */
    private String mSleepMode;
    /**
     * Camera schedule as vendor objects. It is filled by settings reads and by successful schedule
     * writes, and is null until then; hasNoTimeSet and getRulesFromSleepTimes treat null as an
     * empty schedule.
     */
    private ArrayList<SleepTimeInfo> mTimeInfos;
    /**
     * Day of the last alarm message grouped by the alarm read. It is kept between reads, so the
     * first message of a new read is compared against the day the previous read ended on.
     */
    private Calendar mAlarmLastDate;
    private String mFwVersion;
    /**
     * Cached device settings from the last settings read. Failed mirror, motion and chime writes
     * report these values back, so a listener can restore its UI to the last confirmed state.
     */
    private int        mMirroringStatus;
    private int mChimeStatus;
    private Triplet<Integer, Integer, Integer> mMotionDetectAlarm;
    private Triplet<Integer, Integer, Integer> mSoundDetectAlarm;
    private Triplet<Integer, Integer, Integer> mVideoSettings;
    private Triplet<Integer, String, String> mSDCardStatus;
    /**
     * Created by connectInternal with onRecordListener attached, so its volume and error events
     * are reported under the voice-talk property.
     */
    UtilRecord mRecord;
    boolean mUseIotHub = false;
    int mPtz = 0;

    /**
     * One recorded segment on the camera's storage. It is built only by parsePlaybacks from a
     * "start:duration" string, with day holding the JSON key it was listed under. playbackFlag is
     * never set by the parser and starts false.
     */
    public static class PlaybackItem {
        String startTime;
        String day;
        boolean playbackFlag;
        int duration;
        
        public int getDuration() {
            return duration;
        }
        public String getStartTime() {
            return startTime;
        }
        public String getDay() {
            return day;
        }
        public boolean getPlaybackFlag() {
            return playbackFlag;
        }
        public void setPlaybackFlag(boolean playbackFlag) {
            this.playbackFlag = playbackFlag;
        }
        @Override
        public String toString() {
            return "startTime:" + startTime + "; duration:" + duration;
        }
    }
    
    /**
     * Order matters: sContext must be assigned before initSleepModeData, which reads localized
     * labels through it. checkIotHub reads the new device's CameraInfo to choose the settings
     * path.
     */
    public FenrofenController(Device device) {
        super(device);
        sContext = SingletonApplication.INSTANCE.getApplicationContext();
        checkIotHub();

        initSleepModeData();
    }

    public boolean isStartPreviewDone() {
        return mStartPreviewDone;
    }
    
    /**
     * Builds four entries in a fixed order, so index 0 to 3 always means "off", "on", "time" and
     * "geographic". getSleepIndex turns a type into the number sent to the IoT sleep call by this
     * order, and getIotProperties maps the numbers back to the same strings, so changing the order
     * breaks both directions.
     */
    private static void initSleepModeData() {
        SleepMethmodInfo info;
        mSleepModes.clear();
        for(int i = 0; i < 4; i++) {
            info = new SleepMethmodInfo();
            switch(i) {
            case 0:
                info.setName(sContext.getString(R.string.cam_on_action));
                info.setType("off");
                break;
            case 1:
                info.setName(sContext.getString(R.string.cam_off_action));
                info.setType("on");
                break;
            case 2:
                info.setName(sContext.getString(R.string.cam_schedule_action));
                info.setType("time");
                break;
            case 3:
                info.setName("--");
                info.setType("geographic");
                break;
            }
            mSleepModes.add(info);
        }
    }
    
    /**
     * True for the type "on", whose table entry carries the cam_off_action label. A null type
     * throws NullPointerException, as in the three checks below.
     */
    public static boolean isLensOff(String type) {
        return type.equals("on");
    }
    
    public static boolean isLensOn(String type) {
        return type.equals("off");
    }

    public static boolean isLensScheduled(String type) {
        return type.equals("time");
    }

    public static boolean isLensLocalized(String type) {
        return type.equals("geographic");
    }
    
    /**
     * Looks up the cached mSleepMode. While no mode has been read yet, the lookup compares every
     * entry against null, finds none, and returns null.
     */
    public Triplet<String, String, String> getSleepByMode() {
        return getSleepByMode(mSleepMode);
    }
    
    /**
     * Position of the type in mSleepModes, or -1 when it is unknown. For example "time" gives 2.
     * The sleep-mode write sends this number unchanged, so -1 would reach the IoT call as is.
     */
    public static int getSleepIndex(String mode) {
        for(int i = 0; i < mSleepModes.size(); i++) {
            if (mSleepModes.get(i).getType().equals(mode))
                return i;
        }
        return -1;
    }
    
    /**
     * Returns name, type and description of the first entry whose type matches, or null for an
     * unknown or null mode.
     */
    public static Triplet<String, String, String> getSleepByMode(String mode) {
        for(SleepMethmodInfo info : mSleepModes) {
            if (info.getType().equals(mode))
                return new Triplet<>(info.getName(), info.getType(), info.getDesc());
        }
        return null;
    }
    
    /**
     * Same triple as the type lookup, but by position; indexes outside 0 to size-1 give null
     * instead of throwing.
     */
    public static Triplet<String, String, String> getSleepByMode(int index) {
        if (index < 0 || index >= mSleepModes.size())
            return null;
        return new Triplet<>(mSleepModes.get(index).getName(), mSleepModes.get(index).getType(), 
                mSleepModes.get(index).getDesc());
    }
    
    /**
     * Always returns the entries for "off", "on" and "time" in table order, leaving out
     * "geographic".
     */
    public static ArrayList<Triplet<String, String, String>> getListByMode(String mode) {
        ArrayList<Triplet<String, String, String>> modes = new ArrayList<>();
        for(SleepMethmodInfo info : mSleepModes) {
            if (info.getType().equals("geographic"))
                continue;
            modes.add(new Triplet<>(info.getName(), info.getType(), info.getDesc()));
        }
        return modes;
    }
    
    @Override
    public Device getDevice() {
        return mDevice;
    }

    /**
     * Re-runs checkIotHub because the IoT or player decision depends on the new device's
     * CameraInfo.
     */
    public void setDevice(Device device) {
        this.mDevice = device;
        checkIotHub();
    }
    
    /**
     * Refreshes the cached value from CameraInfo when one is present; otherwise returns the last
     * value seen, which starts at 0.
     */
    public int getPtz() {
        if (mDevice != null) {
            CameraInfo cameraInfo = ((FenrofenDevice)mDevice).getCameraInfo();
            if (cameraInfo != null) {
                mPtz = cameraInfo.getPtz();
            }
        }
        return mPtz;
    }
    
    public boolean isIotHub() {
        return mUseIotHub;
    }
    
    /**
     * Decides whether settings go through the FenrofenUser IoT calls or through direct CameraPlayer
     * commands; every settings branch in writeInternal and readInternal follows this flag. Device
     * type 6 always uses the hub. Below protocol version 4 the hub is never used.
     */
    public void checkIotHub() {
        boolean isPTZ = false;
        CameraInfo cameraInfo;
        // Cleared first, so a missing device or CameraInfo always leaves the player path selected.
        mUseIotHub = false;
        if (mDevice != null) {
            cameraInfo = ((FenrofenDevice)mDevice).getCameraInfo();
            if (cameraInfo != null) {
                int nTypeId = cameraInfo.getDevTypeID();
                // From CameraInfo version 6 on, a positive pwm value marks a PTZ camera; older
                // versions go by device type 3, 4 or 5.
                if (cameraInfo.getVer() >= 6) {
                    isPTZ = cameraInfo.getPwm() > 0;
                } else {
                    isPTZ = nTypeId == 3 || nTypeId == 4 || nTypeId == 5;
                }
                
                if (nTypeId == 6)
                    mUseIotHub = true;
                else if (cameraInfo.getProtocolVersion() >= 4) {
                    // From version 15, the spp field decides: -1 or a set bit of value 2 selects
                    // the hub. For example spp 3 gives 3 & 2 = 2, so the hub is used; spp 4 gives
                    // 0, so it is not.
                    if (cameraInfo.getVer() >= 15) {
                        int spp = cameraInfo.getSpp();
                        mUseIotHub = spp == -1 || 2 == (spp & 2);
                    } else {
                        // Between protocol version 4 and CameraInfo version 15, only non-PTZ
                        // cameras use the hub.
                        mUseIotHub = !isPTZ;
                    }                
                } else
                    mUseIotHub = false;
            }
        }
    }

    /**
     * Needs mCurPlayer, since it is dereferenced without a null check. The player's value is taken
     * as seconds and scaled to milliseconds; zero or negative values are returned as they are.
     */
    public long getPlaybackTime() {
        long current = mCurPlayer.getPlaybackTime() * 1000L;
        if (current > 0) {
            // The instant is written as UTC wall-clock text and parsed back in the default zone.
            // In a zone at UTC+2, an instant at 10:00 UTC becomes the millis for 10:00 local, two
            // hours earlier. If the parse fails, the plain millisecond value is returned.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Calendar gmt2Local = Calendar.getInstance(Locale.getDefault());
                gmt2Local.setTimeInMillis(current);
                sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
                String time = sdf2.format(gmt2Local.getTime());

                sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = sdf2.parse(time);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                current = calendar.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return current;        
    }
    
    /**
     * Without a CameraInfo carrying a host key it only logs, so no connected or disconnected
     * callback follows. The player and recorder are created once and reused by later connection
     * attempts.
     */
    @Override
    public void connectInternal() {
        final CameraInfo cameraInfo = mDevice != null ? ((FenrofenDevice)mDevice).getCameraInfo() : null;

        if (cameraInfo == null || cameraInfo.getHostKey() == null) {
            Log.e(TAG, "connectInternal failed : hostKey is null");
            return;
        }
        if (mCurPlayer == null) {
            mCurPlayer = new CameraPlayer();
            mCurPlayer.setCameraInfo(cameraInfo);
        }
        
        if (mRecord == null) {
            mRecord = new UtilRecord();
            mRecord.setOnRecordListener(onRecordListener);
        }

        if (!mCoonectIPCRequested) {
            mCoonectIPCRequested = true;
            // The player is published through CommonUtils before onConnected runs. The property
            // refresh for the three listed keys is started without waiting, and only its failure
            // is logged.
            mCurPlayer.connectIPC2(CommonUtils.getCameraString(cameraInfo), new CameraPlayerListener() {
                public void PPSuccessHandler(String successMsg) {
                    // connect success.
                    mCoonectIPCRequested = false;
                    CommonUtils.setCameraPlayer(mCurPlayer);
                    String[] propKeys = {"114", "115", "116"};
                    List<String> propList = Arrays.asList(propKeys);
                    FenrofenUser.getInstance().refreshProperty(cameraInfo.getSnNum(), propList, this, 
                            new IStringResultCallback() {

                                @Override
                                public void onSuccess(String var) {
                                }
                                

                                @Override
                                public void onError(int error, String msg) {
                                    Log.e(TAG, "refreshProperty onError code:"+error+"; error:"+msg);
                                }
                        
                    });
                    onConnected();
                }

                // The "code" field of the error JSON, or 0 when it is missing, is passed to
                // onDisconnected. If the message is not JSON, the exception is only printed and
                // onDisconnected is not called, so listeners hear nothing about the failure.
                public void PPFailureError(String errorMsg) {
                    // connect failed reason.
                	mCoonectIPCRequested = false;
                    Log.e(TAG, "connectIPC2 failed : errorMsg:" + errorMsg+";mReconectionAtemps:"+mReconectionAtemps+"; device:"+getDevice());
                    try {
                        BaseJSONObject json = new BaseJSONObject(errorMsg);
                        int aCode = json.optInt("code", 0);
                        isStartPreviewDone();
                        onDisconnected(aCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                  }
            });
        }
    }
    
    /**
     * A successful connection restores the attempt counter to 3.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        mReconectionAtemps = 3;
    }

    @Override
    protected boolean onDisconnected(int error) {
        return super.onDisconnected(error);
    }

    /**
     * Stops whatever playback, preview or talk is active before handing over to the base
     * disconnect. The empty property makes stopCamera answer only through the listener, so no
     * onWrite is sent. With no player, nothing happens and the base disconnect is not called.
     */
    @Override
    public void disconnect() {
        if (mCurPlayer != null) {
            this.stopCamera("", new CameraPlayerListener() {

                public void PPFailureError(String errorMsg) {
                    Log.e(TAG, "stopCamera err:"+errorMsg);
                    FenrofenController.super.disconnect();
                }

                public void PPSuccessHandler(String successMsg) {
                    // mConnecting comes from the base class. Disconnecting while it is set drops
                    // the remaining attempts to 0.
                    if (mConnecting) {
                        mReconectionAtemps = 0;
                    }
                    FenrofenController.super.disconnect();
                }
            });
        }
    }

    /**
     * Needs both a player and a CameraInfo, otherwise it returns silently. Only a successful
     * disconnectIPC leads to onDisconnected(-1), posted to the main thread; a failure is only
     * logged.
     */
    @Override
    public void disconnectInternal() {
        CameraInfo cameraInfo = null;
        if (mCurPlayer != null && mDevice != null)
            cameraInfo = ((FenrofenDevice)mDevice).getCameraInfo();

        if (cameraInfo == null) return;
        
        mCurPlayer.disconnectIPC(new CameraPlayerListener() {

            @Override
            public void PPFailureError(String errorMsg) {
                Log.e(TAG, "disconnectIPC failed, errorMsg:"+errorMsg);
                
            }

            @Override
            public void PPSuccessHandler(String prop) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        onDisconnected(-1);                        
                    }
                    
                });
            }
        });
    }

    /**
     * Converts app rules to the camera's schedule form. daysOfWeek index 0 becomes day 7 and
     * indexes 1 to n-1 keep their numbers, with 7 added last. For example [true, true, false,
     * false, false, false, false] gives repeat [1, 7].
     */
    public ArrayList<SleepTimeInfo> getSleepTimesFromRules(ArrayList<AutoActivationRule> aRules) {
        ArrayList<SleepTimeInfo> sleeps = new ArrayList<>();
        for(int i = 0; i < aRules.size(); i++) {
            ArrayList<Integer> days = new ArrayList<>();
            for(int d = 1; d < aRules.get(i).daysOfWeek.length; d++) {
                if (aRules.get(i).daysOfWeek[d])
                    days.add(d);
            }
            if (aRules.get(i).daysOfWeek[0])
                days.add(7);
            SleepTimeInfo sleep = new SleepTimeInfo();
            sleep.setEnable(aRules.get(i).active);
            sleep.setStartTime(aRules.get(i).showHour(true));
            sleep.setEndTime(aRules.get(i).showHour(false));
            sleep.setRepeat(days);
            sleeps.add(sleep);
        }
        return sleeps;
    }

    /**
     * Inverse of getSleepTimesFromRules: day 7 sets index 0, and days 1 to 6 set the same index. A
     * null mTimeInfos gives an empty list. An empty start or end time becomes a null Hour.
     */
    public ArrayList<AutoActivationRule> getRulesFromSleepTimes() {
        ArrayList<AutoActivationRule> aRules = new ArrayList<>();
        for(int i = 0; i < (mTimeInfos == null ? 0 : mTimeInfos.size()); i++) {
            boolean[] days = { false, false, false, false, false, false, false };

            if (mTimeInfos.get(i).getRepeat().contains(7))
                days[0] = true;
            for(int d = 1; d < 7; d++) {
                if (mTimeInfos.get(i).getRepeat().contains(d))
                    days[d] = true;
            }

            // Times must split on ":" into exactly two parts. "22:30" becomes Hour(22, 30), while
            // "2230" stops the whole conversion and returns only the rules built before it.
            // Non-numeric parts make Integer.valueOf throw NumberFormatException.
            String[] start = null, stop = null;
            String sTime = mTimeInfos.get(i).getStartTime();
            if (!TextUtils.isEmpty(sTime)) {
                start= sTime.split(":");
                if (start.length != 2) {
                    Log.e(TAG, "Camera schedule start time invalid:" + sTime + ", index:" + i);
                    return aRules;
                }
            }
            String sTime2 = mTimeInfos.get(i).getEndTime();
            if (!TextUtils.isEmpty(sTime2)) {
                stop= sTime2.split(":");
                if (stop.length != 2) {
                    Log.e(TAG, "Camera schedule end time invalid:" + sTime2 + ", index:" + i);
                    return aRules;
                }
            }

            AutoActivationRule rule = new AutoActivationRule("Planning", TextUtils.isEmpty(sTime) ? null :
                new Hour(Integer.valueOf(start[0]), Integer.valueOf(start[1])), 
                TextUtils.isEmpty(sTime2) ? null : new Hour(Integer.valueOf(stop[0]), Integer.valueOf(stop[1])), 
                days, mTimeInfos.get(i).isEnable());
            aRules.add(rule);
        }
        return aRules;
    }

    /**
     * JSON form of the schedule for the IoT call, with the same day encoding as
     * getSleepTimesFromRules. Each rule becomes an object with enable, start_time, stop_time and
     * repeat; an empty rule list gives "[]".
     */
    public String getSleepTimesListFromRules(ArrayList<AutoActivationRule> aRules) {
        BaseJSONArray jArray = new BaseJSONArray();
        for(int i = 0; i < aRules.size(); i++) {
            BaseJSONObject jObject = new BaseJSONObject();
            BaseJSONArray jDaysArray = new BaseJSONArray();
            for(int d = 1; d < aRules.get(i).daysOfWeek.length; d++) {
                if(aRules.get(i).daysOfWeek[d])
                    jDaysArray.put(d);
            }
            if (aRules.get(i).daysOfWeek[0])
                jDaysArray.put(7);
            jObject.put("enable", aRules.get(i).active);
            jObject.put("start_time", aRules.get(i).showHour(true));
            jObject.put("stop_time", aRules.get(i).showHour(false));
            jObject.put("repeat", jDaysArray);
            jArray.put(jObject);
        }
        return jArray.length() > 0 ? jArray.toString() : "[]";
    }
    
    /**
     * These four player commands are sent without any reply, and without a player they do nothing.
     */
    public void closeLight() {
        if (mCurPlayer != null)
            mCurPlayer.closeLight();
    }

    public void openLight() {
        if (mCurPlayer != null)
            mCurPlayer.openLight();
    }
    
    public void openLock() {
        if (mCurPlayer != null)
            mCurPlayer.openLock();
    }
    
    public void openGate() {
        if (mCurPlayer != null)
            mCurPlayer.openGate();
    }

    /**
     * Fetches one page of recordings between from and to, and calls itself again for the next page
     * until a short reply arrives. Empty arguments end the chain without any onWrite, so
     * writeInternal must have registered the key in mPlaybacks first. mCurPlayer is used
     * unchecked; writeInternal checks it before the first call.
     */
    private void getPlaybackByTime(final String key, String from, String to, final String property) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(from) || TextUtils.isEmpty(to))
            return;
        
        mCurPlayer.getPlaybackByTime(from, to, new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String successMsg) {
                Pair<Boolean, Map<String, List<PlaybackItem>>> item = mPlaybacks.get(key);

                int i = 0;
                while((i * 1000) < successMsg.length()) {
                    ++i;
                }

                // A null entry means the request was cancelled through
                // "fenrofen_camera_cancel_get_playback_by_time", or the key was never registered. The
                // reply is then dropped without any onWrite.
                if (item != null) {
                    // A reply that is not empty but cannot be parsed ends the fetch: the entry is
                    // marked as not running, the days collected so far are kept, and PARSE_ERROR
                    // is reported with an empty value. An empty reply instead counts as the last
                    // page.
                    Map<String, List<PlaybackItem>> days = parsePlaybacks(successMsg);
                    if (days == null && !TextUtils.isEmpty(successMsg)) {
                        mPlaybacks.put(key, new Pair<Boolean, Map<String, List<PlaybackItem>>>(false, item.second));
                        onWrite(property, MESSAGE_ACTION_PARSE_ERROR, key, "");
                        return;
                    }
                    boolean again = false;
                    // A reply longer than 5000 characters is taken as a full page. The next
                    // request starts one second after the first item of the "last" list, which is
                    // the final entry of the device's array for the day parsed last. For example,
                    // start time 120000 gives a next start of 120001 on the same day, and 235959
                    // rolls over to the next day.
                    if (successMsg.length() > 5000 && days != null && days.size() > 0) {
                        List<PlaybackItem> playbacks = days.get("last");
                        // parse get the last date
                        if (playbacks != null && playbacks.size() > 0) {
                            PlaybackItem playback = playbacks.get(0);
                            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
                            try {
                                // Day and start time are concatenated and parsed as
                                // yyyyMMddHHmmss, so a day is expected as yyyyMMdd and a start
                                // time as HHmmss. If that parse fails, no follow-up page is
                                // requested and the pages gathered so far are reported.
                                Date date = sdf2.parse(playback.getDay() + playback.getStartTime());
                                Calendar c2 = Calendar.getInstance();
                                c2.setTime(date);
                                c2.add(Calendar.SECOND, 1);
                                getPlaybackByTime(key, sdf2.format(c2.getTime()), to, property);
                                again = true;
                            } catch (ParseException e) {
                                Log.e(TAG, "SimpleDateFormat parse :" + playback.getDay() + playback.getStartTime() +"; error:"+e.getMessage());
                                e.printStackTrace();
                            }
                        } else {
                            // Reached when a long reply produced no "last" list. The page is still
                            // merged, and since no follow-up is requested, the gathered days are
                            // reported below.
                            Log.e(TAG, "Programmer error map:" + days.toString());
                        }
                    }
                    // The "last" alias is removed before merging so it is never stored as a day.
                    // It shares its list with the real day entry, which is still merged.
                    if (days != null) {
                        days.remove("last");
                        mergeDays(days, key);
                    }
                    // Only the final page reports. The running flag is cleared while the collected
                    // map is kept, so a later request without force gets this cached result
                    // straight away.
                    if (!again) {
                        mPlaybacks.put(key, new Pair<Boolean, Map<String, List<PlaybackItem>>>(false, mPlaybacks.get(key).second));
                        onWrite(property, MESSAGE_ACTION_SUCCESS, key, mPlaybacks.get(key).second);
                    }
                }
            }
    
            // A failure drops the key completely, so the next request for the same range fetches
            // again rather than returning a partial cache.
            public void PPFailureError(String errorMsg) {
                Log.e(TAG, "getPlaybackByTime errorMsg:" + errorMsg+"; property:"+property+"; key:"+key);
                mPlaybacks.remove(key);
                onWrite(property, MESSAGE_ACTION_FAILED, key, errorMsg);
            }
        });
    }
    
    /**
     * Merges one page into the stored map for key, which must already exist. Items for a day
     * already present are inserted at the front in their own order: old [C, D] and new [A, B] give
     * [A, B, C, D]. A new day's list is stored as it is, not copied. If the device lists segments
     * in ascending time, every day's list therefore ends up newest first.
     */
    private void mergeDays(Map<String, List<PlaybackItem>> days, String key) {
        Pair<Boolean, Map<String, List<PlaybackItem>>> oldItems = mPlaybacks.get(key);
        Iterator<Map.Entry<String, List<PlaybackItem>>> newIter = days.entrySet().iterator();
        while(newIter.hasNext()) {
            Map.Entry<String, List<PlaybackItem>> newEntry = newIter.next();
            if (oldItems.second.containsKey(newEntry.getKey())) {
                List<PlaybackItem> items = oldItems.second.get(newEntry.getKey());
                for(int i = newEntry.getValue().size()-1; i >= 0; i--)
                    items.add(0, newEntry.getValue().get(i));
            } else {
                oldItems.second.put(newEntry.getKey(), newEntry.getValue());
            }
        }
    }

    /**
     * Dispatches on the property string; an unknown property does nothing. args are cast directly
     * to the types each branch expects, so a wrong argument type throws ClassCastException before
     * any player call. cameraInfo can be null here and is checked per branch.
     */
    @Override
    public void writeInternal(final String property, Object... args) {
        final CameraInfo cameraInfo = getDevice() != null ? ((FenrofenDevice)getDevice()).getCameraInfo() : null;
        // Channel 0 is preview audio, 1 is playback audio and 2 is talk audio. The flag is
        // inverted because the player takes a mute flag, not an enable flag. None of these audio
        // writes sends a reply.
        if ("fenrofen_camera_preview_voice".equals(property)) {
            final boolean enable = (boolean) args[0];
            if (mCurPlayer != null) {
                mCurPlayer.enableMute(!enable, 0);
            }
            return;
        }
        
        if ("fenrofen_camera_playback_voice".equals(property)) {
            final boolean enable = (boolean) args[0];
            if (mCurPlayer != null) {
                mCurPlayer.enableMute(!enable, 1);
            }
            return;
        }
        
        if ("fenrofen_camera_talk_voice".equals(property)) {
            final boolean enable = (boolean) args[0];
            if (mCurPlayer != null) {
                mCurPlayer.enableMute(!enable, 2);
            }
            return;
        }

        // Picks the channel from what the player is doing, testing preview first, then playback,
        // then talk. When none is active, nothing changes.
        if ("fenrofen_camera_voice".equals(property)) {
            final boolean enable = (boolean) args[0];
            if (mCurPlayer != null) {
                if (mCurPlayer.IsPreviewing())
                    mCurPlayer.enableMute(!enable, 0);
                else if (mCurPlayer.IsPlaybacking())
                    mCurPlayer.enableMute(!enable, 1);
                else if (mCurPlayer.IsVoicing())
                    mCurPlayer.enableMute(!enable, 2);
            }
            return;
        }
        
        // Only applied during a voice talk; the integer is passed to the player unchanged.
        if ("fenrofen_camera_mute_micro".equals(property)) {
            int mute = (int) args[0];
            if (mCurPlayer != null) {
                if (mCurPlayer.IsVoicing())
                    mCurPlayer.setEnableVQEVoice(mute);
            }
            return;
        }

        // args[2], the HD flag, is only read when starting. Stopping reports STOP_PREVIEW_SUCCES
        // or STOP_PREVIEW_FAILED.
        if ("fenrofen_camera_start_stop_preview".equals(property)) {
            final PPSGLSurfaceView videoView = (PPSGLSurfaceView) args[0];
            boolean start = (boolean) args[1];
            
            if (mCurPlayer != null) {
                if (start) {
                	final boolean hdMode = (boolean) args[2];
                    startPreview3(videoView, property, hdMode);
                } else {
                    mCurPlayer.stopPreview(new CameraPlayerListener() {
                        public void PPFailureError(String errorMsg) {
                            Log.e(TAG, "stopPeview3 failed : errorMsg:" + errorMsg);
                            onWrite(property, MESSAGE_STOP_PREVIEW_FAILED);
                        }

                        public void PPSuccessHandler(String successMsg) {
                            onWrite(property, MESSAGE_STOP_PREVIEW_SUCCES);
                        }
                    });
                }
            }
            return;
        }
        
        // A running playback is stopped first and the preview starts only after that succeeds. If
        // the stop fails, ACTION_FAILED is reported and no preview starts.
        if ("fenrofen_camera_start_stop_preview2".equals(property)) {
            if (mCurPlayer != null) {
                final PPSGLSurfaceView videoView = (PPSGLSurfaceView) args[0];
                final boolean hdMode = (boolean) args[1];
                if (mCurPlayer.IsPlaybacking()) {
                    mCurPlayer.stopPlaybackSd(new CameraPlayerListener() {
                        public void PPFailureError(String errorMsg) {
                            Log.e(TAG, "stopPlaybackSd3 failed : errorMsg:" + errorMsg);
                            onWrite(property, MESSAGE_ACTION_FAILED);
                        }
                
                        public void PPSuccessHandler(String successMsg) {
                            startPreview3(videoView, property, hdMode);
                        }
                    });
                } else
                    startPreview3(videoView, property, hdMode);
			}
            return;
        }
        
        // Passing no listener makes stopCamera report the outcome through onWrite under this
        // property.
        if ("fenrofen_camera_stop".equals(property)) {
            stopCamera(property, null);
            return;
        }

        // Pan and tilt go through the IoT call with the two integer arguments and a fixed 0,
        // whatever mUseIotHub says. The reply is ACTION_SUCCESS or ACTION_FAILED.
        if ("fenrofen_camera_start_move".equals(property)){
            int x = (int) args[0];
            int y = (int) args[1];
            FenrofenUser.getInstance().startPTZ(cameraInfo.getSnNum(), x, y, 0, this, new IStringResultCallback() {
                
                @Override
                public void onSuccess(String var) {
                    onWrite(property, MESSAGE_ACTION_SUCCESS);
                }
                
                @Override
                public void onError(int error, String msg) {
                    onWrite(property, MESSAGE_ACTION_FAILED);
                }
            });
            return;
        }
        
        if ("fenrofen_camera_stop_move".equals(property)) {
            FenrofenUser.getInstance().stopPTZ(cameraInfo.getSnNum(), this, new IStringResultCallback() {
                
                @Override
                public void onSuccess(String msg) {
                    onWrite(property, MESSAGE_ACTION_SUCCESS);
                }
                
                @Override
                public void onError(int error, String msg) {
                    onWrite(property, MESSAGE_ACTION_FAILED);
                }
            });
            return;
        }
        
        // The player returns its result at once, and that integer is sent unchanged as the result
        // code; the zoom branch below works the same way.
        if ("fenrofen_camera_move_scaled".equals(property)) {
            float x = (float) args[0];
            float y = (float) args[1];
            if (mCurPlayer != null) {
                int error = mCurPlayer.move2(x, y, 0);
                onWrite(property, error);                
            }
            return;
        }

        if ("fenrofen_camera_zoom".equals(property)) {
            if (mCurPlayer != null) {
                float rel = (float) args[0];
                int error = mCurPlayer.zoom2(rel, 0);
                onWrite(property, error);        
            }
            return;
        }

        // args[1] true gives mode 1, and mode ^ 1 sends 0, the same value startPreview3 sends for
        // HD. The in-progress flag is shared with startPreview3, so a change requested while a
        // start is pending is dropped with no reply.
        if ("fenrofen_camera_mode".equals(property)) {
            final PPSGLSurfaceView videoView = (PPSGLSurfaceView) args[0];
            int mode = ((Boolean)args[1]) ? 1 : 0;
            if (mCurPlayer != null) {
                if (!mStartPreviewInProgress) {
                    mStartPreviewInProgress = true;
       	            mStartPreviewDone = false;
                    mCurPlayer.changePreview(videoView, mode ^ 1, new CameraPlayerListener() {
                        public void PPFailureError(String errorMsg) {
                            mStartPreviewInProgress = false;
                            mStartPreviewDone = false;
                            onWrite(property, MESSAGE_CHANGE_PREVIEW_PLAY_FAILED);
                  	    }
                
                        public void PPSuccessHandler(String successMsg) {
                            mStartPreviewInProgress = false;
                            mStartPreviewDone = true;
                            onWrite(property, MESSAGE_CHANGE_PREVIEW_PLAY_SUCCESS);
                        }
                    }, new CameraPlayerVideoStopListener(){
                        // Close codes 6, 7 and 8 report SLEEP, 3 reports PLAY_STOP, 9 reports
                        // SLEEP_STOP, and 10 reports ALREADY_PLAYING and marks the preview as
                        // done. Any other code only clears the in-progress flag.
                        public void onCameraPlayerVideoClosed(int errorcode) {
                            mStartPreviewInProgress = false;
                            if (errorcode == 6 || errorcode == 7 || errorcode == 8) {
                                onWrite(property, MESSAGE_CHANGE_PREVIEW_SLEEP);
                            } else if(errorcode == 3) {
                                onWrite(property, MESSAGE_CHANGE_PREVIEW_PLAY_STOP);
                            } else if(errorcode == 9) {
                                onWrite(property, MESSAGE_CHANGE_PREVIEW_SLEEP_STOP);
                            } else if(errorcode == 10) {
                            	mStartPreviewDone = true;
                                onWrite(property, MESSAGE_CHANGE_PREVIEW_ALREADY_PLAYING);
                            }
                        }
                    });
                }

            }
            return;
        }

        // Both properties share one cache keyed by start + end. With no entry, or when forced, a
        // fresh running entry is stored and fetching starts. A finished entry is answered from the
        // cache. A running entry without force gets no immediate reply, since the running fetch
        // reports when it ends.
        if ("fenrofen_camera_get_playback_by_time".equals(property) || "fenrofen_camera_get_playback_by_time_related_alarms".equals(property)) {
        	String start = (String) args[0], end = (String) args[1];
        	boolean forceRequest = (boolean) args[2];
            if (mCurPlayer != null && !TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            	Pair<Boolean, Map<String, List<PlaybackItem>>> item = mPlaybacks.get(start + end);
            	if (item == null || forceRequest) {
            		mPlaybacks.put(start + end, new Pair<Boolean, Map<String, List<PlaybackItem>>>(true, new HashMap<String, List<PlaybackItem>>()));
            		getPlaybackByTime(start + end, start, end, property);
            	} else {
                    if ( !item.first )
                        onWrite(property, MESSAGE_ACTION_SUCCESS, start+end, item.second);
            	}
            }
            return;
        }

        // Only a running fetch is removed. A finished cached list survives cancelling, and a later
        // request without force still gets it.
        if ("fenrofen_camera_cancel_get_playback_by_time".equals(property)) {
            	String start = (String) args[0], end = (String) args[1];
            	Pair<Boolean, Map<String, List<PlaybackItem>>> item = mPlaybacks.get(start + end);
            	if (item != null && item.first) {
            		mPlaybacks.remove(start + end);
            	}
            	return;
        }

        // The deletion runs through the IoT call and both outcomes are ignored, so callers get no
        // onWrite for this property.
        if ("fenrofen_camera_delete_alarms".equals(property)) {
            final List<Long> msgIds = (List<Long>) args[0];
            if (cameraInfo != null) {
                FenrofenUser.getInstance().deleteSystemMessage(msgIds, cameraInfo.getDeviceID(), this, new IResultCallback() {

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int error, String msg) {
                    }
                });
            }
            return;
        }

        // The previous sleep type is read before the call, so a failure reports that old mode and
        // a success reports the new mode's triple with the old type as the last value. mSleepMode
        // is updated only after the success reply. Without a player nothing is sent, even on the
        // IoT path.
        if ("fenrofen_camera_sleep_mode".equals(property)) {
            final String sleep = (String) args[0];
            if (cameraInfo != null) {
                String curSleep = cameraInfo.getSleep();
                if (mCurPlayer != null) {
                    if (mUseIotHub) {
                    	final int nSleep = getSleepIndex(sleep);
                        FenrofenUser.getInstance().setSleepMode(cameraInfo.getSnNum(), nSleep, this, new IStringResultCallback() {
                            @Override
                            public void onSuccess(String var) {
                                onWrite(property, MESSAGE_SLEEP_TYPE_SUCCES, getSleepByMode(sleep), curSleep);
                                mSleepMode = sleep;
                            }
                            
                            @Override
                            public void onError(int error, String msg) {
                                onWrite(property, MESSAGE_SLEEP_TYPE_FAILED, getSleepByMode(curSleep), curSleep);
                            }
                        });
                    } else {
                        mCurPlayer.setCameraSleepType(sleep, new CameraPlayerListener() {
                            public void PPSuccessHandler(String successMsg) {
                                onWrite(property, MESSAGE_SLEEP_TYPE_SUCCES, getSleepByMode(sleep), curSleep);
                                mSleepMode = sleep;
                            }
                            public void PPFailureError(String errorMsg) {
                                onWrite(property, MESSAGE_SLEEP_TYPE_FAILED, getSleepByMode(curSleep), curSleep);
                            }
                        });
                    }
                }
            }
            return;
        }

        // On the IoT path the same JSON string that was sent is parsed into mTimeInfos after
        // success, so the cache matches what the camera accepted. On either path a non-empty
        // schedule switches the CameraInfo sleep type to "time".
        if ("fenrofen_camera_sleep_time".equals(property)) {
            if (mCurPlayer == null) return;
            final ArrayList<AutoActivationRule> aRules = (ArrayList<AutoActivationRule>)args[0];
            if (cameraInfo != null) {
                if (mUseIotHub) {
                    String strRules = getSleepTimesListFromRules(aRules);
                    FenrofenUser.getInstance().setSleepTimeList(cameraInfo.getSnNum(), strRules, this, new IStringResultCallback() {
                        @Override
                        public void onSuccess(String var) {
                            try {
                                BaseJSONArray jArray = new BaseJSONArray(strRules);
                                mTimeInfos = JsonUtil.getSleepTimeInfos(jArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (mTimeInfos.size() > 0)
                                cameraInfo.setSleep("time");
                            onWrite(property, MESSAGE_ACTION_SUCCESS);
                        }

                        @Override
                        public void onError(int error, String msg) {
                            onWrite(property, MESSAGE_ACTION_FAILED);
                        }
                    });
                } else {
                    // For an empty schedule the player gets "time" as its first argument;
                    // otherwise it gets null.
                    final ArrayList<SleepTimeInfo> sleeps = getSleepTimesFromRules(aRules);
                    boolean IsNoTimeset = sleeps != null && sleeps.size() == 0;
                    mCurPlayer.setCameraSleepTime(IsNoTimeset ? "time" : null,
                            sleeps,
                            new CameraPlayerListener() {
                        public void PPSuccessHandler(String successMsg) {
                            mTimeInfos = sleeps;
                            if (mTimeInfos.size() > 0)
                                cameraInfo.setSleep("time");
                            onWrite(property, MESSAGE_ACTION_SUCCESS);
                        }
                        public void PPFailureError(String errorMsg) {
                            onWrite(property, MESSAGE_ACTION_FAILED);
                        }
                    });
                }
            }
            return;
        }

        // Each reply carries the selector, a result code and a value. A failed mirror, motion or
        // chime write sends back the cached value from the last settings read, while a failed
        // sound or video write sends back the requested value. An unknown selector sends no reply.
        if ("fenrofen_camera_params".equals(property)) {
            if (mCurPlayer == null) return;
            int enableParam = (int) args[0];
            switch(enableParam) {
            case PARAMS_DEVICE_MIRRORS:
                // The JSON object is used only on the player path, as device parameter type 0,
                // with "mirror" set to the string "0" or "1".
                final int enableMirrors = ((boolean) args[1]) ? 1 : 0;
                BaseJSONObject param = new BaseJSONObject();
                param.put("mirror", enableMirrors == 0 ? "0" : "1");
                if (cameraInfo != null) {
                    if (mUseIotHub) {
                        FenrofenUser.getInstance().setRotateEnable(cameraInfo.getSnNum(), enableMirrors, this, new IStringResultCallback() {                        
                            @Override
                            public void onSuccess(String var) {
                                onWrite(property, PARAMS_DEVICE_MIRRORS, MESSAGE_ACTION_SUCCESS, enableMirrors != 0);
                            }
                            
                            @Override
                            public void onError(int error, String msg) {
                                onWrite(property, PARAMS_DEVICE_MIRRORS, MESSAGE_ACTION_FAILED, mMirroringStatus != 0);
                            }
                        });
                    } else {
                        mCurPlayer.setdeviceparams(0, param.toString(), new CameraPlayerListener() {
                            public void PPSuccessHandler(String successMsg) {
                                onWrite(property, PARAMS_DEVICE_MIRRORS, MESSAGE_ACTION_SUCCESS, enableMirrors != 0);
                            }
                            public void PPFailureError(String errorMsg) {
                                onWrite(property, PARAMS_DEVICE_MIRRORS, MESSAGE_ACTION_FAILED, mMirroringStatus != 0);
                            }
                        });
                    }
                }
                break;
            // Formatting replies use 0 or 1 directly, followed by the message from the IoT or
            // player callback. The player path uses device parameter type 3 with an empty body.
            case PARAMS_DEVICE_FORMAT_SD:
                if (cameraInfo != null) {
                    if (mUseIotHub) {
                        FenrofenUser.getInstance().formatSdcard(cameraInfo.getSnNum(), this, new IStringResultCallback() {
                            @Override
                            public void onSuccess(String succMsg) {
                                onWrite(property, PARAMS_DEVICE_FORMAT_SD, 0, succMsg);
                            }
                            
                            @Override
                            public void onError(int error, String errorMsg) {
                                onWrite(property, PARAMS_DEVICE_FORMAT_SD, 1, errorMsg);
                            }
                        });
                    } else {
                        mCurPlayer.setdeviceparams(3, "", new CameraPlayerListener() {
                            public void PPSuccessHandler(String successMsg) {
                                onWrite(property, PARAMS_DEVICE_FORMAT_SD, 0, successMsg);
                            }
                            public void PPFailureError(String errorMsg) {
                                onWrite(property, PARAMS_DEVICE_FORMAT_SD, 1, errorMsg);
                            }
                        });
                    }
                }
                break;
            case PARAMS_DEVICE_MOVING_DETECTION:
                // The triplet is enable, alarm type and sensitivity level. On the IoT path,
                // devices that list "fenrofen_camera_pir_level" use the PIR call and the rest use
                // the motion call. Both get the first value as is and the level mapped 6 to 0, 4
                // to 1 and anything else to 2, so (1, 1, 4) sends 1 and 1.
                final Triplet<Integer, Integer, Integer> enableMotionDetect = (Triplet<Integer, Integer, Integer>) args[1];
                if (cameraInfo != null) {
                    if (mUseIotHub) {
                        if (getDevice().getProperties().contains("fenrofen_camera_pir_level")) {
                            int sensitvity = enableMotionDetect.getFirst();
                            int alarm = enableMotionDetect.getThird() == MOVEMENT_DETECTION_LOW_LEVEL ? 0 : 
                                    (enableMotionDetect.getThird() == MOVEMENT_DETECTION_MEDIUM_LEVEL ? 1 : 2);
                            FenrofenUser.getInstance().setPirDetAndSensitivity(cameraInfo.getSnNum(), sensitvity, alarm,
                                    this, new IStringResultCallback() {
                                @Override
                                public void onSuccess(String var) {
                                    onWrite(property, PARAMS_DEVICE_MOVING_DETECTION, MESSAGE_ACTION_SUCCESS, enableMotionDetect);
                                }
                                
                                @Override
                                public void onError(int error, String msg) {
                                    onWrite(property, PARAMS_DEVICE_MOVING_DETECTION, MESSAGE_ACTION_FAILED, mMotionDetectAlarm);
                                }
                            });
                        } else {
                            FenrofenUser.getInstance().setMotionDetAndSensitivity(cameraInfo.getSnNum(), enableMotionDetect.getFirst(), 
                                    enableMotionDetect.getThird() == MOVEMENT_DETECTION_LOW_LEVEL ? 0 : 
                                        (enableMotionDetect.getThird() == MOVEMENT_DETECTION_MEDIUM_LEVEL ? 1 : 2), this, new IStringResultCallback() {
                                @Override
                                public void onSuccess(String var) {
                                    onWrite(property, PARAMS_DEVICE_MOVING_DETECTION, MESSAGE_ACTION_SUCCESS, enableMotionDetect);
                                }
                                
                                @Override
                                public void onError(int error, String msg) {
                                    onWrite(property, PARAMS_DEVICE_MOVING_DETECTION, MESSAGE_ACTION_FAILED, mMotionDetectAlarm);
                                }
                            });
                        }
                    } else {
                        // The player path normalizes enable to 1 or 0 and sends alarm type and
                        // level unchanged as device parameter type 1.
                        BaseJSONObject jMotion = new BaseJSONObject();
                        jMotion.put("enable", enableMotionDetect.getFirst() == 1 ? 1 : 0);
                        jMotion.put("alarmtype", enableMotionDetect.getSecond());
                        jMotion.put("sensitivity", enableMotionDetect.getThird());
                        mCurPlayer.setdeviceparams(1, jMotion.toString(), new CameraPlayerListener() {
                            public void PPSuccessHandler(String successMsg) {
                                onWrite(property, PARAMS_DEVICE_MOVING_DETECTION, MESSAGE_ACTION_SUCCESS, enableMotionDetect);
                            }
                            public void PPFailureError(String errorMsg) {
                                onWrite(property, PARAMS_DEVICE_MOVING_DETECTION, MESSAGE_ACTION_FAILED, mMotionDetectAlarm);
                            }
                        });
                    }
                }
                break;
            case PARAMS_DEVICE_SOUND_DETECTION:
                // The triplet is enable, level and an unused third value. The IoT path maps the
                // level 2 to 0, 1 to 1 and anything else to 2, so HIGH (0) is sent as 2. The
                // player path gets a boolean enable and the raw level.
                final Triplet<Integer, Integer, Integer> enableSoundDetect = (Triplet<Integer, Integer, Integer>) args[1];
                if (cameraInfo != null) {
                    if (mUseIotHub) {
                        FenrofenUser.getInstance().setSoundDetAndSensitivity(cameraInfo.getSnNum(), enableSoundDetect.getFirst(), 
                                enableSoundDetect.getSecond() == SOUND_DETECTION_LOW_LEVEL ? 0 : 
                                    (enableSoundDetect.getSecond() == SOUND_DETECTION_MEDIUM_LEVEL ? 1 : 2),
                                this, new IStringResultCallback() {
                            @Override
                            public void onSuccess(String var) {
                                onWrite(property, PARAMS_DEVICE_SOUND_DETECTION, MESSAGE_ACTION_SUCCESS, enableSoundDetect);
                            }
                            
                            @Override
                            public void onError(int error, String msg) {
                                onWrite(property, PARAMS_DEVICE_SOUND_DETECTION, MESSAGE_ACTION_FAILED, enableSoundDetect);
                            }
                        });
                    } else {
                        mCurPlayer.setDecibelSensitivity(enableSoundDetect.getFirst() == 1, enableSoundDetect.getSecond(), 
                                new CameraPlayerListener() {
                            public void PPSuccessHandler(String successMsg) {
                                onWrite(property, PARAMS_DEVICE_SOUND_DETECTION, MESSAGE_ACTION_SUCCESS, enableSoundDetect);
                            }
                            public void PPFailureError(String errorMsg) {
                                onWrite(property, PARAMS_DEVICE_SOUND_DETECTION, MESSAGE_ACTION_FAILED, enableSoundDetect);
                            }
                        });
                    }
                }
                break;
            case PARAMS_DEVICE_VIDEO_SETTINGS:
                // The triplet is enable, duration in seconds and a fixed third value. The IoT path
                // sends record type 0 when enable is 1 and 1 otherwise, and turns 60, 120 and
                // other durations into 0, 1 and 2, so (1, 120, 1) sends 0 and 1. The player path
                // gets a boolean and the raw seconds.
                final Triplet<Integer, Integer, Integer> enableVideoSettings = (Triplet<Integer, Integer, Integer>) args[1];
                if (cameraInfo != null) {
                    if (mUseIotHub) {
                        FenrofenUser.getInstance().setSdRecordTypeAndDuration(cameraInfo.getSnNum(), enableVideoSettings.getFirst() == 1 ? 0 : 1, 
                                enableVideoSettings.getSecond() == VIDEO_SETTINGS_LOW_SIZE ? 0 : 
                                    (enableVideoSettings.getSecond() == VIDEO_SETTINGS_MEDIUM_SIZE ? 1 : 2), this, new IStringResultCallback() {
                            @Override
                            public void onSuccess(String prop) {
                                onWrite(property, PARAMS_DEVICE_VIDEO_SETTINGS, MESSAGE_ACTION_SUCCESS, enableVideoSettings);
                            }
                            
                            @Override
                            public void onError(int aCode, String aMsg) {
                                onWrite(property, PARAMS_DEVICE_VIDEO_SETTINGS, MESSAGE_ACTION_FAILED, enableVideoSettings);
                            }
                        });
                    } else {
                        mCurPlayer.setVideoRecordData(enableVideoSettings.getFirst() == 1, enableVideoSettings.getSecond(), new CameraPlayerListener() {
                            public void PPSuccessHandler(String successMsg) {
                                onWrite(property, PARAMS_DEVICE_VIDEO_SETTINGS, MESSAGE_ACTION_SUCCESS, enableVideoSettings);
                            }
                            
                            public void PPFailureError(String errorMsg) {
                                onWrite(property, PARAMS_DEVICE_VIDEO_SETTINGS, MESSAGE_ACTION_FAILED, enableVideoSettings);
                          }
                        });
                    }
                }
                break;
            // Chime is only handled on the IoT path; on the player path nothing is sent and no
            // reply follows.
            case PARAMS_DEVICE_CHIME:
                final int nEnableChime = ((Boolean) args[1]) ? 1 : 0;
                BaseJSONObject jChime = new BaseJSONObject();
                jChime.put("chime", nEnableChime == 0 ? "0" : "1");
                if (cameraInfo != null) {
                    if (mUseIotHub) {
                        FenrofenUser.getInstance().setWirelessChimeEnable(cameraInfo.getSnNum(), nEnableChime, this, new IStringResultCallback() {
                            @Override
                            public void onSuccess(String var) {
                                onWrite(property, PARAMS_DEVICE_CHIME, MESSAGE_ACTION_SUCCESS, nEnableChime != 0);
                            }
                            
                            @Override
                            public void onError(int error, String msg) {
                                onWrite(property, PARAMS_DEVICE_CHIME, MESSAGE_ACTION_FAILED, mChimeStatus != 0);
                            }
                        });
                    }
                }
                break;
            }
            return;
        }
        
        if ("fenrofen_camera_start_playback_sd".equals(property)) {
            if (mCurPlayer == null) return;
            startPlaybackSD3((PPSGLSurfaceView) args[0], property, (String) args[1]);
            return;
        }

        // A running preview is stopped first, and playback starts whether or not that stop
        // succeeded. During playback, command 0 seeks to playtime instead: the command's success
        // reports ACTION_SUCCESS, and the seek callback later adds SEEK_SUCCESS.
        if ("fenrofen_camera_start2_playback_sd".equals(property)) {
            if (mCurPlayer == null) return;
            final PPSGLSurfaceView videoView = (PPSGLSurfaceView) args[0];
            final String playtime = (String) args[1];
            if (mCurPlayer.IsPreviewing()) {
                mCurPlayer.stopPreview(new CameraPlayerListener() {
                    public void PPFailureError(String errorMsg) {
                        Log.e(TAG, "stopPeview3 failed : errorMsg:" + errorMsg);
                        startPlaybackSD3(videoView, property, playtime);
                      }

                    public void PPSuccessHandler(String successMsg) {
                        Log.e(TAG, "stopPeview3 success :" + successMsg);
                        startPlaybackSD3(videoView, property, playtime);
                    }
                });
            } else if (mCurPlayer.IsPlaybacking()) {
                Log.e(TAG, "writeInternal try to seek:" + playtime);
                mCurPlayer.sendPlaybackCmd(0, playtime, new CameraPlayerListener() {

                    public void PPFailureError(String errorMsg) {
                        Log.e(TAG, "sendPlaybackCmd SD_PLAYBACK_SEEK error :" + errorMsg);
                        onWrite(property, MESSAGE_ACTION_FAILED);
                    }

                    public void PPSuccessHandler(String successMsg) {
                        Log.e(TAG, "sendPlaybackCmd SD_PLAYBACK_SEEK success :" + successMsg);
                        onWrite(property, MESSAGE_ACTION_SUCCESS);
                    }
                }, new CameraPlayerVideoSeekListener() {

                    @Override
                    public void onCameraPlayerVideoSeek() {
                        Log.e(TAG, "sendPlaybackCmd SD_PLAYBACK_SEEK onCameraPlayerVideoSeek callback");
                        onWrite(property, MESSAGE_ACTION_SEEK_SUCCESS);
                    }
                }, true);
            } else
                startPlaybackSD3(videoView, property, playtime);
            return;
        }
        
        // With no playback running this counts as done and reports success at once.
        if ("fenrofen_camera_pause_playback_sd".equals(property)) {
            if (mCurPlayer == null) return;
            Log.e(TAG, "writeInternal PROPERTY_CAMERA_PAUSE_PLAYBACK_SD is Playbacking:" + mCurPlayer.IsPlaybacking());
            if (mCurPlayer.IsPlaybacking()) {
               pauseCamera(property);
            } else {
                Log.e(TAG, "nothing to do");
                onWrite(property, MESSAGE_ACTION_SUCCESS);
            }
            return;
        }
        
        // Command 2 resumes playback. The acknowledgement reports ACTION_SUCCESS and the seek
        // callback reports RESUME_SUCCESS; without playback it reports success at once.
        if ("fenrofen_camera_resume_playback_sd".equals(property)) {
            if (mCurPlayer == null) return;
            Log.e(TAG, "writeInternal PROPERTY_CAMERA_RESUME_PLAYBACK_SD is Playbacking:" + mCurPlayer.IsPlaybacking());
            if (mCurPlayer.IsPlaybacking()) {
                Log.e(TAG, "writeInternal try to resume it");
                mCurPlayer.sendPlaybackCmd(2, null, new CameraPlayerListener() {
                    public void PPFailureError(String errorMsg) {
                        Log.e(TAG, "sendPlaybackCmd PROPERTY_CAMERA_RESUME_PLAYBACK_SD error :" + errorMsg);
                        onWrite(property, MESSAGE_ACTION_FAILED);
                    }

                    public void PPSuccessHandler(String successMsg) {
                        Log.e(TAG, "sendPlaybackCmd PROPERTY_CAMERA_RESUME_PLAYBACK_SD success :" + successMsg);
                        onWrite(property, MESSAGE_ACTION_SUCCESS);
                    }
                }, new CameraPlayerVideoSeekListener() {
                     @Override
                    public void onCameraPlayerVideoSeek() {
                        Log.e(TAG, "sendPlaybackCmd PROPERTY_CAMERA_RESUME_PLAYBACK_SD onCameraPlayerVideoSeek callback");
                        onWrite(property, MESSAGE_ACTION_RESUME_SUCCESS);
                    }
                }, true);
            } else {
                Log.e(TAG, "nothing to do");
                onWrite(property, MESSAGE_ACTION_SUCCESS);
            }

            return;
        }

        if ("fenrofen_camera_stop_playback_sd".equals(property)) {
            if (mCurPlayer == null) return;
            Log.e(TAG, "writeInternal PROPERTY_CAMERA_STOP_PLAYBACK_SD");
            mCurPlayer.stopPlaybackSd(new CameraPlayerListener() {
                public void PPFailureError(String errorMsg) {
                    Log.e(TAG, "stopPlaybackSd3 failed : errorMsg:" + errorMsg);
                    onWrite(property, MESSAGE_ACTION_FAILED);
                }
        
                public void PPSuccessHandler(String successMsg) {
                    Log.e(TAG, "stopPlaybackSd3 success : successMsg:" + successMsg);
                    onWrite(property, MESSAGE_ACTION_SUCCESS);
                }
            });

            return;
        }
        
        // The volume listener can fire many times during a talk, and each level is sent as
        // VOLUME_SET with the level value. A microphone error is reported as NO_MIC without
        // further detail.
        if ("fenrofen_camera_start_voice_talk".equals(property)) {
            if (mCurPlayer == null) return;            
            mCurPlayer.startvoicetalk(new CameraPlayerListener() {

                @Override
                public void PPFailureError(String errorMsg) {
                    onWrite(property, MESSAGE_ACTION_FAILED, errorMsg);
                }

                @Override
                public void PPSuccessHandler(String successMsg) {
                    onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg);
                }
            }, new CameraPlayerRecordVolumeListener() {
                
                @Override
                public void onCameraPlayerRecordvolume(int volume) {
                    onWrite(property, MESSAGE_VOLUME_SET, volume);
                }
                
                @Override
                public void error(String errorMsg) {
                    onWrite(property, MESSAGE_NO_MIC);
                }
            });
            return;
        }

        if ("fenrofen_camera_stop_sending_voice".equals(property)) {
            if (mCurPlayer == null) return;
            mCurPlayer.stopvoicetalk(new CameraPlayerListener() {

                @Override
                public void PPFailureError(String errorMsg) {
                    onWrite(property, MESSAGE_ACTION_FAILED, errorMsg);
                }

                @Override
                public void PPSuccessHandler(String successMsg) {
                    onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg);
                }
            });
            return;
        }
        
        // Device type 6 uses the player's bell talk call and type 4 the VQE talk call. Any other
        // type, or a missing player or CameraInfo, sends nothing and gets no reply.
        if ("fenrofen_camera_start_voice_talk_for_bell".equals(property)) {
            if (mCurPlayer == null || cameraInfo == null) return;
            if (cameraInfo.getDevTypeID() == 6) {
                mCurPlayer.startVoiceTalkForVoiceBell(new CameraPlayerListener() {

                    @Override
                    public void PPFailureError(String errorMsg) {
                        onWrite(property, MESSAGE_ACTION_FAILED, errorMsg);
                    }

                    @Override
                    public void PPSuccessHandler(String successMsg) {
                        onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg);
                    }
                }, new CameraPlayerRecordVolumeListener() {
                    
                    @Override
                    public void onCameraPlayerRecordvolume(int volume) {
                        onWrite(property, MESSAGE_VOLUME_SET, volume);
                    }
                    
                    @Override
                    public void error(String errorMsg) {
                        onWrite(property, MESSAGE_NO_MIC);
                    }
                });
            }
            else if (cameraInfo.getDevTypeID() == 4) {
                mCurPlayer.startVoiceTalkForVQE(new CameraPlayerListener() {

                    @Override
                    public void PPFailureError(String errorMsg) {
                        Log.e(TAG, "startVoiceTalkForVQE errorMsg:"+errorMsg);
                        onWrite(property, MESSAGE_ACTION_FAILED, errorMsg);
                    }

                    @Override
                    public void PPSuccessHandler(String successMsg) {
                        onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg);
                    }
                }, new CameraPlayerRecordVolumeListener() {
                    
                    @Override
                    public void onCameraPlayerRecordvolume(int volume) {
                        onWrite(property, MESSAGE_VOLUME_SET, volume);
                    }
                    
                    @Override
                    public void error(String errorMsg) {
                        Log.e(TAG, "startVoiceTalkForVQE error:"+errorMsg);
                        onWrite(property, MESSAGE_NO_MIC);
                    }
                });
            }
            return;
        }

        if ("fenrofen_camera_preview_snapshoot".equals(property)) {
            if (mCurPlayer == null) return;
            
            // Files go under root, app name, user name and "camera", named by
            // CommonUtils.getDateTime(-1). Without a signed-in user, the folder name is the
            // literal "null". If the folders cannot be created, no snapshot is taken and no reply
            // is sent.
            ParseUser currentUser = ParseUser.getCurrentUser();
            String picDir = "null";
            if (currentUser != null)
                picDir = currentUser.getUsername();
            final String picturePath = DOCUMENT_ROOT_PATH + "/" + sContext.getString(R.string.app_name) + "/"
                    + picDir + "/camera/" + CommonUtils.getDateTime(-1) + ".jpg";
            if (CommonUtils.createFolders(DOCUMENT_ROOT_PATH + "/" + sContext.getString(R.string.app_name) + "/"
                    + picDir + "/camera/")) {
                mCurPlayer.Playsnapshot(picturePath, new CameraPlayerListener() {
                	public void PPFailureError(String errorMsg) {
                        // Replies are code, player message and picture path, with the permission
                        // text turned into NO_PERMISSION.
                        onWrite(property, errorMsg.equalsIgnoreCase("storage permission denied") ? 
                        		MESSAGE_ACTION_NO_PERMISSION : MESSAGE_ACTION_FAILED, errorMsg, picturePath);                        
                	}
            	
                	public void PPSuccessHandler(String successMsg) {
                        onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg, picturePath);
                	}
                });
            }
            return;
        }

        if ("fenrofen_camera_start_preview_rec".equals(property)) {
            if (mCurPlayer == null) return;
            
            ParseUser currentUser = ParseUser.getCurrentUser();
            String picDir = "null";
            if (currentUser != null)
                picDir = currentUser.getUsername();
            final String recPath = DOCUMENT_ROOT_PATH + "/" + sContext.getString(R.string.app_name) + "/"
                    + picDir + "/camera/" + CommonUtils.getDateTime(-1) + ".mp4";
            if (CommonUtils.createFolders(DOCUMENT_ROOT_PATH + "/" + sContext.getString(R.string.app_name) + "/"
                    + picDir + "/camera/")) {
                // Replies carry the same values as the preview snapshot, with the .mp4 path. An
                // interrupted recording is only logged and never reported to listeners.
                mCurPlayer.startPlayRecordMp4(recPath, new CameraPlayerListener() {
                	public void PPFailureError(String errorMsg) {
                        onWrite(property, errorMsg.equalsIgnoreCase("storage permission denied") ? MESSAGE_ACTION_NO_PERMISSION : MESSAGE_ACTION_FAILED, errorMsg, recPath);
                	}
            	
                	public void PPSuccessHandler(String successMsg) {
                        onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg, recPath);
                	}
                }, new CameraPlayerRecordMp4Listener() {
                    public void RecordMp4Interrupt(int saveSuccess) {
                        Log.e(TAG, "startPlayRecordMp4 RecordMp4Interrupt saveSuccess:" + saveSuccess);
                    }
                });
            }
            return;
        }

        if ("fenrofen_camera_stop_preview_rec".equals(property)) {
            if (mCurPlayer == null) return;
            mCurPlayer.stopPlayRecordMp4(new CameraPlayerListener() {
            	public void PPFailureError(String errorMsg) {
                    onWrite(property, MESSAGE_ACTION_FAILED, errorMsg);
            	}
        	
            	public void PPSuccessHandler(String successMsg) {
                    onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg);
            	}
            });
            return;
        }

        // Unlike the preview snapshot, any failure here is reported as ACTION_FAILED, even a
        // storage permission error.
        if ("fenrofen_camera_playback_snapshoot".equals(property)) {
            if (mCurPlayer == null) return;
            
            ParseUser currentUser = ParseUser.getCurrentUser();
            String picUser = "null";
            if (currentUser != null)
                picUser = currentUser.getUsername();

            if (CommonUtils.createFolders(DOCUMENT_ROOT_PATH + "/" + sContext.getString(R.string.app_name) + "/"
                    + picUser + "/camera/")) {
                final String picturePath = DOCUMENT_ROOT_PATH + "/" + sContext.getString(R.string.app_name) + "/"
                        + picUser + "/camera/" + CommonUtils.getDateTime(-1) + ".jpg";
                mCurPlayer.Playbacksnapshot(picturePath, new CameraPlayerListener() {
                	
                	public void PPFailureError(String errorMsg) {
                        onWrite(property, MESSAGE_ACTION_FAILED, errorMsg, picturePath);                        
                  	}
                  
                	public void PPSuccessHandler(String successMsg) {
                        onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg, picturePath);
                	}
                });
            }
            return;
        }
        
        if ("fenrofen_camera_start_playback_rec".equals(property)) {
            if (mCurPlayer == null) return;
            
            ParseUser currentUser = ParseUser.getCurrentUser();
            String picDir = "null";
            if (currentUser != null)
                picDir = currentUser.getUsername();
            if (CommonUtils.createFolders(DOCUMENT_ROOT_PATH + "/" + sContext.getString(R.string.app_name) + "/"
                    + picDir + "/camera/")) {
                final String recPath = DOCUMENT_ROOT_PATH + "/" + sContext.getString(R.string.app_name) + "/"
                        + picDir + "/camera/" + CommonUtils.getDateTime(-1) + ".mp4";
                
                // The failure reply has four values, code, path, message and path again, while the
                // success reply has code, message and path. A listener reading by position must
                // handle both layouts.
                mCurPlayer.startPlaybackRecordMp4(recPath, new CameraPlayerListener() {
                	public void PPFailureError(String errorMsg) {
                        onWrite(property, MESSAGE_ACTION_FAILED, recPath, errorMsg, recPath);
                	}
            	
                	public void PPSuccessHandler(String successMsg) {
                        onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg, recPath);
                	}
                }, new CameraPlayerRecordMp4Listener() {
                    public void RecordMp4Interrupt(int saveSuccess) {
                        Log.e(TAG, "startPlaybackRecordMp4 RecordMp4Interrupt saveSuccess:" + saveSuccess);
                    }
                });
            }
            return;
        }

        if ("fenrofen_camera_stop_playback_rec".equals(property)) {
            if (mCurPlayer == null) return;
            mCurPlayer.stopPlaybackRecordMp4(new CameraPlayerListener() {
            	public void PPFailureError(String errorMsg) {
            		onWrite(property, MESSAGE_ACTION_FAILED, errorMsg);
            	}
        	
            	public void PPSuccessHandler(String successMsg) {
            		onWrite(property, MESSAGE_ACTION_SUCCESS, successMsg);
            	}
            });
            return;
        }
    }
    
    /**
     * Asks the cloud by device ID to wake the camera. The result is only logged on error, and
     * nothing happens without a CameraInfo.
     */
    public static void remoteWakeup(FenrofenDevice aDevice) {
        CameraInfo cameraInfo = null;
        if (aDevice != null)
            cameraInfo = aDevice.getCameraInfo();
        
        if (cameraInfo != null) {
            FenrofenUser.getInstance().remoteWakeUp(cameraInfo.getDeviceID(), TAG, new IResultCallback() {

                @Override
                public void onSuccess() {
                    
                }

                @Override
                public void onError(int error, String errorStr) {
                    Log.e(TAG, "remoteWakeUp ERR code:"+error+"; msg:"+errorStr);
                }
            });
        }        
    }

    /**
     * Returns without calling the listener when the network or SDK context is missing, when no
     * user is logged in, or when the device is null. On success, the reply is stored on the
     * instance registered in DeviceManager, or on the given device when none is registered, before
     * the listener hears of it.
     */
    public static void getIotPropertiesFromDevice(FenrofenDevice aDevice, final RequestListener listener) {
        if (!NetUtil.checkNet(SingletonApplication.INSTANCE.getApplicationContext())
                || FenrofenSmartSdk.getContext() == null) {
            Log.e(TAG, "getIotProperty no internet connection");
            return;
        }

        if (FenrofenUser.getInstance().getUserInfo() == null || aDevice == null)
            return;

        IPropertyCallback propertyCallback = new IPropertyCallback() {

            @Override
            public void onSuccess(IotPropertyInfo aIotPropertyInfo, String prop) {
                Device item = DeviceManager.getInstance().getDeviceByUUID(aDevice.uuid);
                if (item == null)
                   item = aDevice;
                if (item != null) {
                    ((FenrofenDevice)item).setIot(aIotPropertyInfo);
                    DeviceController mcontroller = item.getController();
                    if (mcontroller != null)
                        mcontroller.updateDevice(item);
                    item.notifyChange(item);
                }
                if (listener != null)
                    listener.onSuccess(prop);
            }
            
            @Override
            public void onError(int aCode, String errStr) {
                if (listener != null)
                    listener.onError(aCode, errStr);
            }
        };
        // Devices with a CameraInfo are looked up by serial number, the rest by UUID.
        FenrofenUser.getInstance().getIotProperty(aDevice.getCameraInfo() != null ? aDevice.getSnNum() : aDevice.getUUID(), TAG, propertyCallback);
    }

    /**
     * Fetches the IoT properties for this controller's device. When offline it returns without
     * calling the callback, so a settings read then never gets an onRead.
     */
    private void getIotProperties(final IPropertyCallback callback) {
        if (!NetUtil.checkNet(SingletonApplication.INSTANCE.getApplicationContext())) {
            Log.e(TAG, "getIotProperty no internet connection");
            return;
        }
        
        IPropertyCallback propertyCallback = new IPropertyCallback() {

            @Override
            public void onSuccess(IotPropertyInfo aIotPropertyInfo, String prop) {
                Log.e(TAG, "getIotProperty SUCCES iotPropertyInfo:"+aIotPropertyInfo);
                // The registered device instance gets the new data and is updated through this
                // controller; this controller's own device is notified in either case.
                Device item = DeviceManager.getInstance().getDeviceByUUID(getDevice().uuid);
                if (item != null) {
                    ((FenrofenDevice)item).setIot(aIotPropertyInfo);
                    updateDevice(item);
                    item.notifyChange(item);
                }
                getDevice().notifyChange(getDevice());
                // Number to type: 0 "off", 1 "on", 2 "time", 3 "geographic", and any other value
                // falls back to "off". This is the table order from initSleepModeData. The type is
                // also written into CameraInfo.
                mSleepMode = aIotPropertyInfo.getSleepMode() == 0 ? "off" : 
                    (aIotPropertyInfo.getSleepMode() == 1 ? "on" : 
                        (aIotPropertyInfo.getSleepMode() == 2 ? "time" : 
                            (aIotPropertyInfo.getSleepMode() == 3 ? "geographic" : "off")));
                setSleepTypeInCameraInfo(mSleepMode);
                ArrayList<String> props = getDevice().getProperties();
                // Devices that list "fenrofen_camera_pir_level" report detection through the PIR
                // fields; the others use the motion fields. The write path makes the same choice
                // in the PARAMS_DEVICE_MOVING_DETECTION branch. Alarm type is always reported as 1
                // here.
                if (props != null && props.contains("fenrofen_camera_pir_level"))
                    mMotionDetectAlarm = new Triplet<>(
                            aIotPropertyInfo.getPirDetEnable(),
                            1, 
                            aIotPropertyInfo.getPirDetSensitivity() == 0 ? MOVEMENT_DETECTION_LOW_LEVEL : 
                            (aIotPropertyInfo.getPirDetSensitivity() == 1 ? MOVEMENT_DETECTION_MEDIUM_LEVEL : MOVEMENT_DETECTION_HIGH_LEVEL)
                            );
                else
                    mMotionDetectAlarm = new Triplet<>(
                            aIotPropertyInfo.getMotionDetEnable(),
                            1, 
                            aIotPropertyInfo.getMotionDetSensitivity() == 0 ? MOVEMENT_DETECTION_LOW_LEVEL : 
                            (aIotPropertyInfo.getMotionDetSensitivity() == 1 ? MOVEMENT_DETECTION_MEDIUM_LEVEL : MOVEMENT_DETECTION_HIGH_LEVEL)
                            );
                // Stored as enable, level and 0: sensitivity 0 becomes LOW (2), 1 becomes MEDIUM
                // (1), and anything else becomes HIGH (0).
                mSoundDetectAlarm = new Triplet<>(
                        aIotPropertyInfo.getSoundDetEnable(),
                        aIotPropertyInfo.getSoundDetSensitivity() == 0 ? SOUND_DETECTION_LOW_LEVEL : 
                        (aIotPropertyInfo.getSoundDetSensitivity() == 1 ? SOUND_DETECTION_MEDIUM_LEVEL : SOUND_DETECTION_HIGH_LEVEL),
                        0
                        );
                // Kept as raw integers; the replies turn them into booleans with != 0.
                mMirroringStatus = aIotPropertyInfo.getRotateEnable();
                mChimeStatus = aIotPropertyInfo.getWirelessChimeEnable();
                // SD status, total capacity and remaining capacity, passed on in the form the IoT
                // reply gives them.
                mSDCardStatus = new Triplet<>(
                        aIotPropertyInfo.getSdStatus(),
                        aIotPropertyInfo.getSdCapacity(),
                        aIotPropertyInfo.getSdRemainingCapacity()
                        );
                // Any record type other than 1 counts as enabled. Duration index 2, for example,
                // gives (2 + 1) * 60 = 180, which is VIDEO_SETTINGS_HIGH_SIZE.
                mVideoSettings = new Triplet<>(
                        aIotPropertyInfo.getSdRecordType() != 1 ? 1 : 0,
                                (aIotPropertyInfo.getSdRecordDuration() + 1) * 60,
                        1
                        );
                // The callback runs before mTimeInfos and mFwVersion are refreshed, so code inside
                // it still sees the schedule and firmware version from the previous read.
                callback.onSuccess(aIotPropertyInfo, prop);
                try {
                    BaseJSONArray jArray = new BaseJSONArray(aIotPropertyInfo.getSleepTimeList());
                    mTimeInfos = JsonUtil.getSleepTimeInfos(jArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mFwVersion = aIotPropertyInfo.getFirmwareVersion();
            }
            
            @Override
            public void onError(int error, String errorStr) {
                Log.e(TAG, "getIotProperty ERROR errorMsg:"+errorStr);
                callback.onError(error, errorStr);
            }
        };
        FenrofenUser.getInstance().getIotProperty(((FenrofenDevice)getDevice()).getSnNum(), this, propertyCallback);
    }

    /**
     * Dispatches on the property string; an unknown property sends no reply. cameraInfo stays null
     * when there is no device, and each branch checks it as it needs.
     */
    @Override
    public void readInternal(final String property, Object... args) {
        CameraInfo cameraInfo = null;
        if( getDevice() != null )
            cameraInfo = ((FenrofenDevice)getDevice()).getCameraInfo();
        Log.e(TAG, "readInternal mCurPlayer:"+mCurPlayer+"; cameraInfo:"+cameraInfo);
        // Success replies always carry seven values: motion, sound, SD card, video, mirror flag,
        // sleep type and chime flag. A failure sends a single null value.
        if ("fenrofen_camera_params".equals(property)) {
            Log.e(TAG, "readInternal PROPERTY_CAMERA_PARAMS cameraInfo:"+cameraInfo);
            if(cameraInfo != null) {
                if (mUseIotHub) {
                    getIotProperties(new IPropertyCallback() {

                        @Override
                        public void onSuccess(IotPropertyInfo aIotPropertyInfo, String prop) {
                            onRead(property, mMotionDetectAlarm, mSoundDetectAlarm, 
                                    mSDCardStatus, mVideoSettings, mMirroringStatus != 0, mSleepMode, mChimeStatus != 0);
                        }

                        @Override
                        public void onError(int error, String errorStr) {
                            onRead(property, new Object[]{null});
                        }
                    });
                } else {
                    if (mCurPlayer != null) {
                        mCurPlayer.getDeviceSettingParams(new CameraPlayerListener() {

                            @Override
                            public void PPFailureError(String errorMsg) {
                                Log.e(TAG, "getDeviceSettingParams ERROR errorMsg:"+errorMsg);
                                onRead(property, new Object[]{null});
                            }

                            @Override
                            public void PPSuccessHandler(String successMsg) {
                                Log.e(TAG, "getDeviceSettingParams SUCCES successMsg:"+successMsg);
                                try {
                                    BaseJSONObject jRoot = new BaseJSONObject(successMsg);
                                    // Only a reply containing "motion_detect" produces an onRead;
                                    // any other reply gives no reply at all. A missing nested
                                    // object throws inside the try, and the exception is only
                                    // printed, so again nothing is sent. Missing numbers default
                                    // to -1, sleep defaults to "off", and chime is always reported
                                    // as on.
                                    if (jRoot.has("motion_detect")) {
                                        BaseJSONObject jMotionDetect = jRoot.optBaseJSONObject("motion_detect");
                                        BaseJSONObject jSoundDetect = jRoot.optBaseJSONObject("decibel_alarm");
                                        BaseJSONObject jSdCard = jRoot.optBaseJSONObject("sdcard"); 
                                        BaseJSONObject jVideo = jRoot.optBaseJSONObject("sd_event_store");
                                        mSleepMode = jRoot.optString("sleep", "off");
                                        mMotionDetectAlarm = new Triplet<Integer, Integer, Integer>(
                                                jMotionDetect.optInt("enable", -1), jMotionDetect.optInt("alarmtype", -1),
                                                jMotionDetect.optInt("sensitivity", -1));
                                        mSoundDetectAlarm = new Triplet<>(
                                                jSoundDetect.optInt("enable", -1), jSoundDetect.optInt("threshold", -1), 0);
                                        mMirroringStatus = jRoot.optInt("video_mirror", -1);
                                        mChimeStatus = 1;
                                        mSDCardStatus = new Triplet<>(
                                                jSdCard.optInt("status", 1), jSdCard.optString("total_space", ""),
                                                jSdCard.optString("free_space", ""));
                                        mVideoSettings = new Triplet<>(
                                                jVideo.optInt("enable", -1), jVideo.optInt("duration", -1), 1);
                                        onRead(property, mMotionDetectAlarm, mSoundDetectAlarm, 
                                                mSDCardStatus, mVideoSettings, mMirroringStatus != 0, mSleepMode, mChimeStatus != 0);
                                        // The schedule is parsed after onRead has fired, so
                                        // listeners get the reply before mTimeInfos changes.
                                        BaseJSONArray jArray = jRoot.optBaseJSONArray("sleep_time");
                                        mTimeInfos = JsonUtil.getSleepTimeInfos(jArray);
                                    }
                                    if (jRoot.has("device")) {
                                        BaseJSONObject jObject = jRoot.optBaseJSONObject("device");
                                        mFwVersion = jObject.optString("firmware_version");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                // Cameras below protocol version 2 also get a motion-only query as device
                // parameter type 2. It runs besides the request above and can send a second onRead
                // with the motion triplet and null.
                if(cameraInfo.getProtocolVersion() < 2) {
                    if (mCurPlayer != null) {
                        mCurPlayer.getdeviceparams(2, new CameraPlayerListener() {
                            public void PPSuccessHandler(String successMsg) {
                                try {
                                    BaseJSONObject jMotionDetect = new BaseJSONObject(successMsg);
                                    mMotionDetectAlarm = new Triplet<Integer, Integer, Integer>(
                                            jMotionDetect.optInt("enable", -1), jMotionDetect.optInt("alarmtype", -1),
                                            jMotionDetect.optInt("sensitivity", -1));
                                    onRead(property, mMotionDetectAlarm, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            public void PPFailureError(String errmsg) {
                                onRead(property, new Object[]{null});
                            }
                        });
                    }
                }
            }
            return;
        }

        // Answered at once with a new GL view of the given size that keeps the screen on. It needs
        // no player or connection.
        if ("fenrofen_get_video_surface_view".equals(property)) {
            int screenWidth = (int) args[0];
            int screenHeight = (int) args[1];
            PPSGLSurfaceView surfaceView = new PPSGLSurfaceView(sContext, screenWidth, screenHeight);
            surfaceView.setKeepScreenOn(true);
            onRead(property, surfaceView);
            return;
        }

        // The IoT path reads the values back from the IotPropertyInfo stored on this controller's
        // device rather than from the callback argument. The player path formats its sizes with
        // formatSdInfo, while IoT values go out as they arrive.
        if ("fenrofen_camera_get_sd_card_info".equals(property)) {
            if (mCurPlayer == null) return;
            if (mUseIotHub) {
                getIotProperties(new IPropertyCallback() {

                    @Override
                    public void onSuccess(IotPropertyInfo aIotPropertyInfo, String prop) {
                        IotPropertyInfo iot = ((FenrofenDevice)getDevice()).getIot();
                        onRead(property, MESSAGE_ACTION_SUCCESS, "", 
                                iot.getSdStatus(), iot.getSdCapacity(), 
                                iot.getSdRemainingCapacity());
                    }

                    @Override
                    public void onError(int error, String errorStr) {
                        onRead(property, MESSAGE_ACTION_FAILED, errorStr);
                    }
                });
            } else {
                mCurPlayer.queryDeviceStorageStatus(new StorageStatusListener() {
                        
                    public void PPFailureError(String errorMsg) {
                        onRead(property, MESSAGE_ACTION_FAILED, errorMsg);
                    }
        
                    public void PPSuccessHandler(CameraSdCardInfo sdinfo) {
                        onRead(property, MESSAGE_ACTION_SUCCESS, "", 
                                sdinfo.getStatus(), formatSdInfo(sdinfo.getTotal_space()), 
                                formatSdInfo(sdinfo.getFree_space()));
                    }
                });
            }
            return;
        }
        
        if ("fenrofen_camera_get_formating_percentage".equals(property)) {
            if (mCurPlayer == null) return;
            // A failure is reported as ACTION_SUCCESS with the error text and a percentage of -2.
            // A missing "percent" field counts as 0, and a reply that is not JSON gets no onRead.
            mCurPlayer.getdeviceparams(5, new CameraPlayerListener() {

                @Override
                public void PPFailureError(String errorMsg) {
                    onRead(property, MESSAGE_ACTION_SUCCESS, errorMsg, -2);
                }

                @Override
                public void PPSuccessHandler(String prop) {
                    try {
                        int percent = new BaseJSONObject(prop).optInt("percent", 0);
                        onRead(property, MESSAGE_ACTION_SUCCESS, "", percent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        // Messages are grouped by calendar day in the order received. Each change of day sends
        // onRead(property, day, messages), then the last group is sent, then
        // "fenrofen_camera_alarm_detection_end". An error only logs, so no end event follows.
        if ("fenrofen_camera_alarm_detection".equals(property)) {
            Log.e(TAG, "readInternal PROPERTY_CAMERA_DETECTION_ALARM");
            FenrofenUtils.initFenrofenSdk();
            // The SDK is initialized before the request. cameraInfo is used without a null check
            // here.
            FenrofenUser.getInstance().getAlarmMessagesForDev(Long.valueOf(cameraInfo.getDeviceID()), this, new IGetAlarmMessagesCallback() {
                
                @Override
                public void onSuccess(List<DeviceAlarmMessage> aMessages, CameraInfo aCamera, boolean unread) {
                    Log.e(TAG, "readInternal SUCCESS PROPERTY_CAMERA_DETECTION_ALARM received size:"+aMessages.size());
                    List<Triplet<String, String, String>> alarmList = new ArrayList<>();
                    SimpleDateFormat header = new SimpleDateFormat("EEEE, d MMMM, yyyy");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
                    // A createDate that does not parse as "yyyy-MM-dd HH:mm:ss" is logged and
                    // skipped, leaving the grouping state unchanged.
                    for(DeviceAlarmMessage message : aMessages) {
                        final String url = message.getImgUrl();
                        final String createDate = message.getCreateDate();
                        try {
                            Date date = sdf.parse(createDate);
                            Calendar alarmYearMonth = Calendar.getInstance();
                            alarmYearMonth.setTime(date);
                            if(mAlarmLastDate != null) {
                                 if (alarmYearMonth.get(Calendar.YEAR) != mAlarmLastDate.get(Calendar.YEAR) ||
                                     alarmYearMonth.get(Calendar.DAY_OF_YEAR) != mAlarmLastDate.get(Calendar.DAY_OF_YEAR)) {
                                      // Bring back the old date, because new date is different
                                    
                                    Log.e(TAG, "readInternal PROPERTY_CAMERA_DETECTION_ALARM split call onRead date:"+sdf.format(mAlarmLastDate.getTime())+"; size:"+alarmList.size() +"; createDate:"+createDate);
                                    if (alarmList.size() > 0)
                                        onRead(property, mAlarmLastDate, alarmList);
                                    alarmList = new ArrayList<>();
                                }
                            }
                            mAlarmLastDate = alarmYearMonth;
                            // Each entry is the creation date, the image URL, and the alert type
                            // and message ID joined by ";".
                            String clipUrl = message.getImageAlertType()+";"+message.getMsgID();
                            alarmList.add(new Triplet<String, String, String>(createDate, url, clipUrl));
                        } catch (ParseException e) {
                            Log.e(TAG, "SimpleDateFormat parse createDate:" + createDate + "; error:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    if (alarmList.size() > 0) {
                        Log.e(TAG, "readInternal PROPERTY_CAMERA_DETECTION_ALARM call onRead date:"+sdf.format(mAlarmLastDate.getTime())+"; size:"+alarmList.size());
                        onRead(property, mAlarmLastDate, alarmList);
                    }
                    onRead("fenrofen_camera_alarm_detection_end");
                }

                @Override
                public void onError(int aCode, String errorStr) {
                    Log.e(TAG, "readInternal PROPERTY_CAMERA_DETECTION_ALARM ERROR :"+aCode +"; msg: "+errorStr);
                }                
            });
            return;
        }
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " of " + getDevice();
    }
    
    /**
     * Chain of three steps: the device's IoT properties are fetched, then the firmware version and
     * code they store are checked with the cloud, and, when update is set, the stored versions and
     * MAC address are compared with the device's values. If the first step returns early, no
     * listener method is ever called.
     */
    public static void checkFwUpgrade(final FenrofenDevice aDevice, final String installedHwVersion, final String installedFwVersion, 
            final String deviceMacAddr,  final String deviceUuid, final boolean update, final SQLiteOpenHelper aDb, final FwUpgdListener aListener) {

        RequestListener listener = new RequestListener() {

            public void onError(int aError, String aMsg) {
                if (aListener != null)
                    aListener.onFwUpgdUnknown();
            }

            public void onItem(String aJson, int series) {
                
            }

            public void onSuccess(String aSucc) {
                FenrofenDevice mdevice = null;
                // Values are read from the instance registered in DeviceManager, since that is
                // where getIotPropertiesFromDevice stored the fresh data; the given device is only
                // a fallback.
                Device item = DeviceManager.getInstance().getDeviceByUUID(aDevice.uuid);
                if (item != null)
                    mdevice = (FenrofenDevice)item;
                else
                    mdevice = aDevice;

                String fwCode = mdevice.getFwCode(), fwVersion = mdevice.getFwVersion(), macAddress = mdevice.getMacAddress();
                Log.e(TAG, "fwCode:"+fwCode+"; deviceMacAddr:"+macAddress);
                checkFwUpgrade(mdevice, fwVersion, fwCode, new RequestListener() {

                    public void onError(int aError, String aMsg) {
                        Log.e("HomeFragment", "checkFwUpgrade failed code:" + aError + "; error:"+aMsg);
                        Device item = DeviceManager.getInstance().getDeviceByUUID(aDevice.uuid);
                        if (item == null)
                            item = aDevice;
                        if (item != null) {
                            ((FenrofenDevice)item).setIsUpdateAvailable(false);
                            if (aListener != null)
                                aListener.onFwUpgdUnknown();
                        }
                    }

                    public void onItem(String aJson, int series) {
                    }

                    // "isUpgrade" equal to 1 marks an available update. A reply that is not JSON,
                    // or lacks the field, is treated as up to date.
                    public void onSuccess(String aSuccess) {
                        Log.v(TAG, "checkFwUpgrade successResult:" + aSuccess);
                        Device item = DeviceManager.getInstance().getDeviceByUUID(aDevice.uuid);
                        if (item == null)
                            item = aDevice;
                        boolean hasUpdateWorth = false, hasUpdateForced = false;
                        try {
                            JSONObject success = new JSONObject(aSuccess);
                            hasUpdateWorth = success.optInt("isUpgrade") == 1;
                            hasUpdateForced = success.optString("updateVersion").equalsIgnoreCase("y");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (item != null) {
                            if (hasUpdateWorth) {
                                    // Play firmware upgrade.
                                item.setIsUpdateAvailable(true);
                                if (aListener != null)
                                    aListener.onFwUpgdAvail();
                            } else {
                                    // no firm update
                                item.setIsUpdateAvailable(false);
                                if (aListener != null)
                                    aListener.onFwUpgdUpToDate();
                            }
                        }
                    }
                });
                // Runs right after the check has been started, without waiting for its result.
                // Each differing value is copied into the given device object and collected for
                // one "devices" row matched by uuid, with null installed values compared as empty
                // strings. Comparisons ignore case.
                if (update) {
                    ContentValues values = new ContentValues();
                    SelectionBuilder select = new SelectionBuilder();
                    select.where("uuid LIKE ?", deviceUuid);
                    boolean needUpdate = false;
                    
                    // The hardware version is whatever the pattern's first group captures in
                    // fwCode. No match leaves it empty, so the hardware column is not changed.
                    Pattern pat = Pattern.compile("ppstrong-(.*?).awox");
                    Matcher match = pat.matcher(fwCode);
                    String hwVersion = "";
                    if (match.find()) {
                        hwVersion = match.group(1);
                    }
                    String hwInstalled = installedHwVersion == null ? "" : installedHwVersion;
                    if (!TextUtils.isEmpty(hwVersion) && hwVersion.compareToIgnoreCase(hwInstalled) != 0) {
                        needUpdate = true;
                        aDevice.hardwareVersion = hwVersion;
                        values.put("hardwareVersion", hwVersion);
                    }
                    // Only the part after the last "-" is kept as the firmware version: "A-B-C"
                    // becomes "C", and a code without "-" is used whole.
                    if (fwCode.lastIndexOf("-") != -1)
                        fwCode = fwCode.substring(fwCode.lastIndexOf("-") + 1);
                    
                    String fwInstalled = installedFwVersion == null ? "" : installedFwVersion;
                        
                    if (!TextUtils.isEmpty(fwCode) && fwCode.compareToIgnoreCase(fwInstalled) != 0)  {
                        needUpdate = true;
                        aDevice.firmwareVersion = fwCode;
                        values.put("version", fwCode);
                   }
                    String macInstalled = deviceMacAddr == null ? "" : deviceMacAddr;
                        
                    if (!TextUtils.isEmpty(macAddress) && macAddress.compareToIgnoreCase(macInstalled) != 0) {
                        needUpdate = true;
                        aDevice.hardwareAddress = macAddress;
                        values.put("macAddress", macAddress);
                    }
                    if (needUpdate) {
                        // Only these two helper types are written to; any other SQLiteOpenHelper
                        // leaves the database unchanged even when values differ.
                        if (aDb instanceof HomeDbHelper)
                            ((HomeDbHelper)aDb).update("devices", values, select.getSelection(), select.getSelectionArgs());
                        else if (aDb instanceof DatabaseHelper)
                            ((DatabaseHelper)aDb).update("devices", values, select.getSelection(), select.getSelectionArgs());
                    }
                }
            }
        };
        getIotPropertiesFromDevice(aDevice, listener);
    }

    /**
     * Asks the cloud for newer firmware using fwCode, the app language and the CameraInfo
     * time-zone field, or a fixed string when there is no CameraInfo. When offline it returns
     * without any callback. Errors clear the stored upgrade info to empty strings, and success
     * stores URL, server version and description. The listener is called before the device is
     * notified either way.
     */
    public static void checkFwUpgrade(final FenrofenDevice aDevice, String fwVersion, String fwCode, final RequestListener aListener) {
        CameraInfo cameraInfo = null;
        if (aDevice != null)
            cameraInfo = aDevice.getCameraInfo();
        if (!NetUtil.checkNet(SingletonApplication.INSTANCE.getApplicationContext()))
            return;

        String language = CommonUtils.getLangType(SingletonApplication.INSTANCE.getApplicationContext());
        String timezone = cameraInfo != null ? cameraInfo.getTp() : "000000000";

        FenrofenUser.getInstance().checkNewFirmwareForDev(fwCode, timezone, language, TAG, new ICheckNewFirmwareForDevCallback() {
            public void onError(int errorCode, String errorMsg) {
                Device item = DeviceManager.getInstance().getDeviceByUUID(aDevice.uuid);
                if (item == null)
                    item = aDevice;
                ((FenrofenDevice)item).setUpgradeInfo("", "", "");
                if (aListener != null)
                    aListener.onError(errorCode, errorMsg);
                item.notifyChange(item);
            }
            
            @Override
            public void onSuccess(DeviceUpgradeInfo info, String utc) {
                Device item = DeviceManager.getInstance().getDeviceByUUID(aDevice.uuid);
                if (item == null)
                    item = aDevice;
                ((FenrofenDevice)item).setUpgradeInfo(info.getDevUrl(), info.getSerVersion(), info.getVersionDesc());
                if (aListener != null)
                    aListener.onSuccess(utc);
                item.notifyChange(item);
            }

        });        
    }
    
    /**
     * The URL and version are sent as one JSON string. Any "\/" sequences produced while
     * serializing are turned back into "/", so the URL text reaches the SDK unescaped.
     */
    public static void upgradeFirmware(final String uuid, String url, String version, final RequestListener aListener) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("url", url);
            jObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jUrl = jObject.toString().replace("\\/", "/");
        FenrofenUser.getInstance().upgradeFirmware(uuid, jUrl, TAG, new IStringResultCallback() {
            @Override
            public void onSuccess(String var) {
                if (aListener != null)
                    aListener.onSuccess(var);
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "upgradeFirmware error code:" + code + "; error:" + msg);
                if (aListener != null)
                    aListener.onError(code, msg);
            }
        });

    }
    
    /**
     * Volume and microphone errors from the recorder are reported as if they came from
     * "fenrofen_camera_start_voice_talk".
     */
    private UtilRecord.OnRecordListener onRecordListener = new UtilRecord.OnRecordListener() {

        @Override
        public void sound(short[] buffer, int length) {
            
        }

        @Override
        public void showWarning() {
            
        }

        @Override
        public void volume(int vol) {
            onWrite("fenrofen_camera_start_voice_talk", MESSAGE_VOLUME_SET, vol);
        }

        @Override
        public void error(String error) {
            onWrite("fenrofen_camera_start_voice_talk", MESSAGE_NO_MIC);
        }
    };

    
    /**
     * Playback command 1 pauses. It reports the raw 0 or 1, which equal ACTION_SUCCESS and
     * ACTION_FAILED, while the seek callback is only logged.
     */
    private  void pauseCamera(final String property) {
        Log.e(TAG, "writeInternal try to pause it");
        mCurPlayer.sendPlaybackCmd(1, null, new CameraPlayerListener() {
            public void PPFailureError(String errorMsg) {
                Log.e(TAG, "pauseCamera error :" + errorMsg);
                onWrite(property, 1);
            }

            public void PPSuccessHandler(String successMsg) {
                Log.e(TAG, "pauseCamera success :" + successMsg);
                onWrite(property, 0);
            }
        }, new CameraPlayerVideoSeekListener() {
             @Override
            public void onCameraPlayerVideoSeek() {
                Log.e(TAG, "pauseCamera onCameraPlayerVideoSeek callback");
            }
        }, true); 
    }

    /**
     * Stops playback, preview or voice talk, testing them in that order, so only the first active
     * one is stopped. The result goes to the listener when one is given, otherwise to onWrite
     * under property. With no player nothing happens and nobody is answered.
     */
    private void stopCamera(final String property, final CameraPlayerListener listener) {
        if (mCurPlayer != null) {
            if (mCurPlayer.IsPlaybacking()) {
                Log.e(TAG, "try to stopPlaybackSd3");
                mCurPlayer.stopPlaybackSd(new CameraPlayerListener() {
                    public void PPFailureError(String errorMsg) {
                        Log.e(TAG, "stopPlaybackSd3 failed : errorMsg:" + errorMsg);
                        if (listener != null)
                            listener.PPFailureError(errorMsg);
                        else
                            onWrite(property, MESSAGE_ACTION_FAILED);
                    }

                    public void PPSuccessHandler(String successMsg) {
                        Log.e(TAG, "stopPlaybackSd3 success : successMsg:" + successMsg);
                        if (listener != null)
                            listener.PPSuccessHandler(successMsg);
                        else
                            onWrite(property, MESSAGE_ACTION_SUCCESS);
                    }
                });
            } else if (mCurPlayer.IsPreviewing()) {
                Log.e(TAG, "try to stopPeview3");
                mCurPlayer.stopPreview(new CameraPlayerListener() {
                    public void PPFailureError(String errorMsg) {
                        Log.e(TAG, "stopPeview3 failed : errorMsg:" + errorMsg);
                        if (listener != null)
                            listener.PPFailureError(errorMsg);
                        else
                            onWrite(property, MESSAGE_STOP_PREVIEW_FAILED);
                    }

                    public void PPSuccessHandler(String successMsg) {
                        Log.e(TAG, "stopPeview3 success :" + successMsg);
                        // Only a successful preview stop resets both preview flags; a failed stop
                        // leaves them as they were.
                        mStartPreviewInProgress = false;
                        mStartPreviewDone = false;
                        if (listener != null)
                            listener.PPSuccessHandler(successMsg);
                        else
                            onWrite(property, MESSAGE_STOP_PREVIEW_SUCCES);
                    }
                });
            } else if (mCurPlayer.IsVoicing()) {
                FenrofenDescriptor desc = null;
                // A doorbell device ends the talk with a cloud hang-up by device ID instead of a
                // player call. If the device or its CameraInfo is missing, nothing is sent and no
                // reply follows.
                if (getDevice().getDeviceDescriptor() instanceof FenrofenDescriptor)
                    desc = (FenrofenDescriptor) getDevice().getDeviceDescriptor();
                if (desc != null && desc.isDoorbell()) {
                    if (mDevice != null && ((FenrofenDevice)mDevice).getCameraInfo() != null)
                        FenrofenUser.getInstance().postHangUpBell(((FenrofenDevice)mDevice).getCameraInfo().getDeviceID(), this, new IResultCallback() {

                            @Override
                            public void onSuccess() {
                                if (listener != null)
                                    listener.PPSuccessHandler("");
                                else
                                    onWrite(property, 0);                                
                            }

                            @Override
                            public void onError(int error, String msg) {
                                Log.e(TAG, "postHangUpBell error:"+error+"; msg:"+msg);
                                if (listener != null)
                                    listener.PPFailureError(msg);
                                else
                                    onWrite(property, 1);
                            }
                            
                        });
                } else {
                    mCurPlayer.stopvoicetalk(new CameraPlayerListener() {
    
                        @Override
                        public void PPFailureError(String errorMsg) {
                            Log.e(TAG, "stopvoicetalk failed : errorMsg:" + errorMsg);
                            if (listener != null)
                                listener.PPFailureError(errorMsg);
                            else
                                onWrite(property, 1);
                        }
    
                        @Override
                        public void PPSuccessHandler(String successMsg) {
                            if (listener != null)
                                listener.PPSuccessHandler(successMsg);
                            else
                                onWrite(property, 0);
                        }
                    });
                }
            } else {
                // With nothing active, the listener gets an immediate success, and onWrite sends 0
                // only when a property name is given. disconnect passes an empty name so that only
                // its listener runs.
                if (listener != null)
                    listener.PPSuccessHandler("");
                if (!TextUtils.isEmpty(property))
                    onWrite(property, 0);
            }
        }
    }

	/**
	 * A call made while another start is pending is dropped with no reply. The flags are reset in
	 * every callback, so a new start is possible once the player answers.
	 */
	private void startPreview3(final PPSGLSurfaceView videoView, final String property, final boolean hdMode) {
        if (!mStartPreviewInProgress) {
            mStartPreviewInProgress = true;
            mStartPreviewDone = false;
            // hdMode true is sent as 0 and false as 1. The "fenrofen_camera_mode" branch uses the
            // same convention.
            mCurPlayer.startPreview(videoView, hdMode ? 0 : 1, new CameraPlayerListener() {
                public void PPFailureError(String errorMsg) {
                    mStartPreviewInProgress = false;
                    mStartPreviewDone = false;
                    try {
                        Log.e(TAG, "startPreview3 failed : errorMsg:" + errorMsg);
                        BaseJSONObject jObject = new BaseJSONObject(errorMsg);
                        // An error JSON with code -10 means the preview is already running: the
                        // preview is marked done and ALREADY_PLAYING is reported instead of a
                        // failure.
                        if(jObject.has("code") && jObject.optInt("code") == -10) {
                            mStartPreviewDone = true;
                            onWrite(property, MESSAGE_START_PREVIEW_ALREADY_PLAYING);
                        } else
                            onWrite(property, MESSAGE_ACTION_FAILED);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onWrite(property, MESSAGE_ACTION_FAILED);
                    }
                }
        
                public void PPSuccessHandler(String successMsg) {
                    mStartPreviewInProgress = false;
                    mStartPreviewDone = true;
                    onWrite(property, MESSAGE_ACTION_SUCCESS);
                }
            }, new CameraPlayerVideoStopListener() {
                @Override
                public void onCameraPlayerVideoClosed(int errorcode) {
                    mStartPreviewInProgress = false;
                    Log.e(TAG, "startPreview3 onCameraPlayerVideoClosed  errorcode :" + errorcode);
                    // Close codes 6, 7 and 8 report SLEEP and 3 reports PLAY_STOP. 9 reports
                    // SLEEP_STOP and 10 reports ALREADY_PLAYING, and both of these mark the
                    // preview as done. Other codes only clear the in-progress flag.
                    if (errorcode == 6 || errorcode == 7 || errorcode == 8) {
                        onWrite(property, MESSAGE_START_PREVIEW_SLEEP);
                    } else if(errorcode == 3) {
                        onWrite(property, MESSAGE_START_PREVIEW_PLAY_STOP);
                    } else if(errorcode == 9) {
                    	mStartPreviewDone = true;
                        onWrite(property, MESSAGE_START_PREVIEW_SLEEP_STOP);
                    } else if(errorcode == 10) {
                    	mStartPreviewDone = true;
                        onWrite(property, MESSAGE_START_PREVIEW_ALREADY_PLAYING);
                    }
                }
            });
        }
	}

	/**
	 * A successful start sends two replies in order, ACTION_SUCCESS then SEEK_SUCCESS. Close code
	 * 10 sends the same pair; every other close code is only logged.
	 */
	private void startPlaybackSD3(final PPSGLSurfaceView videoView, final String property, final String playtime) {
        mCurPlayer.startPlaybackSd(videoView, playtime, new CameraPlayerListener() {
            public void PPFailureError(String errorMsg) {
                Log.e(TAG, "startPlaybackSd3 failed : errorMsg:" + errorMsg);
                onWrite(property, MESSAGE_ACTION_FAILED);
            }

            public void PPSuccessHandler(String successMsg) {
                Log.e(TAG, "startPlaybackSd3 success : successMsg:" + successMsg);
                onWrite(property, MESSAGE_ACTION_SUCCESS);
                onWrite(property, MESSAGE_ACTION_SEEK_SUCCESS);
            }
        }, new CameraPlayerVideoStopListener() {
            @Override
            public void onCameraPlayerVideoClosed(int errorcode) {
                Log.e(TAG, "startPlaybackSd3 onCameraPlayerVideoClosed  errorcode :" + errorcode);
                if (errorcode == 6 || errorcode == 7 || errorcode == 8) {
                    //play playback has stopped
                } else if(errorcode == 3) {
                    //playback Timeout has stopped playback
                } else if(errorcode == 9) {
                	//device sleep has stopped playback
                } else if(errorcode == 10) {                	
                	//Already playing back
                    onWrite(property, MESSAGE_ACTION_SUCCESS);
                    onWrite(property, MESSAGE_ACTION_SEEK_SUCCESS);
                }
            }
        }, 0);
	}
    
    /**
     * False when there is no device or CameraInfo.
     */
    public boolean isAsFriend() {
        CameraInfo cameraInfo = null;
        if (getDevice() != null)
            cameraInfo = ((FenrofenDevice)getDevice()).getCameraInfo();
        return cameraInfo != null ? cameraInfo.isAsFriend() : false;
    }
    
    public boolean isPreviewing() {
        return mCurPlayer != null ? mCurPlayer.IsPreviewing() : false;
    }
    
    public boolean isPlaybacking() {
        return mCurPlayer != null ? mCurPlayer.IsPlaybacking() : false;
    }
    
    /**
     * Publishes the current player through CommonUtils again, as a successful connection does.
     */
    public void saveCameraPlayer() {
        CommonUtils.setCameraPlayer(mCurPlayer);
    }
    
    /**
     * Returns 0 when no CameraInfo is known.
     */
    public int getProtocolVersion() {
        CameraInfo cameraInfo = null;
        if (getDevice() != null)
            cameraInfo = ((FenrofenDevice)getDevice()).getCameraInfo();
        return cameraInfo != null ? cameraInfo.getProtocolVersion() : 0;
    }
    
    /**
     * Null and empty both count as no schedule.
     */
    public boolean hasNoTimeSet() {
        return mTimeInfos == null || mTimeInfos.size() == 0;
    }

    /**
     * Writes the type only into the device's CameraInfo; mSleepMode is not changed here.
     */
    public void setSleepTypeInCameraInfo(String mode) {
        CameraInfo cameraInfo = null;
        if (getDevice() != null)
            cameraInfo = ((FenrofenDevice)getDevice()).getCameraInfo();
        if (cameraInfo != null)
            cameraInfo.setSleep(mode);
    }
    
    /**
     * Parses a JSON object of day keys, each holding an array of "start:duration" strings. Each
     * day's items are built from the end of its array backwards, and entries that do not split
     * into exactly two parts are skipped. Under "last" it adds the same list object as the day
     * visited last. For example {"D": ["100000:60", "110000:30"]} maps D and "last" to [110000/30,
     * 100000/60].
     */
    public static Map<String, List<PlaybackItem>> parsePlaybacks(String jDate) {
        if (TextUtils.isEmpty(jDate))
            return null;
        List<PlaybackItem> playbacks = null;
        Map<String, List<PlaybackItem>> days = new HashMap<>();
        try {
            BaseJSONObject jObject = new BaseJSONObject(jDate);
            
            @SuppressWarnings( "unchecked")
            Iterator<String> it = jObject.keys();
            while(it.hasNext()) {
                String day = it.next();
                BaseJSONArray mArray = jObject.optBaseJSONArray(day);
                playbacks = new ArrayList<>();
                for(int k = mArray.length()-1; k >= 0; k--) {
                    PlaybackItem item = new PlaybackItem(); 
                    item.day = day;
                    String[] splits = mArray.get(k).toString().split(":");
                    if (splits != null && splits.length == 2) {
                        item.startTime = splits[0];
                        item.duration = Integer.parseInt(splits[1]);
                        playbacks.add(item);
                    }
                }
                days.put(day, playbacks);
            }
            // An empty object visits no day, so no "last" entry is added and an empty map is
            // returned.
            if (playbacks != null)
                days.put("last", playbacks);
        } catch (JSONException e) {
            e.printStackTrace();
            days = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return days;
    }
    
    /**
     * Values under 1024 keep the "M" suffix; larger ones are divided by 1024 with three decimals.
     * For example 1000 gives "1000M" and 1536 gives "1.500G".
     */
    private static String formatSdInfo(int value) {
        return value >= 1024 ? new DecimalFormat("0.000").format(value / (float) 1024) + "G" : value + "M";
    }

	/**
	 * Property subscriptions are not handled; subscribing and unsubscribing do nothing for this
	 * device.
	 */
	@Override
	protected void subscribeInternal(String property) {
		
	}

	@Override
	protected void unsubscribeInternal(String property) {
		
	}
}
