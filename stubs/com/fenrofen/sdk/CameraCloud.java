package com.fenrofen.sdk;

import android.content.Context;
import android.os.SystemClock;

import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.DeviceAlarmMessage;
import com.fenrofen.sdk.callback.IMessageCallback;
import com.fenrofen.sdk.common.IotConstants;
import com.fenrofen.sdk.json.BaseJSONObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the camera maker's cloud and, behind it, the cameras themselves: an in-memory server
 * that lives as long as the process. UserRequestManager is the app's side of it (every method there
 * takes the logged-in account, whose app session it checks at the app's cloud), CameraPlayer
 * reaches a camera through reach(), and the "camera side" methods at the end are what a camera or
 * its maker sends on its own (a run plays that side through them). It holds no licences: it answers
 * isLicense false for every camera and binds none, so an account only holds the cameras it already
 * held (installed()). Error codes and texts are those of com.fenrofen.sdk.common.ProtocalConstants.
 * Only the main thread touches it.
 */
public final class CameraCloud {

    public static final int OK = 1001;
    public static final int ERR_PARAMETER = 1003;
    public static final int ERR_NOT_SERVED = 1005;
    public static final int ERR_NOT_EXIST = 1007;
    public static final int ERR_ALREADY_FRIENDS = 1010;
    public static final int ERR_DEVICE_EXISTS = 1013;
    public static final int ERR_PASSWORD = 1017;
    public static final int ERR_NO_ACCOUNT = 1018;
    public static final int ERR_ADD_YOURSELF = 1022;
    public static final int ERR_LOGIN = 1023;
    public static final int ERR_NO_PERMISSION = 1033;
    public static final int ERR_OFFLINE = 1035;
    public static final int ERR_TOKEN = 1037;
    public static final int ERR_NOT_FRIEND = 1040;

    /** Name of the in-memory MQTT broker, given as the MQTT host with a login. */
    public static final String MQTT_BROKER = "camera-cloud-broker";
    /** Seconds a pairing token stays valid. */
    static final int TOKEN_LIFETIME = 600;
    /** How long formatting a card and installing firmware take on a stand-in camera, in ms. */
    static final long FORMAT_TIME = 4000;
    static final long UPGRADE_TIME = 10000;
    /** System message kinds. */
    static final int MSG_FRIEND_REQUEST = 1;
    static final int MSG_SHARE_REQUEST = 2;

    /** A refused request: code and text as the SDK callbacks pass them on. */
    public static class CloudException extends Exception {
        public final int code;

        public CloudException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Account {
        final int id;
        final String name;
        final String password;
        String nickName;
        String pushToken;
        final Map<Integer, String> friends = new LinkedHashMap<>();
        final Set<String> shareContacts = new LinkedHashSet<>();

        Account(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.nickName = "";
        }
    }

    /** Friend or share request waiting for the addressee. */
    static final class SystemMessage {
        final long id;
        final int kind;
        final int to;
        final int from;
        final long deviceId;

        SystemMessage(long id, int kind, int to, int from, long deviceId) {
            this.id = id;
            this.kind = kind;
            this.to = to;
            this.from = from;
            this.deviceId = deviceId;
        }

        JSONObject toJson() {
            return new BaseJSONObject().put("msgID", id).put("msgType", kind).put("userID", from).put("deviceID", deviceId);
        }
    }

    private static final class Token {
        final int userId;
        final long issued;
        String snNum = "";

        Token(int userId, long issued) {
            this.userId = userId;
            this.issued = issued;
        }
    }

    /** A camera as the cloud knows it; the player reads and changes its settings directly. */
    public static final class Camera {
        final CameraInfo info;
        final long deviceId;
        int ownerId;
        String hostKey;
        String name;
        boolean online = true;
        boolean light;
        long lastUnlock;
        long lastGateOpen;
        int panSpeed;
        int tiltSpeed;
        String bellCall;
        long bellHeartBeat;
        String otaVersion;
        long otaStart;
        long recordingSince;
        long formatStart = -1;
        final Set<Integer> sharedWith = new LinkedHashSet<>();
        final Set<Integer> pushOff = new LinkedHashSet<>();
        final BaseJSONObject props = new BaseJSONObject();
        final Map<String, JSONObject> shadows = new HashMap<>();
        final List<DeviceAlarmMessage> alarms = new ArrayList<>();
        private final List<Runnable> watchers = new ArrayList<>();

        Camera(CameraInfo found, long deviceId) {
            info = copy(found);
            this.deviceId = deviceId;
            info.setDeviceID(String.valueOf(deviceId));
            String version = found.getVersion() == null ? "" : found.getVersion();
            props.put(IotConstants.firmwareVersion, version).put(IotConstants.firmwareCode, found.getTp() + "-" + version)
                    .put(IotConstants.macAddress, "").put(IotConstants.powerType, found.getDevTypeID() == 5 ? 0 : 1)
                    .put(IotConstants.batteryPercent, 100).put(IotConstants.chargeStatus, 0)
                    .put(IotConstants.sdStatus, 0).put(IotConstants.sdCapacity, "0")
                    .put(IotConstants.sdRecordType, 0).put(IotConstants.sdRecordDuration, 0)
                    .put(IotConstants.motionDetEnable, 0).put(IotConstants.motionDetSensitivity, 1)
                    .put(IotConstants.pirDetEnable, 0).put(IotConstants.pirDetSensitivity, 1)
                    .put(IotConstants.soundDetEnable, 0).put(IotConstants.soundDetSensitivity, 1)
                    .put(IotConstants.rotateEnable, 0).put(IotConstants.ledEnable, 1)
                    .put(IotConstants.sleepMode, 0).put(IotConstants.sleepTimeList, "[]")
                    .put(IotConstants.wirelessChimeEnable, 0).put(IotConstants.OTAUpgradeTotal, 0);
            recordingSince = now();
        }

        public String getSnNum() {
            return info.getSnNum();
        }

        /** The camera's own settings and readings, with the card and upgrade figures brought up to date. */
        public BaseJSONObject props() {
            if (otaVersion != null) {
                long total = Math.min(100, (SystemClock.uptimeMillis() - otaStart) * 100 / UPGRADE_TIME);
                props.put(IotConstants.OTAUpgradeTotal, (int) total);
                if (total == 100) {
                    props.put(IotConstants.firmwareVersion, otaVersion)
                            .put(IotConstants.firmwareCode, info.getTp() + "-" + otaVersion).put(IotConstants.OTAUpgradeStatus, 0);
                    otaVersion = null;
                }
            }
            formatProgress();
            int used = 0;
            for (long[] clip : recordings(recordingSince, now())) {
                used += clip[1] / 8;
            }
            boolean card = props.optInt(IotConstants.sdStatus) != 0;
            props.put(IotConstants.sdRemainingCapacity, card ? String.valueOf(Math.max(0, props.optInt(IotConstants.sdCapacity) - used)) : "0");
            try {
                return new BaseJSONObject(props.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Changes settings given as key, value pairs and tells the watchers. */
        public BaseJSONObject set(Object... keyValues) {
            BaseJSONObject changed = new BaseJSONObject();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                props.put((String) keyValues[i], keyValues[i + 1]);
                changed.put((String) keyValues[i], keyValues[i + 1]);
            }
            changed();
            return changed;
        }

        private void changed() {
            for (Runnable watcher : new ArrayList<>(watchers)) {
                watcher.run();
            }
        }

        public boolean isOnline() {
            return online;
        }

        public void watch(Runnable watcher) {
            watchers.add(watcher);
        }

        public void unwatch(Runnable watcher) {
            watchers.remove(watcher);
        }

        public boolean hasPtz() {
            return info.getPtz() > 0 || info.getPwm() > 0;
        }

        public void setPtz(int pan, int tilt) {
            panSpeed = pan;
            tiltSpeed = tilt;
        }

        public void setLight(boolean on) {
            light = on;
        }

        public void unlock() {
            lastUnlock = now();
        }

        public void openGate() {
            lastGateOpen = now();
        }

        /** Sleep type name from the stored index: off, on, time or geographic. */
        public String sleepType() {
            String[] types = {"off", "on", "time", "geographic"};
            int index = props.optInt(IotConstants.sleepMode);
            return index >= 0 && index < types.length ? types[index] : "off";
        }

        /** Asleep when switched to "on", or to "time" inside an enabled period of today. */
        public boolean isAsleep() {
            String type = sleepType();
            if (type.equals("on")) {
                return true;
            }
            if (!type.equals("time")) {
                return false;
            }
            Calendar now = Calendar.getInstance();
            int day = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            try {
                JSONArray periods = new JSONArray(props.optString(IotConstants.sleepTimeList, "[]"));
                for (int i = 0; i < periods.length(); i++) {
                    JSONObject period = periods.getJSONObject(i);
                    JSONArray repeat = period.optJSONArray("repeat");
                    boolean today = false;
                    for (int d = 0; repeat != null && d < repeat.length(); d++) {
                        today |= repeat.getInt(d) == day;
                    }
                    int start = minutes(period.optString("start_time")), stop = minutes(period.optString("stop_time"));
                    boolean inside = start <= stop ? minute >= start && minute < stop : minute >= start || minute < stop;
                    if (period.optBoolean("enable") && today && start >= 0 && stop >= 0 && inside) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /** SD card as the player reports it: status, total and free MB. */
        public int[] sdCard() {
            BaseJSONObject now = props();
            return new int[]{now.optInt(IotConstants.sdStatus), now.optInt(IotConstants.sdCapacity),
                    now.optInt(IotConstants.sdRemainingCapacity)};
        }

        /** Starts formatting; after FORMAT_TIME the card is empty and in use again. */
        public void format() throws CloudException {
            if (props.optInt(IotConstants.sdStatus) == 0) {
                throw new CloudException(ERR_NOT_EXIST, "no SD card");
            }
            formatStart = SystemClock.uptimeMillis();
            set(IotConstants.sdStatus, 3);
        }

        /** Progress of the last formatting in percent. */
        public int formatProgress() {
            if (formatStart < 0) {
                return 100;
            }
            int percent = (int) Math.min(100, (SystemClock.uptimeMillis() - formatStart) * 100 / FORMAT_TIME);
            if (percent == 100) {
                formatStart = -1;
                recordingSince = now();
                set(IotConstants.sdStatus, 1);
            }
            return percent;
        }

        /**
         * Clips on the card between two wall times (ms), as {start ms, seconds}. Recording all the time
         * cuts clips of the chosen length from the last format on; recording on events keeps one clip
         * per alarm. Nothing while there is no card or it is being formatted.
         */
        public List<long[]> recordings(long from, long to) {
            List<long[]> clips = new ArrayList<>();
            formatProgress();
            if (props.optInt(IotConstants.sdStatus) != 1) {
                return clips;
            }
            long length = (props.optInt(IotConstants.sdRecordDuration) + 1) * 60L;
            long end = Math.min(to, now());
            if (props.optInt(IotConstants.sdRecordType) == 1) {
                for (long start = recordingSince; start < end; start += length * 1000) {
                    if (start + length * 1000 > from) {
                        clips.add(new long[]{start, Math.min(length, (end - start) / 1000)});
                    }
                }
            } else {
                for (int i = alarms.size() - 1; i >= 0; i--) {
                    long start = parseDate(alarms.get(i).getCreateDate());
                    if (start >= recordingSince && start >= from && start < end) {
                        clips.add(new long[]{start, Math.min(length, Math.max(1, (now() - start) / 1000))});
                    }
                }
            }
            return clips;
        }
    }

    private static final CameraCloud sInstance = new CameraCloud();

    private final Map<Integer, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Camera> mCameras = new LinkedHashMap<>();
    private final Map<String, Token> mTokens = new HashMap<>();
    private final List<SystemMessage> mSystemMessages = new ArrayList<>();
    private final Map<String, JSONObject> mFirmware = new HashMap<>();
    private final Map<Integer, IMessageCallback> mSubscribers = new HashMap<>();
    private int mNextUserId = 10001;
    private long mNextDeviceId = 100001;
    private long mNextMessageId = 1;

    public static CameraCloud get() {
        return sInstance;
    }

    // ---------------------------------------------------------------- accounts

    /** Logs in; an account name seen for the first time is opened with that password. */
    Account signIn(String name, String password) throws CloudException {
        if (name == null || name.isEmpty()) {
            throw new CloudException(ERR_PARAMETER, "The parameter is null");
        }
        Account account = byName(name);
        if (account == null) {
            account = new Account(mNextUserId++, name, password == null ? "" : password);
            mAccounts.put(account.id, account);
        } else if (!account.password.equals(password == null ? "" : password)) {
            throw new CloudException(ERR_PASSWORD, "Incorrect password");
        }
        return account;
    }

    Account account(int id) {
        return mAccounts.get(id);
    }

    Account byName(String name) {
        for (Account account : mAccounts.values()) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    private Account existing(String name) throws CloudException {
        Account account = byName(name);
        if (account == null) {
            throw new CloudException(ERR_NO_ACCOUNT, "This account is not exist");
        }
        return account;
    }

    JSONObject describe(Account account) {
        return new BaseJSONObject().put("userID", account.id).put("userAccount", account.name).put("nickName", account.nickName);
    }

    /**
     * The name of the app's user whose session token it is, asked of the app's cloud (the
     * parse_server_url and parse_application_id settings); null for an unknown token.
     */
    static String appUser(String sessionToken) {
        Context context = FenrofenSmartSdk.getContext();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(setting(context, "parse_server_url") + "users/me").openConnection();
            connection.setRequestProperty("X-Parse-Application-Id", setting(context, "parse_application_id"));
            connection.setRequestProperty("X-Parse-Session-Token", String.valueOf(sessionToken));
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("username", null);
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static String setting(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** Where MQTT messages for the user go; null ends the subscription. */
    public void subscribe(int userId, IMessageCallback sink) {
        if (sink == null) {
            mSubscribers.remove(userId);
        } else {
            mSubscribers.put(userId, sink);
        }
    }

    // ---------------------------------------------------------------- pairing

    String issueToken(Account me) {
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        mTokens.put(token, new Token(me.id, now()));
        return token;
    }

    int leftTime(String token) {
        Token entry = mTokens.get(token);
        return entry == null ? 0 : (int) Math.max(0, TOKEN_LIFETIME - (now() - entry.issued) / 1000);
    }

    /** Bind state of cameras a search found: 1 bound to the account, 2 to nobody, 3 to another account. */
    ArrayList<CameraInfo> checkStatus(Account me, List<CameraInfo> found) {
        ArrayList<CameraInfo> result = new ArrayList<>();
        for (CameraInfo info : found) {
            if (info == null || info.getSnNum() == null || info.getSnNum().isEmpty()) {
                continue;
            }
            Camera camera = record(info);
            CameraInfo answer = copy(info);
            answer.setAddStatus(camera.ownerId == me.id ? 1 : camera.ownerId == 0 ? 2 : 3);
            result.add(answer);
        }
        return result;
    }

    /** A camera that took a pairing token reaching the cloud with it: the token names it from then on. */
    public void provision(String token, CameraInfo info) {
        Token entry = token == null ? null : mTokens.get(token);
        if (entry != null && leftTime(token) > 0) {
            record(info);
            entry.snNum = info.getSnNum();
        }
    }

    /** Which camera took a pairing token. This cloud holds no licences, so isLicense is always false. */
    JSONObject provisioningStatus(String token) throws CloudException {
        Token entry = mTokens.get(token);
        if (entry == null || leftTime(token) == 0) {
            throw new CloudException(ERR_TOKEN, "Qr code is invalid, please retrieve it again");
        }
        return new BaseJSONObject().put("tokenInfo", new BaseJSONObject().put("token", token)
                .put("userId", String.valueOf(entry.userId)).put("deviceId", entry.snNum).put("isLicense", false));
    }

    // ---------------------------------------------------------------- cameras

    private Camera record(CameraInfo info) {
        Camera camera = mCameras.get(info.getSnNum());
        if (camera == null) {
            camera = new Camera(info, mNextDeviceId++);
            mCameras.put(info.getSnNum(), camera);
        }
        return camera;
    }

    /** Binding needs the camera's licence, and this cloud holds none: every camera is refused. */
    Camera bind(Account me, CameraInfo info, String name) throws CloudException {
        throw new CloudException(ERR_NO_PERMISSION, "No licence for the device " + (info == null ? "" : info.getSnNum()));
    }

    /**
     * The cloud's own record of a camera that a phone of the account installed earlier (the account
     * opened with that password if new): the account owns it under that name, with a new host key.
     */
    public Camera installed(String account, String password, CameraInfo info, String name) throws CloudException {
        Camera camera = record(info);
        camera.ownerId = signIn(account, password).id;
        camera.hostKey = UUID.randomUUID().toString();
        camera.name = name;
        return camera;
    }

    /** Removes the camera from its owner, or a shared camera from the account it is shared with. */
    void unbind(Account me, String id) throws CloudException {
        Camera camera = visible(me, id);
        if (camera.ownerId == me.id) {
            camera.ownerId = 0;
            camera.hostKey = null;
            camera.sharedWith.clear();
            camera.pushOff.clear();
            camera.alarms.clear();
        } else {
            camera.sharedWith.remove(me.id);
        }
    }

    /** The account's cameras, owned first, then those shared with it. */
    List<CameraInfo> cameras(Account me) {
        List<CameraInfo> list = new ArrayList<>();
        for (Camera camera : mCameras.values()) {
            if (camera.ownerId == me.id) {
                list.add(describe(camera, me));
            }
        }
        for (Camera camera : mCameras.values()) {
            if (camera.ownerId != 0 && camera.sharedWith.contains(me.id)) {
                list.add(describe(camera, me));
            }
        }
        return list;
    }

    CameraInfo describe(Camera camera, Account me) {
        CameraInfo info = copy(camera.info);
        info.setHostKey(camera.hostKey);
        info.setUserID(camera.ownerId);
        info.setUserAccount(camera.ownerId == 0 ? null : mAccounts.get(camera.ownerId).name);
        info.setAsFriend(camera.ownerId != me.id);
        info.setSleep(camera.sleepType());
        return info;
    }

    /** A camera the account owns or has been shared, by serial number or device id. */
    Camera visible(Account me, String id) throws CloudException {
        Camera camera = find(id);
        if (camera == null || camera.ownerId == 0 || (camera.ownerId != me.id && !camera.sharedWith.contains(me.id))) {
            throw new CloudException(ERR_NOT_EXIST, "Data is not exist");
        }
        return camera;
    }

    /** A camera the account owns. */
    Camera owned(Account me, String id) throws CloudException {
        Camera camera = visible(me, id);
        if (camera.ownerId != me.id) {
            throw new CloudException(ERR_NO_PERMISSION, "You do not have permission");
        }
        return camera;
    }

    /** A camera the account owns and that is online, for settings that go to the camera. */
    Camera reachable(Account me, String id) throws CloudException {
        Camera camera = owned(me, id);
        if (!camera.online) {
            throw new CloudException(ERR_OFFLINE, "The device is offline");
        }
        return camera;
    }

    private Camera find(String id) {
        if (id == null) {
            return null;
        }
        Camera camera = mCameras.get(id);
        for (Iterator<Camera> it = mCameras.values().iterator(); camera == null && it.hasNext(); ) {
            Camera next = it.next();
            if (String.valueOf(next.deviceId).equals(id)) {
                camera = next;
            }
        }
        return camera;
    }

    /**
     * The camera behind a player connection: bound, reached with its current host key, and online.
     */
    public Camera reach(String snNum, String hostKey) throws CloudException {
        Camera camera = snNum == null ? null : mCameras.get(snNum);
        if (camera == null || camera.ownerId == 0 || camera.hostKey == null || !camera.hostKey.equals(hostKey)) {
            throw new CloudException(ERR_NO_PERMISSION, "You do not have permission");
        }
        if (!camera.online) {
            throw new CloudException(ERR_OFFLINE, "The device is offline");
        }
        return camera;
    }

    // ---------------------------------------------------------------- messages

    /** The camera's alarms, newest first. */
    List<DeviceAlarmMessage> alarms(Account me, String id) throws CloudException {
        return new ArrayList<>(visible(me, id).alarms);
    }

    void markRead(Account me, String id) throws CloudException {
        for (DeviceAlarmMessage message : visible(me, id).alarms) {
            message.setRead(true);
        }
    }

    /** Deletes alarms of the account's own cameras and its system messages; unknown ids are skipped. */
    void deleteMessages(Account me, List<Long> ids) throws CloudException {
        if (ids == null || ids.isEmpty()) {
            throw new CloudException(ERR_PARAMETER, "The parameter is null");
        }
        for (Camera camera : mCameras.values()) {
            if (camera.ownerId == me.id) {
                for (Iterator<DeviceAlarmMessage> it = camera.alarms.iterator(); it.hasNext(); ) {
                    if (ids.contains(it.next().getMsgID())) {
                        it.remove();
                    }
                }
            }
        }
        for (Iterator<SystemMessage> it = mSystemMessages.iterator(); it.hasNext(); ) {
            SystemMessage message = it.next();
            if (message.to == me.id && ids.contains(message.id)) {
                it.remove();
            }
        }
    }

    JSONArray systemMessages(Account me) {
        JSONArray list = new JSONArray();
        for (SystemMessage message : mSystemMessages) {
            if (message.to == me.id) {
                list.put(message.toJson());
            }
        }
        return list;
    }

    /** Answers the request of the given kind from an account, removing it. */
    SystemMessage takeRequest(Account me, int kind, long from, long deviceId) throws CloudException {
        for (Iterator<SystemMessage> it = mSystemMessages.iterator(); it.hasNext(); ) {
            SystemMessage message = it.next();
            if (message.to == me.id && message.kind == kind && message.from == from
                    && (kind != MSG_SHARE_REQUEST || message.deviceId == deviceId)) {
                it.remove();
                return message;
            }
        }
        throw new CloudException(ERR_NOT_EXIST, "Data is not exist");
    }

    // ---------------------------------------------------------------- friends and sharing

    void requestFriend(Account me, String name) throws CloudException {
        Account other = existing(name);
        if (other.id == me.id) {
            throw new CloudException(ERR_ADD_YOURSELF, "Can not add yourself");
        }
        if (me.friends.containsKey(other.id)) {
            throw new CloudException(ERR_ALREADY_FRIENDS, "Is already friends");
        }
        mSystemMessages.add(new SystemMessage(mNextMessageId++, MSG_FRIEND_REQUEST, other.id, me.id, 0));
    }

    void dealFriend(Account me, long from, boolean agree) throws CloudException {
        takeRequest(me, MSG_FRIEND_REQUEST, from, 0);
        Account other = mAccounts.get((int) from);
        if (agree && other != null) {
            me.friends.put(other.id, other.name);
            other.friends.put(me.id, me.name);
        }
    }

    void deleteFriend(Account me, String name) throws CloudException {
        Account other = existing(name);
        if (me.friends.remove(other.id) == null) {
            throw new CloudException(ERR_NOT_FRIEND, "It is not your friend");
        }
        other.friends.remove(me.id);
    }

    void renameFriend(Account me, String name, String mark) throws CloudException {
        Account other = existing(name);
        if (!me.friends.containsKey(other.id)) {
            throw new CloudException(ERR_NOT_FRIEND, "It is not your friend");
        }
        me.friends.put(other.id, mark);
    }

    JSONArray friends(Account me) {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, String> friend : me.friends.entrySet()) {
            list.put(new BaseJSONObject().put("userID", friend.getKey()).put("userAccount", mAccounts.get(friend.getKey()).name)
                    .put("nickName", friend.getValue()));
        }
        return list;
    }

    /** Shares an owned camera with another account. */
    void share(Account me, String id, String name) throws CloudException {
        Camera camera = owned(me, id);
        Account other = existing(name);
        if (other.id == me.id) {
            throw new CloudException(ERR_ADD_YOURSELF, "Can not add yourself");
        }
        camera.sharedWith.add(other.id);
        me.shareContacts.add(other.name);
    }

    void unshare(Account me, String id, String name) throws CloudException {
        Camera camera = owned(me, id);
        if (!camera.sharedWith.remove(existing(name).id)) {
            throw new CloudException(ERR_NOT_EXIST, "Device has been unshared");
        }
    }

    /** Accounts an owned camera is shared with. */
    JSONArray shareList(Account me, String id) throws CloudException {
        JSONArray list = new JSONArray();
        for (int userId : owned(me, id).sharedWith) {
            list.put(describe(mAccounts.get(userId)));
        }
        return list;
    }

    /** Cameras the account shares with others (mine) or has been shared by others. */
    JSONArray shares(Account me, boolean mine) {
        JSONArray list = new JSONArray();
        for (Camera camera : mCameras.values()) {
            boolean match = mine ? camera.ownerId == me.id && !camera.sharedWith.isEmpty()
                    : camera.ownerId != 0 && camera.sharedWith.contains(me.id);
            if (match) {
                list.put(new BaseJSONObject().put("deviceID", String.valueOf(camera.deviceId)).put("snNum", camera.getSnNum())
                        .put("deviceName", camera.name).put("userAccount", mAccounts.get(camera.ownerId).name));
            }
        }
        return list;
    }

    /** Cameras the account shares with one friend. */
    JSONArray sharedWith(Account me, String name) throws CloudException {
        Account other = existing(name);
        JSONArray list = new JSONArray();
        for (Camera camera : mCameras.values()) {
            if (camera.ownerId == me.id && camera.sharedWith.contains(other.id)) {
                list.put(new BaseJSONObject().put("deviceID", String.valueOf(camera.deviceId)).put("snNum", camera.getSnNum()));
            }
        }
        return list;
    }

    /** Accounts the camera was shared with before, whose name contains the search text. */
    JSONArray shareContacts(Account me, String search) {
        JSONArray list = new JSONArray();
        for (String name : me.shareContacts) {
            if (search == null || name.contains(search)) {
                list.put(describe(byName(name)));
            }
        }
        return list;
    }

    void forgetShareContact(Account me, String name) throws CloudException {
        if (!me.shareContacts.remove(name)) {
            throw new CloudException(ERR_NOT_EXIST, "Data is not exist");
        }
    }

    JSONObject searchAccount(String name) throws CloudException {
        return describe(existing(name));
    }

    /** Asks the owner of a camera found on the local network to share it. */
    void requestShare(Account me, String snNum) throws CloudException {
        Camera camera = find(snNum);
        if (camera == null || camera.ownerId == 0) {
            throw new CloudException(ERR_NOT_EXIST, "Data is not exist");
        }
        if (camera.ownerId == me.id || camera.sharedWith.contains(me.id)) {
            throw new CloudException(ERR_DEVICE_EXISTS, "Device is already exist");
        }
        mSystemMessages.add(new SystemMessage(mNextMessageId++, MSG_SHARE_REQUEST, camera.ownerId, me.id, camera.deviceId));
    }

    void dealShare(Account me, long from, long deviceId, boolean agree) throws CloudException {
        takeRequest(me, MSG_SHARE_REQUEST, from, deviceId);
        Camera camera = owned(me, String.valueOf(deviceId));
        if (agree && mAccounts.containsKey((int) from)) {
            camera.sharedWith.add((int) from);
        }
    }

    // ---------------------------------------------------------------- firmware

    /** The newest firmware published for the camera's product tp, compared with its code's version. */
    JSONObject checkFirmware(String firmwareCode, String tp) {
        String current = firmwareCode == null ? "" : firmwareCode.substring(firmwareCode.lastIndexOf('-') + 1);
        JSONObject offer = mFirmware.get(tp);
        boolean newer = offer != null && compareVersions(offer.optString("serVersion"), current) > 0;
        return new BaseJSONObject().put("isUpgrade", newer ? 1 : 0).put("updateVersion", newer && offer.optBoolean("forced") ? "y" : "n")
                .put("devUrl", newer ? offer.optString("devUrl") : "").put("serVersion", newer ? offer.optString("serVersion") : "")
                .put("versionDesc", newer ? offer.optString("versionDesc") : "");
    }

    /** Starts installing the firmware published for the camera at that address, done after UPGRADE_TIME; props() shows the progress. */
    JSONObject upgrade(Account me, String id, String url) throws CloudException {
        Camera camera = reachable(me, id);
        JSONObject offer = mFirmware.get(camera.info.getTp());
        if (offer == null || !offer.optString("devUrl").equals(url)) {
            throw new CloudException(ERR_PARAMETER, "The parameter is null");
        }
        camera.otaVersion = offer.optString("serVersion");
        camera.otaStart = SystemClock.uptimeMillis();
        return camera.set(IotConstants.OTAUpgradeStatus, 1, IotConstants.OTAUpgradeTotal, 0);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- camera side

    /** A camera going on or off line; its owner and sharers get MQTT message 101 or 102. */
    public void setOnline(String snNum, boolean online) {
        Camera camera = mCameras.get(snNum);
        if (camera == null || camera.online == online) {
            return;
        }
        camera.online = online;
        camera.changed();
        String message = new BaseJSONObject().put("msgid", online ? 101 : 102)
                .put("data", new BaseJSONObject().put("deviceID", snNum)).toString();
        push(camera, message, false);
    }

    /**
     * A camera reporting an alarm (type 6 sound, any other movement). It is kept only when the
     * camera is bound, online and has that detection switched on, and pushed as MQTT message 103 to
     * the accounts that did not close the camera's alarm push; returns the message or null.
     */
    public DeviceAlarmMessage raiseAlarm(String snNum, int type, String imageUrl) {
        Camera camera = mCameras.get(snNum);
        if (camera == null || camera.ownerId == 0 || !camera.online) {
            return null;
        }
        boolean enabled = type == 6 ? camera.props.optInt(IotConstants.soundDetEnable) == 1
                : camera.props.optInt(IotConstants.motionDetEnable) == 1 || camera.props.optInt(IotConstants.pirDetEnable) == 1;
        if (!enabled) {
            return null;
        }
        DeviceAlarmMessage message = new DeviceAlarmMessage(mNextMessageId++, camera.deviceId,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now())), imageUrl == null ? "" : imageUrl, type);
        camera.alarms.add(0, message);
        push(camera, new BaseJSONObject().put("msgid", 103).put("data", new BaseJSONObject().put("deviceID", snNum)
                .put("deviceName", camera.name == null ? "" : camera.name)).toString(), true);
        return message;
    }

    /** The maker publishing firmware for a product tp. */
    public void publishFirmware(String tp, String version, String url, String description, boolean forced) {
        mFirmware.put(tp, new BaseJSONObject().put("serVersion", version).put("devUrl", url)
                .put("versionDesc", description).put("forced", forced));
    }

    // ---------------------------------------------------------------- helpers

    /** Sends an MQTT message to the camera's owner and sharers that are connected. */
    private void push(Camera camera, String message, boolean alarm) {
        List<Integer> users = new ArrayList<>();
        if (camera.ownerId != 0) {
            users.add(camera.ownerId);
            users.addAll(camera.sharedWith);
        }
        for (int userId : users) {
            IMessageCallback sink = mSubscribers.get(userId);
            if (sink != null && !(alarm && camera.pushOff.contains(userId))) {
                sink.messageArrived(message);
            }
        }
    }

    static CameraInfo copy(CameraInfo from) {
        CameraInfo info = new CameraInfo();
        info.setSnNum(from.getSnNum());
        info.setDeviceUUID(from.getDeviceUUID());
        info.setTp(from.getTp());
        info.setVersion(from.getVersion());
        info.setDevTypeID(from.getDevTypeID());
        info.setProtocolVersion(from.getProtocolVersion());
        info.setVer(from.getVer());
        info.setSpp(from.getSpp());
        info.setPwm(from.getPwm());
        info.setPtz(from.getPtz());
        info.setDeviceID(from.getDeviceID());
        return info;
    }

    private static int minutes(String time) {
        String[] parts = time == null ? new String[0] : time.split(":");
        try {
            return parts.length == 2 ? Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static long parseDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }
}
