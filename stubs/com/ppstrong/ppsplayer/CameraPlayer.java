package com.ppstrong.ppsplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fenrofen.sdk.CameraCloud;
import com.fenrofen.sdk.FenrofenSmartSdk;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.CameraSdCardInfo;
import com.fenrofen.sdk.bean.SleepTimeInfo;
import com.fenrofen.sdk.common.IotConstants;
import com.fenrofen.sdk.json.BaseJSONObject;
import com.fenrofen.sdk.utils.JsonUtil;
import com.ppstrong.listener.StorageStatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

/**
 * Stand-in for the camera player (the link to one camera and its video): it reaches the camera of
 * setCameraInfo through the in-memory CameraCloud with the camera's host key, plays a plain frame
 * into a PPSGLSurfaceView for live and recorded video, and reads and changes the camera's settings.
 * Every call is carried out later on the main thread and answered through its listener, as the
 * player does through a Handler; failures are JSON texts with a "code" (-1 not connected, -2 bad
 * argument, -3 camera asleep, -4 nothing recorded there, -10 already playing, -11 other stream
 * busy, or the cloud's code when the camera cannot be reached). Nothing is encoded: snapshots are
 * the plain frame, video recordings empty files. It also holds the cameras near the phone that a
 * run puts in pairing mode: they take the Wi-Fi and pairing token the app hands out (EZ mode, the
 * code shown in QR mode, or over their hotspot in AP mode) and then answer searches of the phone's
 * network.
 */
public class CameraPlayer {

    /** Address camera searches report to; set by the app, not used by this stand-in. */
    public static String mSearchUrl;

    private static final List<String> SLEEP_TYPES = Arrays.asList("off", "on", "time", "geographic");
    private static final int PAGE_LENGTH = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mWatcher = this::cameraChanged;
    private CameraInfo mCameraInfo;
    private String mToken;
    private CameraCloud.Camera mCamera;
    private PPSGLSurfaceView mView;
    private CameraPlayerVideoStopListener mStopListener;
    private boolean mPreviewing;
    private boolean mAsleepReported;
    private boolean mPlaybacking;
    private boolean mVoicing;
    private long mPlaybackPosition;
    private long mPlaybackClock;
    private boolean mPaused;
    private final boolean[] mMuted = new boolean[3];
    private int mVqe;
    private float mZoom = 1f;
    private String mRecordPath;
    private CameraPlayerRecordMp4Listener mRecordListener;

    private interface Step {
        String run() throws Failure;
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Runs the step later on the main thread and answers the listener with its text or failure. */
    private void post(final CameraPlayerListener listener, final Step step) {
        mHandler.post(() -> {
            String text;
            try {
                text = step.run();
            } catch (Asleep asleep) {
                return;
            } catch (Failure failure) {
                listener.PPFailureError(new BaseJSONObject().put("code", failure.code).put("msg", failure.getMessage()).toString());
                return;
            }
            listener.PPSuccessHandler(text);
        });
    }

    private static String ok() {
        return "{\"code\":0}";
    }

    private CameraCloud.Camera camera() throws Failure {
        if (mCamera == null) {
            throw new Failure(-1, "not connected");
        }
        return mCamera;
    }

    // ---------------------------------------------------------------- connection

    public void setCameraInfo(CameraInfo info) {
        mCameraInfo = info;
    }

    public void updatetoken(String token) {
        mToken = token;
    }

    /** Sends the Wi-Fi settings and the token to the camera whose hotspot the phone joined (AP mode). */
    public void setAP(String ssid, String password, CameraPlayerListener listener) {
        post(listener, () -> {
            if (ssid == null || ssid.isEmpty()) {
                throw new Failure(-2, "no Wi-Fi name");
            }
            for (Nearby camera : pairing()) {
                if (camera.hotspot.equals(phoneWifi())) {
                    camera.join(ssid, mToken);
                    return ok();
                }
            }
            throw new Failure(-1, "no camera hotspot joined");
        });
    }

    /** Sends the Wi-Fi settings and the token to every camera in pairing mode around (EZ mode); null sends nothing. */
    public void setApwifi(String ssid, String password) {
        for (Nearby camera : pairing()) {
            if (ssid != null) {
                camera.join(ssid, mToken);
            }
        }
    }

    // ---------------------------------------------------------------- pairing and the local network

    /** A camera near the phone: in pairing mode, offering its hotspot, until it takes a Wi-Fi; then on that Wi-Fi. */
    private static final class Nearby {
        final CameraInfo info;
        final String hotspot;
        String wifi;

        Nearby(CameraInfo info, String hotspot) {
            this.info = info;
            this.hotspot = hotspot;
        }

        /** Joins the Wi-Fi, reaches the cloud with the token and answers the searches going on there. */
        void join(String ssid, String token) {
            wifi = ssid;
            CameraCloud.get().provision(token, info);
            for (Map.Entry<CameraPlayer, Consumer<CameraInfo>> search : sSearches.entrySet()) {
                search.getKey().answer(search.getValue(), this);
            }
        }
    }

    private static final List<Nearby> sNearby = new ArrayList<>();
    /** Players searching the local network, with who hears of the cameras that answer. */
    private static final Map<CameraPlayer, Consumer<CameraInfo>> sSearches = new LinkedHashMap<>();

    /** The camera's side: a camera reset to pairing mode near the phone, offering its hotspot. */
    public static void pairingMode(CameraInfo info, String hotspot) {
        sNearby.add(new Nearby(info, hotspot));
    }

    /**
     * The camera's side: the cameras in pairing mode read the code held before them, the Wi-Fi and
     * token as JSON {"s", "p", "t"}, one bit per module of four pixels (see UserRequestManager.createQR).
     */
    public static void showCode(Bitmap code) {
        int scale = 4, side = code.getWidth() / scale;
        byte[] payload = new byte[side * side / 8];
        for (int bit = 0; bit < payload.length * 8; bit++) {
            if (code.getPixel((bit % side) * scale, (bit / side) * scale) == Color.BLACK) {
                payload[bit / 8] |= 0x80 >> (bit % 8);
            }
        }
        try {
            JSONObject wifi = new JSONObject(new String(payload, StandardCharsets.UTF_8).trim());
            for (Nearby camera : pairing()) {
                camera.join(wifi.optString("s"), wifi.optString("t"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static List<Nearby> pairing() {
        List<Nearby> cameras = new ArrayList<>();
        for (Nearby camera : sNearby) {
            if (camera.wifi == null) {
                cameras.add(camera);
            }
        }
        return cameras;
    }

    /** The Wi-Fi the phone is on. */
    private static String phoneWifi() {
        WifiManager wifi = (WifiManager) FenrofenSmartSdk.getContext().getSystemService(Context.WIFI_SERVICE);
        return String.valueOf(wifi.getConnectionInfo().getSSID()).replace("\"", "");
    }

    /** Searches the phone's network: each camera there answers, now or once it joins. */
    public void searchIPC(Consumer<CameraInfo> found) {
        sSearches.put(this, found);
        for (Nearby camera : sNearby) {
            answer(found, camera);
        }
    }

    public void stopSearchIPC() {
        sSearches.remove(this);
    }

    private void answer(Consumer<CameraInfo> found, Nearby camera) {
        if (camera.wifi != null && camera.wifi.equals(phoneWifi())) {
            mHandler.post(() -> {
                if (sSearches.get(this) == found) {
                    found.accept(camera.info);
                }
            });
        }
    }

    /** Connects to the camera of setCameraInfo; connection is the app's connection text, which must not be empty. */
    public void connectIPC2(String connection, CameraPlayerListener listener) {
        post(listener, () -> {
            if (mCameraInfo == null || connection == null || connection.isEmpty()) {
                throw new Failure(-2, "no camera to connect to");
            }
            CameraCloud.Camera camera;
            try {
                camera = CameraCloud.get().reach(mCameraInfo.getSnNum(), mCameraInfo.getHostKey());
            } catch (CameraCloud.CloudException e) {
                throw new Failure(e.code, e.getMessage());
            }
            if (mCamera != camera) {
                release();
                mCamera = camera;
                camera.watch(mWatcher);
            }
            return ok();
        });
    }

    public void disconnectIPC(CameraPlayerListener listener) {
        post(listener, () -> {
            release();
            return ok();
        });
    }

    public boolean IsLogined() {
        return mCamera != null;
    }

    private void release() {
        endPreview();
        endPlayback();
        if (mVoicing) {
            UtilRecord.talk(false);
        }
        mVoicing = false;
        if (mCamera != null) {
            mCamera.unwatch(mWatcher);
        }
        mCamera = null;
    }

    // ---------------------------------------------------------------- live video

    public boolean IsPreviewing() {
        return mPreviewing;
    }

    /** mode 0 is HD, 1 SD. A sleeping camera answers through stopListener (6, or 7 by schedule) instead. */
    public void startPreview(PPSGLSurfaceView view, int mode, CameraPlayerListener listener, CameraPlayerVideoStopListener stopListener) {
        post(listener, () -> {
            camera();
            if (mPreviewing) {
                throw new Failure(-10, "already playing");
            }
            return openPreview(view, listener, stopListener);
        });
    }

    /** Switches a running live stream to another view or quality, or starts it. */
    public void changePreview(PPSGLSurfaceView view, int mode, CameraPlayerListener listener, CameraPlayerVideoStopListener stopListener) {
        post(listener, () -> {
            camera();
            if (mView != null && mView != view) {
                mView.showFrame(PPSGLSurfaceView.COLOR_NO_STREAM);
            }
            mPreviewing = false;
            return openPreview(view, listener, stopListener);
        });
    }

    private String openPreview(PPSGLSurfaceView view, CameraPlayerListener listener, CameraPlayerVideoStopListener stopListener) throws Failure {
        if (mPlaybacking) {
            throw new Failure(-11, "playing back");
        }
        mView = view;
        mStopListener = stopListener;
        if (mCamera.isAsleep()) {
            mAsleepReported = true;
            final int code = mCamera.sleepType().equals("time") ? 7 : 6;
            mHandler.post(() -> stopListener.onCameraPlayerVideoClosed(code));
            throw new Asleep();
        }
        mPreviewing = true;
        view.showFrame(PPSGLSurfaceView.COLOR_LIVE);
        return ok();
    }

    /** Not a failure: the sleep was already reported to the stop listener. */
    private static class Asleep extends Failure {
        Asleep() {
            super(-3, "asleep");
        }
    }

    public void stopPreview(CameraPlayerListener listener) {
        post(listener, () -> {
            camera();
            endPreview();
            return ok();
        });
    }

    private void endPreview() {
        if (mPreviewing && mRecordPath != null) {
            endRecording(true);
        }
        mPreviewing = false;
        mAsleepReported = false;
        mStopListener = null;
        if (mView != null && !mPlaybacking) {
            mView.showFrame(PPSGLSurfaceView.COLOR_NO_STREAM);
        }
    }

    /** The camera's settings changed: live video stops when it falls asleep or goes offline, and comes back on waking. */
    private void cameraChanged() {
        if (mCamera == null || mStopListener == null) {
            return;
        }
        final CameraPlayerVideoStopListener stopListener = mStopListener;
        boolean asleep = mCamera.isAsleep();
        if (mPreviewing && (asleep || !mCamera.isOnline())) {
            final int code = !mCamera.isOnline() ? 3 : mCamera.sleepType().equals("time") ? 7 : 6;
            endPreview();
            mStopListener = stopListener;
            mAsleepReported = code != 3;
            mHandler.post(() -> stopListener.onCameraPlayerVideoClosed(code));
        } else if (!mPreviewing && mAsleepReported && !asleep && mCamera.isOnline()) {
            mAsleepReported = false;
            mPreviewing = true;
            mView.showFrame(PPSGLSurfaceView.COLOR_LIVE);
            mHandler.post(() -> stopListener.onCameraPlayerVideoClosed(9));
        }
    }

    /** stream: 0 live, 1 playback, 2 talk. */
    public void enableMute(boolean mute, int stream) {
        if (stream >= 0 && stream < mMuted.length) {
            mMuted[stream] = mute;
        }
    }

    public int move2(float x, float y, int channel) {
        if (!mPreviewing) {
            return -1;
        }
        if (!mCamera.hasPtz()) {
            return -2;
        }
        mCamera.setPtz(Math.round(x * 100), Math.round(y * 100));
        return 0;
    }

    /** Digital zoom by a factor, kept between 1 and 4. */
    public int zoom2(float factor, int channel) {
        if (!mPreviewing || factor <= 0) {
            return -1;
        }
        mZoom = Math.max(1f, Math.min(4f, mZoom * factor));
        return 0;
    }

    public void Playsnapshot(String path, CameraPlayerListener listener) {
        post(listener, () -> snapshot(mPreviewing, path));
    }

    public void Playbacksnapshot(String path, CameraPlayerListener listener) {
        post(listener, () -> snapshot(mPlaybacking, path));
    }

    private String snapshot(boolean streaming, String path) throws Failure {
        if (!streaming) {
            throw new Failure(-1, "no video");
        }
        Bitmap frame = Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888);
        frame.eraseColor(mView.mColor);
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new Failure(-2, writeError(e));
        }
        return new BaseJSONObject().put("code", 0).put("path", path).toString();
    }

    private static String writeError(IOException e) {
        return String.valueOf(e.getMessage()).contains("Permission denied") ? "storage permission denied" : String.valueOf(e.getMessage());
    }

    public void startPlayRecordMp4(String path, CameraPlayerListener listener, CameraPlayerRecordMp4Listener recordListener) {
        post(listener, () -> startRecording(mPreviewing, path, recordListener));
    }

    public void stopPlayRecordMp4(CameraPlayerListener listener) {
        post(listener, this::stopRecording);
    }

    public void startPlaybackRecordMp4(String path, CameraPlayerListener listener, CameraPlayerRecordMp4Listener recordListener) {
        post(listener, () -> startRecording(mPlaybacking, path, recordListener));
    }

    public void stopPlaybackRecordMp4(CameraPlayerListener listener) {
        post(listener, this::stopRecording);
    }

    /** Creates the file (empty: no video is encoded) and keeps it until the recording stops. */
    private String startRecording(boolean streaming, String path, CameraPlayerRecordMp4Listener recordListener) throws Failure {
        if (!streaming) {
            throw new Failure(-1, "no video");
        }
        if (mRecordPath != null) {
            throw new Failure(-10, "already recording");
        }
        try {
            new FileOutputStream(path).close();
        } catch (IOException e) {
            throw new Failure(-2, writeError(e));
        }
        mRecordPath = path;
        mRecordListener = recordListener;
        return ok();
    }

    private String stopRecording() throws Failure {
        if (mRecordPath == null) {
            throw new Failure(-1, "not recording");
        }
        String path = mRecordPath;
        endRecording(false);
        return new BaseJSONObject().put("code", 0).put("path", path).toString();
    }

    /** interrupted: the stream ended under the recording, which is kept and its listener told. */
    private void endRecording(boolean interrupted) {
        final CameraPlayerRecordMp4Listener recordListener = mRecordListener;
        mRecordPath = null;
        mRecordListener = null;
        if (interrupted && recordListener != null) {
            mHandler.post(() -> recordListener.RecordMp4Interrupt(1));
        }
    }

    // ---------------------------------------------------------------- talk

    public boolean IsVoicing() {
        return mVoicing;
    }

    public void startvoicetalk(CameraPlayerListener listener, CameraPlayerRecordVolumeListener volumeListener) {
        post(listener, () -> startTalk(volumeListener));
    }

    public void startVoiceTalkForVQE(CameraPlayerListener listener, CameraPlayerRecordVolumeListener volumeListener) {
        post(listener, () -> startTalk(volumeListener));
    }

    public void startVoiceTalkForVoiceBell(CameraPlayerListener listener, CameraPlayerRecordVolumeListener volumeListener) {
        post(listener, () -> startTalk(volumeListener));
    }

    /** Needs the microphone permission; the recorders record while the talk runs (see UtilRecord). */
    private String startTalk(CameraPlayerRecordVolumeListener volumeListener) throws Failure {
        camera();
        Context context = FenrofenSmartSdk.getContext();
        if (context == null || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            volumeListener.error("no microphone permission");
            throw new Failure(-2, "no microphone permission");
        }
        mVoicing = true;
        UtilRecord.talk(true);
        return ok();
    }

    public void stopvoicetalk(CameraPlayerListener listener) {
        post(listener, () -> {
            camera();
            mVoicing = false;
            UtilRecord.talk(false);
            return ok();
        });
    }

    /** Echo cancelling of the talk: 1 on, 0 off. */
    public void setEnableVQEVoice(int enable) {
        mVqe = enable;
    }

    // ---------------------------------------------------------------- recorded video

    public boolean IsPlaybacking() {
        return mPlaybacking;
    }

    /**
     * The camera's clips between two times (yyyyMMddHHmmss) as {"yyyyMMdd": ["HHmmss:seconds", ...]},
     * oldest first. A page stops once it passes 5000 characters; the next one is asked from the last
     * clip on.
     */
    public void getPlaybackByTime(String from, String to, CameraPlayerListener listener) {
        post(listener, () -> {
            List<long[]> clips = camera().recordings(parse(from), parse(to));
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US), time = new SimpleDateFormat("HHmmss", Locale.US);
            BaseJSONObject days = new BaseJSONObject();
            for (long[] clip : clips) {
                Date start = new Date(clip[0]);
                JSONArray list = days.optJSONArray(day.format(start));
                if (list == null) {
                    list = new JSONArray();
                    days.put(day.format(start), list);
                }
                list.put(time.format(start) + ":" + clip[1]);
                if (days.toString().length() > PAGE_LENGTH) {
                    break;
                }
            }
            return days.toString();
        });
    }

    /** Plays the clip that holds the time (yyyyMMddHHmmss); playing already answers stopListener with 10. */
    public void startPlaybackSd(PPSGLSurfaceView view, String time, CameraPlayerListener listener,
                                CameraPlayerVideoStopListener stopListener, int channel) {
        post(listener, () -> {
            camera();
            if (mPreviewing) {
                throw new Failure(-11, "live video playing");
            }
            if (mCamera.isAsleep()) {
                throw new Failure(-3, "asleep");
            }
            long position = clipAt(parse(time));
            if (mPlaybacking) {
                mHandler.post(() -> stopListener.onCameraPlayerVideoClosed(10));
            }
            mView = view;
            mPlaybacking = true;
            mPaused = false;
            mPlaybackPosition = position;
            mPlaybackClock = SystemClock.uptimeMillis();
            view.showFrame(PPSGLSurfaceView.COLOR_PLAYBACK);
            return ok();
        });
    }

    /** The time itself when a clip holds it, else the start of the next clip that day. */
    private long clipAt(long time) throws Failure {
        for (long[] clip : mCamera.recordings(time - 24 * 3600 * 1000L, time + 24 * 3600 * 1000L)) {
            if (time < clip[0] + clip[1] * 1000) {
                return Math.max(time, clip[0]);
            }
        }
        throw new Failure(-4, "nothing recorded");
    }

    /** command 0 seeks to the time in argument (yyyyMMddHHmmss), 1 pauses, 2 resumes. */
    public void sendPlaybackCmd(int command, Object argument, CameraPlayerListener listener,
                                CameraPlayerVideoSeekListener seekListener, boolean notify) {
        post(listener, () -> {
            camera();
            if (!mPlaybacking) {
                throw new Failure(-1, "not playing back");
            }
            if (command == 0) {
                mPlaybackPosition = clipAt(parse(String.valueOf(argument)));
                mPlaybackClock = SystemClock.uptimeMillis();
            } else if (command == 1 && !mPaused) {
                mPlaybackPosition = position();
                mPaused = true;
            } else if (command == 2 && mPaused) {
                mPlaybackClock = SystemClock.uptimeMillis();
                mPaused = false;
            } else if (command != 1 && command != 2) {
                throw new Failure(-2, "unknown command");
            }
            mHandler.post(seekListener::onCameraPlayerVideoSeek);
            return ok();
        });
    }

    private long position() {
        return mPaused ? mPlaybackPosition : mPlaybackPosition + SystemClock.uptimeMillis() - mPlaybackClock;
    }

    /** Playback position as seconds of its local wall time read as UTC; 0 when not playing back. */
    public long getPlaybackTime() {
        if (!mPlaybacking) {
            return 0;
        }
        long position = position();
        return (position + TimeZone.getDefault().getOffset(position)) / 1000;
    }

    public void stopPlaybackSd(CameraPlayerListener listener) {
        post(listener, () -> {
            camera();
            endPlayback();
            return ok();
        });
    }

    private void endPlayback() {
        if (mPlaybacking && mRecordPath != null) {
            endRecording(true);
        }
        if (mPlaybacking && mView != null) {
            mView.showFrame(PPSGLSurfaceView.COLOR_NO_STREAM);
        }
        mPlaybacking = false;
    }

    private static long parse(String time) throws Failure {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            throw new Failure(-2, "bad time " + time);
        }
    }

    // ---------------------------------------------------------------- settings on the camera

    /**
     * The camera's settings: motion_detect, decibel_alarm, sdcard, sd_event_store, sleep,
     * video_mirror, sleep_time and device.firmware_version.
     */
    public void getDeviceSettingParams(CameraPlayerListener listener) {
        post(listener, () -> {
            JSONObject props = camera().props();
            int[] card = mCamera.sdCard();
            JSONArray sleepTime;
            try {
                sleepTime = new JSONArray(props.optString(IotConstants.sleepTimeList, "[]"));
            } catch (JSONException e) {
                sleepTime = new JSONArray();
            }
            return new BaseJSONObject().put("motion_detect", motion(props))
                    .put("decibel_alarm", new BaseJSONObject().put("enable", props.optInt(IotConstants.soundDetEnable))
                            .put("threshold", 2 - props.optInt(IotConstants.soundDetSensitivity)))
                    .put("sdcard", new BaseJSONObject().put("status", card[0]).put("total_space", card[1] + "M").put("free_space", card[2] + "M"))
                    .put("sd_event_store", new BaseJSONObject().put("enable", props.optInt(IotConstants.sdRecordType) == 0 ? 1 : 0)
                            .put("duration", (props.optInt(IotConstants.sdRecordDuration) + 1) * 60))
                    .put("sleep", mCamera.sleepType()).put("video_mirror", props.optInt(IotConstants.rotateEnable))
                    .put("sleep_time", sleepTime)
                    .put("device", new BaseJSONObject().put("firmware_version", props.optString(IotConstants.firmwareVersion)))
                    .toString();
        });
    }

    /** Motion detection with the level as the player gives it: 6 low, 4 medium, 2 high. */
    private static JSONObject motion(JSONObject props) {
        int level = props.optInt(IotConstants.motionDetSensitivity);
        return new BaseJSONObject().put("enable", props.optInt(IotConstants.motionDetEnable)).put("alarmtype", 1)
                .put("sensitivity", level == 0 ? 6 : level == 1 ? 4 : 2);
    }

    /** type 2 motion detection, 5 formatting progress {"percent"}. */
    public void getdeviceparams(int type, CameraPlayerListener listener) {
        post(listener, () -> {
            if (type == 2) {
                return motion(camera().props()).toString();
            }
            if (type == 5) {
                return new BaseJSONObject().put("percent", camera().formatProgress()).toString();
            }
            throw new Failure(-2, "unknown setting " + type);
        });
    }

    /** type 0 mirror {"mirror": "0" or "1"}, 1 motion {"enable", "alarmtype", "sensitivity"}, 3 formats the card. */
    public void setdeviceparams(int type, String json, CameraPlayerListener listener) {
        post(listener, () -> {
            camera();
            try {
                if (type == 0) {
                    mCamera.set(IotConstants.rotateEnable, new JSONObject(json).optInt("mirror"));
                } else if (type == 1) {
                    JSONObject motion = new JSONObject(json);
                    int level = motion.optInt("sensitivity");
                    mCamera.set(IotConstants.motionDetEnable, motion.optInt("enable") == 1 ? 1 : 0,
                            IotConstants.motionDetSensitivity, level == 6 ? 0 : level == 4 ? 1 : 2);
                } else if (type == 3) {
                    mCamera.format();
                } else {
                    throw new Failure(-2, "unknown setting " + type);
                }
            } catch (JSONException e) {
                throw new Failure(-2, "bad setting " + json);
            } catch (CameraCloud.CloudException e) {
                throw new Failure(e.code, e.getMessage());
            }
            return ok();
        });
    }

    /** Sleep type: off, on, time or geographic. */
    public void setCameraSleepType(String type, CameraPlayerListener listener) {
        post(listener, () -> {
            camera();
            if (!SLEEP_TYPES.contains(type)) {
                throw new Failure(-2, "unknown sleep type " + type);
            }
            mCamera.set(IotConstants.sleepMode, SLEEP_TYPES.indexOf(type));
            return ok();
        });
    }

    /** Stores the sleep periods; a type given as text is set as the sleep type too. */
    public void setCameraSleepTime(Object type, ArrayList<SleepTimeInfo> periods, CameraPlayerListener listener) {
        post(listener, () -> {
            camera();
            if (type != null && !SLEEP_TYPES.contains(String.valueOf(type))) {
                throw new Failure(-2, "unknown sleep type " + type);
            }
            mCamera.set(IotConstants.sleepTimeList, JsonUtil.toJson(periods).toString());
            if (type != null) {
                mCamera.set(IotConstants.sleepMode, SLEEP_TYPES.indexOf(String.valueOf(type)));
            }
            return ok();
        });
    }

    /** Sound detection with the level as the player gives it: 2 low, 1 medium, 0 high. */
    public void setDecibelSensitivity(boolean enable, Integer threshold, CameraPlayerListener listener) {
        post(listener, () -> {
            camera().set(IotConstants.soundDetEnable, enable ? 1 : 0, IotConstants.soundDetSensitivity,
                    threshold == null ? 1 : 2 - Math.max(0, Math.min(2, threshold)));
            return ok();
        });
    }

    /** Recording on events (enable) or all the time, in clips of 60, 120 or 180 seconds. */
    public void setVideoRecordData(boolean enable, Integer duration, CameraPlayerListener listener) {
        post(listener, () -> {
            int length = duration == null ? 60 : duration;
            camera().set(IotConstants.sdRecordType, enable ? 0 : 1, IotConstants.sdRecordDuration,
                    length == 60 ? 0 : length == 120 ? 1 : 2);
            return ok();
        });
    }

    public void queryDeviceStorageStatus(StorageStatusListener listener) {
        mHandler.post(() -> {
            if (mCamera == null) {
                listener.PPFailureError(new BaseJSONObject().put("code", -1).put("msg", "not connected").toString());
                return;
            }
            int[] card = mCamera.sdCard();
            listener.PPSuccessHandler(new CameraSdCardInfo(card[0], card[1], card[2]));
        });
    }

    public void openLight() {
        if (mCamera != null) {
            mCamera.setLight(true);
        }
    }

    public void closeLight() {
        if (mCamera != null) {
            mCamera.setLight(false);
        }
    }

    public void openLock() {
        if (mCamera != null) {
            mCamera.unlock();
        }
    }

    public void openGate() {
        if (mCamera != null) {
            mCamera.openGate();
        }
    }
}
