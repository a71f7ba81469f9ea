package com.melmelio.core.fenrofen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melmelio.core.fenrofen.common.RequestBitmapListener;
import com.melmelio.smart.control.common.Log;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.json.BaseJSONObject;
import com.ppstrong.ppsplayer.CameraPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the camera screens: files, dates, language, manifest meta-data, snapshots
 * fetched from an address, and the camera player last connected.
 */
public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();
    private static final int BITMAP_TIMEOUT = 15000;

    /** The player of the camera last connected; push messages act on it. */
    private static CameraPlayer sCameraPlayer;

    /**
     * Makes the folder and its parents. Returns true when the folder exists afterwards.
     */
    public static boolean createFolders(String path) {
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "createFolders failed:" + path);
        }
        return folder.isDirectory();
    }

    /**
     * Deletes the file if there is one. A null or empty path does nothing.
     */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.isFile() && !file.delete()) {
            Log.e(TAG, "deleteFile failed:" + path);
        }
    }

    /**
     * Fetches the picture at the address on a background thread and hands it to the listener on
     * the main thread. An address that cannot be read, or whose content is not a picture, goes to
     * onError with code -1.
     */
    public static void getBitmapUrl(final String url, final RequestBitmapListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(BITMAP_TIMEOUT);
                    connection.setReadTimeout(BITMAP_TIMEOUT);
                    InputStream in = connection.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    error = bitmap == null ? "no picture at " + url : null;
                } catch (IOException | IllegalArgumentException e) {
                    error = e.toString();
                }
                final Bitmap result = bitmap;
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (result != null) {
                            listener.onSuccess(result);
                        } else {
                            listener.onError(-1, message);
                        }
                    }
                });
            }
        }, "camera-bitmap").start();
    }

    /**
     * The connection text the camera player needs to reach the camera: its serial number, cloud id,
     * host key and protocol version, as JSON.
     */
    public static String getCameraString(CameraInfo cameraInfo) {
        return new BaseJSONObject()
                .put("snNum", cameraInfo.getSnNum())
                .put("deviceID", cameraInfo.getDeviceID())
                .put("hostKey", cameraInfo.getHostKey())
                .put("protocolVersion", cameraInfo.getProtocolVersion())
                .toString();
    }

    /**
     * The time given in seconds since 1970, or the current time when negative, as
     * yyyyMMdd_HHmmss in the local zone (used in file names).
     */
    public static String getDateTime(int seconds) {
        Date date = seconds < 0 ? new Date() : new Date(seconds * 1000L);
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }

    /**
     * The language the app shows, as a two-letter code ("en", "fr"...), "en" if none is set.
     */
    public static String getLangType(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null || TextUtils.isEmpty(locale.getLanguage()) ? "en" : locale.getLanguage();
    }

    /**
     * A meta-data value of the application in the manifest, as text; null when absent.
     */
    public static String getMataData(String key, Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object value = info.metaData != null ? info.metaData.get(key) : null;
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMataData failed:" + e.getMessage());
            return null;
        }
    }

    /**
     * The player of the camera last connected, or a player not connected to any camera.
     */
    public static CameraPlayer getCameraPlayer() {
        if (sCameraPlayer == null) {
            sCameraPlayer = new CameraPlayer();
        }
        return sCameraPlayer;
    }

    public static void setCameraPlayer(CameraPlayer cameraPlayer) {
        sCameraPlayer = cameraPlayer;
    }
}
