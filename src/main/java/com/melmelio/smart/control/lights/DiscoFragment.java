/*
 * Drives connected lights from microphone sound levels in a disco mode. A tap on the microphone
 * button checks RECORD_AUDIO, then toggleDiscoMode starts a repeating Timer heartbeat that writes
 * set_disco_mode to every controller, and a RecordingThread that is handed this fragment as its
 * AudioListener. updateAudioData turns each sound level into a hue or a brightness for each
 * light-type controller. The noise-filter SeekBar sets the level below which samples are ignored,
 * and two checkboxes pick color or brightness output. Stopping, including from onDestroyView,
 * cancels the heartbeat, writes 0 to the controllers and ends the recording thread.
 */
package com.melmelio.smart.control.lights;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.audio.AudioListener;
import com.melmelio.smart.control.lights.audio.RecordingThread;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoFragment extends DeviceControlFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, AudioListener {

    /**
     * Starting noise-filter threshold in dB. Samples whose gain is below it are dropped in
     * updateAudioData. It is public and not final, so whatever value it holds when an instance is
     * created seeds currentMinNoiseFilterLevel.
     */
    public static int DEFAULT_MIN_DB_LEVEL = -45;

    public static final int LAYOUT_ID = R.layout.fragment_disco;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_AUDIO = 1;

    /**
     * Loader ids that onCreateLoader, onLoadFinished and onLoaderReset branch on: 0 for the track
     * list, 1 for album art.
     */
    private static final int MEDIA_STORE_AUDIO_MEDIA = 0;
    private static final int MEDIA_STORE_AUDIO_ALBUMS = 1;

    private LinearLayout disabledLayout;
    private LinearLayout mainLayout;

    private Button browseMusicBtn;

    private MusicCursorAdapter mAdapter;

    /**
     * Heartbeat in seconds. It is both the value written with set_disco_mode and, times 1000, the
     * Timer period, so 30 gives one write every 30000 ms.
     */
    private int HEARTBEAT_FREQUENCY = 30;

    private RecordingThread mRecordingThread;
    private ImageView enableDiscoModeButton;
    /**
     * True while disco mode is on. toggleDiscoMode flips it, stopDiscoMode clears it, and onPause
     * reads it to decide whether to pause playback.
     */
    private boolean isDiscoModeEnabled= false;

    private CheckedTextView mColorModeCheckBox;
    private CheckedTextView mBrightnessModeCheckBox;

    private MediaPlayer mMediaPlayer;
    private boolean mPlaying;

    private Timer heartbeatTimer;

    private SeekBar noiseFilterSeekBar;
    /**
     * Negative dB threshold. The SeekBar shows its absolute value minus 30.
     */
    private int currentMinNoiseFilterLevel = DEFAULT_MIN_DB_LEVEL;

    /**
     * Controllers whose device reports isLight. updateAudioData and the mode checkboxes address
     * only these, while the heartbeat goes to every controller from getControllers().
     */
    ArrayList<DeviceController> lightOnlyControllers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mAdapter = new MusicCursorAdapter();

        View v = inflater.inflate(LAYOUT_ID, container, false);

        disabledLayout = v.findViewById(R.id.disabled_layout);
        mainLayout = v.findViewById(R.id.main_layout);

        enableDiscoModeButton = v.findViewById(R.id.enable_microphone_button);

        mBrightnessModeCheckBox = v.findViewById(R.id.brightness_mode);
        mColorModeCheckBox = v.findViewById(R.id.color_mode);

        browseMusicBtn = v.findViewById(R.id.browse_music_btn);
        browseMusicBtn.setOnClickListener(this);

        // The list is built only here, from mActivity's controllers at view creation.
        lightOnlyControllers = new ArrayList<>();
        for (DeviceController controller :
                mActivity.getControllers()) {
            if (controller.getDevice().isLight()) {
                lightOnlyControllers.add(controller);
            }
        }

        noiseFilterSeekBar = v.findViewById(R.id.noise_filer_seekbar);
        noiseFilterSeekBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.awox_green), PorterDuff.Mode.SRC_ATOP);
        // Progress 0..40 maps to thresholds of -30..-70 dB through progress = |threshold| - 30, so
        // the default -45 shows as 15.
        noiseFilterSeekBar.setMax(40);
        noiseFilterSeekBar.setProgress(Math.abs(currentMinNoiseFilterLevel) - 30);
        noiseFilterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reverse mapping, applied only when the thumb is released: progress 15 gives 45,
                // then -45 dB. Dragging without releasing leaves the threshold unchanged.
                int levelInSeekBar = seekBar.getProgress() + 30;
                currentMinNoiseFilterLevel = levelInSeekBar * -1;
            }
        });

        // When the activity asks to hide disco mode, the controls are replaced by the disabled
        // layout.
        if (mActivity.isHideDiscoMode()) {
            mainLayout.setVisibility(View.GONE);
            disabledLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            disabledLayout.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ending disco mode here keeps the heartbeat and the recording thread from running past
        // the view. It also writes set_disco_mode 0 to every controller, even if disco mode never
        // ran.
        stopDiscoMode();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Click listeners are attached here, after onCreateView has bound the view fields.
        enableDiscoModeButton.setOnClickListener(this);
        mBrightnessModeCheckBox.setOnClickListener(this);
        mColorModeCheckBox.setOnClickListener(this);

        // Color mode is preselected if at least one light lists a color property. Otherwise
        // brightness mode is forced, the color option is disabled, and both checkboxes are hidden.
        boolean colorLightPresent = false;
        for (DeviceController controller : lightOnlyControllers) {
            if (controller.getDevice().getProperties().contains("color")) {
                colorLightPresent = true;
            }
        }

        if (colorLightPresent) {
            mColorModeCheckBox.setChecked(true);
            mBrightnessModeCheckBox.setChecked(false);
            mColorModeCheckBox.setEnabled(true);
        } else {
            mBrightnessModeCheckBox.setChecked(true);
            mColorModeCheckBox.setChecked(false);
            mColorModeCheckBox.setEnabled(false);
            mColorModeCheckBox.setVisibility(View.GONE);
            mBrightnessModeCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback is paused on leaving only when disco mode is off. While disco mode runs, the
        // player keeps going.
        mPlaying = isPlaying();
        if (!isDiscoModeEnabled) {
            if (mPlaying) {
                pause();
            }

        }
    }

    @Override
    public void onConnected(final DeviceController controller) {
        super.onConnected(controller);
        // Fetch the current light mode
        controller.read("light_mode");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.browse_music_btn) {
            // Opens an external music player. If none is installed, the ActivityNotFoundException
            // is caught and a dialog reports it.
            try {
                startActivity(new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
            } catch (ActivityNotFoundException ex) {
                Log.e(getClass().getName(), "No activity found to play music");
                AlertDialog errorDialog = (new AlertDialog.Builder(getActivity())).setMessage(getString(R.string.no_music_player_found))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.e(getClass().getName(), "No activity found to play music displayed");
                            }
                        }).show();
            }
        } else if (view == enableDiscoModeButton) {
            // Runtime permission checks exist only from Android M. Older versions toggle directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasWriteContactsPermission = getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO);

                if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                    // The running flag is set before the prompt. onRequestPermissionsResult clears
                    // it if the grant fails and starts disco mode if it succeeds.
                    DeviceManager.getInstance().setDiscoModeRunning(true);
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_AUDIO);
                } else {
                    toggleDiscoMode();
                }
            } else {
                toggleDiscoMode();
            }
        } else if (view == mBrightnessModeCheckBox) {
            // The two checkboxes act as a radio pair: a click checks one and unchecks the other.
            mBrightnessModeCheckBox.setChecked(true);
            mColorModeCheckBox.setChecked(false);
        } else if (view == mColorModeCheckBox) {
            mColorModeCheckBox.setChecked(true);
            mBrightnessModeCheckBox.setChecked(false);
            // Switching to color mode first sets each light's brightness to 100, so the hues sent
            // afterwards arrive at full brightness.
            for (DeviceController controller :
                    lightOnlyControllers) {
                setBrightness(controller, 100);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_AUDIO: {
                // This matches only a single granted result. An empty result array matches neither
                // branch, so only the running flag is cleared.
                if (!Arrays.equals(grantResults, new int[]{PackageManager.PERMISSION_GRANTED})) {
                    DeviceManager.getInstance().setDiscoModeRunning(false);
                }
                // Granted starts disco mode. A first result of DENIED instead shows a
                // non-cancelable dialog whose OK button opens this app's settings screen.
                if (Arrays.equals(grantResults, new int[]{PackageManager.PERMISSION_GRANTED})) {
                    toggleDiscoMode();
                } else if (grantResults.length >= 1
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    AlertDialog errorDialog = (new AlertDialog.Builder(getActivity()))
                            .setMessage(getString(R.string.pop_up_disco_open_app_settings))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    openSettings();

                                }
                            }).setNegativeButton(android.R.string.cancel, null).setCancelable(false).show();
                }
            }
        }
    }

    private void openSettings() {
        // The package URI built from this app's package name selects this app's system details
        // screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Errors are handled like completion, which stops the player. Returning true tells
        // MediaPlayer the error was handled, so it does not call onCompletion a second time.
        onCompletion(mediaPlayer);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 queries external audio flagged IS_MUSIC, sorted by title, with the columns the
        // adapter binds. Loader 1 queries albums with their art paths. Any other id gets null.
        if (id == MEDIA_STORE_AUDIO_MEDIA) {
            String[] store_album_fields = {MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = store_album_fields;
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            String[] selectionArgs = null;
            String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

            CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);

            return cursorLoader;
        } else if (id == MEDIA_STORE_AUDIO_ALBUMS) {
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ALBUM_ART};

            return new CursorLoader(getActivity(), uri, projection, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == MEDIA_STORE_AUDIO_MEDIA) {
            // The track cursor becomes the adapter's rows, while the album cursor is kept apart
            // for thumbnail lookup.
            mAdapter.swapCursor(data);
        } else if (loader.getId() == MEDIA_STORE_AUDIO_ALBUMS) {
            mAdapter.changeAlbums(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == MEDIA_STORE_AUDIO_MEDIA) {
            mAdapter.swapCursor(null);
        } else if (loader.getId() == MEDIA_STORE_AUDIO_ALBUMS) {
            mAdapter.changeAlbums(null);
        }
    }

    /**
     * Binds track rows: ALBUM_ID goes to the thumbnail view, and TITLE and ARTIST go to the text
     * views. Album art comes from a second cursor, mAlbums, set through changeAlbums.
     */
    public class MusicCursorAdapter extends SimpleCursorAdapter {
        private Cursor mAlbums;

        private int mIdColumn;
        private int mAlbumArtColumn;

        MusicCursorAdapter() {
            super(getActivity(), R.layout.list_item_music, null,
                    new String[]{MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST}, new int[]{R.id.thumbnail, R.id.title, R.id.artist}, 0);

        }

        /**
         * Closes the cursor that the swap replaced.
         */
        void changeAlbums(Cursor cursor) {
            Cursor old = swapAlbums(cursor);
            if (old != null) {
                old.close();
            }
        }

        /**
         * Passing the current cursor again returns null, so changeAlbums never closes the cursor
         * still in use. Column indexes are cached per cursor and reset to -1 for null.
         */
        Cursor swapAlbums(Cursor cursor) {
            if (cursor == mAlbums) {
                return null;
            }

            Cursor oldCursor = mAlbums;
            mAlbums = cursor;
            if (cursor != null) {
                mIdColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                mAlbumArtColumn = mAlbums.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            } else {
                mIdColumn = -1;
                mAlbumArtColumn = -1;
            }

            // Rebinds the rows so thumbnails pick up the new album data.
            notifyDataSetChanged();
            return oldCursor;
        }

        @Override
        public void setViewImage(ImageView v, String value) {
            boolean thumbFound = false;
            if (mAlbums != null) {
                mAlbums.moveToFirst();
                while (!mAlbums.isAfterLast()) {
                    if (TextUtils.equals(mAlbums.getString(mIdColumn), value)) {
                        // On the first matching row, art is loaded with Picasso only if the path
                        // is non-null and the file exists. The loop stops there whether or not art
                        // was found.
                        String uri = mAlbums.getString(mAlbumArtColumn);
                        if (uri != null) {
                            File file = new File(uri);
                            if (file.exists()) {
                                Uri uriPath = Uri.fromFile(file);
                                try {
                                    Log.e(this, uri);
                                    Picasso.with(getContext())
                                            .load(uriPath)
                                            .into(v);
                                    thumbFound = true;
                                } catch (OutOfMemoryError outOfMemoryError) {
                                    outOfMemoryError.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    mAlbums.moveToNext();
                }
            }
            // Any miss falls back to the generic music icon: no album cursor, no match, no art
            // path, a missing file, or an OutOfMemoryError.
            if (!thumbFound) {
                v.setImageResource(R.drawable.ic_music);
            }
        }
    }

    /**
     * The heartbeat timer starts first and fires at once, then audio capture begins.
     */
    private void startDiscoMode() {
        startHeartbeatTimer();
        startRecordingThead();
    }

    private void stopDiscoMode() {
        isDiscoModeEnabled = false;
        DeviceManager.getInstance().setDiscoModeRunning(false);
        final int drawable = R.drawable.ic_icons8_mute_unmute;
        enableDiscoModeButton.setImageResource(drawable);
        stopHeartbeatTimer();
        stopRecordingThead();
    }

    private void startRecordingThead() {
        // Any previous thread is stopped first, so only one recording thread is held at a time.
        stopRecordingThead();

        mRecordingThread = new RecordingThread(this);
        mRecordingThread.start();


    }

    private void stopRecordingThead() {
        if (mRecordingThread != null) {
            // Both the stop request and the listener reset happen before the reference is dropped.
            mRecordingThread.stopRunning();
            mRecordingThread.setAudioListener(null);
            mRecordingThread = null;
        }
    }

    private void startHeartbeatTimer() {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each period, every controller gets set_disco_mode with the heartbeat seconds as
                // its value, not only the light controllers.
                for (DeviceController controller : getControllers()) {
                    controller.write("set_disco_mode", HEARTBEAT_FREQUENCY);
                }
            }
        };
        heartbeatTimer = new Timer();
        // A delay of 0 and a period of 30000 ms: the first write is immediate.
        heartbeatTimer.schedule(timerTask, 0, HEARTBEAT_FREQUENCY * 1000);
    }

    private void stopHeartbeatTimer() {
        // The timer is cancelled but the field is kept. The next start creates a new Timer.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        // The zero write runs even when no timer was ever started.
        for (DeviceController controller : getControllers()) {
            controller.write("set_disco_mode", 0);
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Turning off sets the mute icon and clears the flags, then stopDiscoMode cancels the timer
     * and the thread. Turning on sets the microphone icon, logs a DiscoMode analytics event, marks
     * disco mode running in DeviceManager, and starts the heartbeat and recording.
     */
    private void toggleDiscoMode() {
        if (isDiscoModeEnabled) {
            isDiscoModeEnabled = false;
            final int drawable = R.drawable.ic_icons8_mute_unmute;
            enableDiscoModeButton.setImageResource(drawable);
            DeviceManager.getInstance().setDiscoModeRunning(false);
            stopDiscoMode();
        } else {
            isDiscoModeEnabled = true;
            final int drawable = R.drawable.ic_icons8_microphone;
            enableDiscoModeButton.setImageResource(drawable);
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
            firebaseAnalytics.logEvent("DiscoMode", null);
            DeviceManager.getInstance().setDiscoModeRunning(true);
            startDiscoMode();
        }
    }

    /**
     * MediaPlayer throws IllegalStateException when called in an invalid state. These wrappers
     * print it and carry on.
     */
    private void pause() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void stop() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when there is no player or when the player rejects the query.
     */
    private boolean isPlaying() {
        if (mMediaPlayer != null) {
            try {
                return mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * One HSV buffer is reused for every color computed in updateAudioData.
     */
    float[] hsv = new float[3];

    @Override
    public void updateAudioData(short[] mBuffer, double gain, double minGain, double maxGain) {
        // Noise filter: with a -45 threshold, a gain of -50 is ignored and a gain of -40 passes.
        if (gain < currentMinNoiseFilterLevel) {
            return;
        }

        // Normalizes the gain into the reported range: a gain of -20 with a range of -60..0 gives
        // 40/60, about 0.67.
        double level = ((gain - minGain) / (maxGain - minGain));
        for (DeviceController controller : lightOnlyControllers) {
            if (mColorModeCheckBox.isChecked()) {
                // The level maps to a hue across 0..360 at full saturation and value, so 0.67
                // gives hue 240, a blue. Every light gets the same color.
                hsv[0] = (float) level * 360;
                hsv[1] = 1;
                hsv[2] = 1;
                final int color = Color.HSVToColor(hsv);
                controller.write("color", color);
                // The button tint is posted with runOnUiThread so the view changes on the UI
                // thread. It is skipped below Lollipop or when mActivity is null.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableDiscoModeButton.setColorFilter(color);
                        }
                    });
                }
            } else {
                // Brightness mode sends the level as a percent: 0.667 becomes 66 after truncation.
                setBrightness(controller, (int) (level * 100.));
            }
        }
    }

    private void setBrightness(DeviceController controller, int brightness) {
        // Uses the light_mode values that onConnected requests. Mode 0 writes white_brightness, 1
        // writes color_brightness, and any other mode writes nothing. With no cached mode, the
        // device properties decide, preferring white_brightness. A device with neither property
        // gets no write.
        Object[] mode = controller.getValues("light_mode");

        if (mode != null) {
            if (((int) mode[0]) == 0) {
                controller.write("white_brightness", brightness);
            } else if (((int) mode[0]) == 1) {
                controller.write("color_brightness", brightness);
            }
        } else {
            if (controller.getDevice().getProperties().contains("white_brightness")) {
                controller.write("white_brightness", brightness);
            } else if (controller.getDevice().getProperties().contains("color_brightness")) {
                controller.write("color_brightness", brightness);
            }
        }
    }
}
