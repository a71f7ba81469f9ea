/*
 * Base activity that shows and hides one progress dialog in response to local broadcasts. A screen
 * calls notify(), which broadcasts an intent whose action is the caller's class name. Each resumed
 * subclass registers a receiver for a fixed list of such names: a progress key opens a
 * ConnexionDialog and a success key dismisses it. The sender decides whether the dialog closes on
 * an outside touch and whether cancelling finishes the activity, and an optional timer dismisses
 * it automatically. The receiver is registered in onResume and removed in onPause, which also
 * cancels a showing dialog.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.smart.control.camera.ui.DioScannerActivity;
import com.melmelio.smart.control.cloud.AccountActivity;
import com.melmelio.smart.control.cloud.AccountCreationActivity;
import com.melmelio.smart.control.cloud.AuthenticatorActivity;
import com.melmelio.smart.control.switches.SwitchSettingsActivity;

public abstract class NotifierActivity extends AwoxActivity {

    public static String TAG = NotifierActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every NotifierActivity: set on resume and cleared on pause, and
     * the receiver drops broadcasts while it is false.
     */
    private static boolean mActive;

	public final static String KEY_PROGRESS_MESSAGE = "PROGRESS_MESSAGE";
	public final static String KEY_USER_MESSAGE = "USER_MESSAGE";
	public final static String KEY_SUCCEED_MESSAGE = "SUCCEED_MESSAGE";
    /**
     * Only the presence of this extra is checked; it makes the dialog close on an outside touch.
     */
    public final static String KEY_CANCEL_WITHOUT_DISPLAY = "CANCEL_WITHOUT_DISPLAY";
    /**
     * Seconds until the dialog is dismissed automatically; absent or 0 means no timeout.
     */
    public final static String KEY_CANCEL_TIMER = "CANCEL_TIMER";

    public static final String EXTRA_DEVICE_UUID = "device_uuid";
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_DEVICE_SNAPSHOT_URL = "snapshot_url";
    public static final String EXTRA_IS_DOORBELL_NOTIF = "is_doorbell_notif";
    public static final String EXTRA_CAMERA_CLICKED_NOTIF_TIMESTAMP = "camera_clicked_notif_timestamp";

    ConnexionDialog progressDialog;
    /**
     * Created with the activity on the main thread, so timeoutDismiss runs there.
     */
    final Handler handler = new Handler();

    final Runnable timeoutDismiss = new Runnable() {
        @Override
        public void run() {
            if (progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mActive) {
                if (intent.hasExtra(KEY_PROGRESS_MESSAGE)) {
                    // A progress request while a dialog is showing is ignored, so the existing
                    // dialog keeps its message and settings.
                    if (progressDialog!=null && progressDialog.isShowing())
                        return;

                    String message = context.getResources().getString(R.string.please_wait);
                    boolean normalCancel = false;
                    boolean finishCancel = false;
                    // A caller message wins and leaves both flags false, and notify with a message
                    // always sets this extra, even when the message is null. Otherwise
                    // DeviceControlActivity and DevicePIRControlActivity senders get outside-touch
                    // cancel plus finish on cancel, DeviceWizardActivity and DioScannerActivity
                    // senders get neither, and any other sender gets outside-touch cancel only.
                    if (intent.hasExtra(KEY_USER_MESSAGE)) {
                        message = intent.getStringExtra(KEY_USER_MESSAGE);
                    } else if (intent.getAction().equals(DeviceControlActivity.class.getName()) || intent.getAction().equals(DevicePIRControlActivity.class.getName())) {
                        normalCancel = true;
                        finishCancel = true;
                    } else if (intent.getAction().equals(DeviceWizardActivity.class.getName()) || intent.getAction().equals(DioScannerActivity.class.getName())) {
                        normalCancel = false;
                        message = context.getResources().getString(R.string.please_wait);
                    } else {
                        normalCancel = true;
                    }

                    progressDialog = new ConnexionDialog(NotifierActivity.this, message, normalCancel);
                    // This extra turns outside-touch cancel on even for wizard and scanner
                    // senders.
                    if (intent.hasExtra(KEY_CANCEL_WITHOUT_DISPLAY)){
                        progressDialog.setCanceledOnTouchOutside(true);
                    }else{
                        progressDialog.setCanceledOnTouchOutside(normalCancel);
                    }

                    int timer = intent.getIntExtra(KEY_CANCEL_TIMER, 0);
                    if(timer > 0) {
                        // Removing the pending timeout on dismiss stops it from closing a later
                        // dialog. Example: a timer of 5 posts timeoutDismiss 5000 ms ahead.
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                handler.removeCallbacks(timeoutDismiss);
                            }
                        });
                        handler.postDelayed(timeoutDismiss, timer * 1000);
                    }
                    // Set for every dialog; finishCancel decides whether cancelling also finishes
                    // the activity.
                    progressDialog.setOnCancelListener(new CancelListener(finishCancel));
                    // runOnUiThread runs the show at once when already on the UI thread, otherwise
                    // posts it there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();
                        }
                    });
                } else if (intent.hasExtra(KEY_SUCCEED_MESSAGE)) {
                    // Dismissing does not fire the cancel listener, so a success message never
                    // finishes the activity.
                    if (progressDialog!=null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Stores the activity in a static field shared by every instance; the recheck runnable passes
     * that field to checkAppRunning.
     */
    public static void setFrontEndActivity(Activity activity) {
        String pkgName = activity.getPackageName();
        mFrontEndActivity = activity;
    }

    @Override
    protected void onResume() {
        super.onResume();

        setFrontEndActivity(this);
        mActive = true;
        // Each filter matches the action notify() builds from the sender's exact class name, so
        // only these screens raise or close this activity's dialog; a subclass of one of them has
        // a different name and is not matched.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(DeviceSettingsActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mReceiverLocal, new IntentFilter(SwitchSettingsActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(DeviceControlActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(DevicePIRControlActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(GroupSettingsActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(DeviceWizardActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(SmartControlActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(AccountActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(AuthenticatorActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(LoginActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(AccountCreationActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(ControllerScannerActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(UpdatePopUpActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(PendingActionActivity.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
                new IntentFilter(DioScannerActivity.class.getName()));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // In kiosk mode the app check runs both when the activity is paused and when it is
        // stopped.
        if (SingletonApplication.INSTANCE.isKioskMode()) {
            checkAppRunning(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (SingletonApplication.INSTANCE.isKioskMode()) {
            checkAppRunning(this);
        }

        mActive = false;
        // One unregister call removes this receiver from every filter added in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);

        // Cancel, unlike dismiss, fires the CancelListener, so a dialog raised from a control
        // screen also finishes the activity when it is paused.
        if (progressDialog!=null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    /**
     * The notif key is added with value true and the receiver only checks its presence, so pass
     * KEY_PROGRESS_MESSAGE to open the dialog or KEY_SUCCEED_MESSAGE to close it.
     */
    public void notify(Context c, String notif) {
        Intent i = new Intent(c.getClass().getName());
        i.putExtra(notif, true);
        LocalBroadcastManager.getInstance(c).sendBroadcast(i);
    }

    /**
     * Always adds KEY_USER_MESSAGE, so the receiver uses this message instead of picking cancel
     * behaviour from the sender.
     */
    public void notify(Context c, String notif, String message) {
        notify(c,notif,message,false,0);
    }

    /**
     * timer is in seconds and is sent only when positive.
     */
    public void notify(Context c, String notif, String message, boolean cancelWithoutDisplay, int timer) {
        Intent i = new Intent(c.getClass().getName());
        i.putExtra(notif, true);
        i.putExtra(KEY_USER_MESSAGE, message);
        if (cancelWithoutDisplay) {
            i.putExtra(KEY_CANCEL_WITHOUT_DISPLAY,"true");
        }
        if (timer > 0) {
            i.putExtra(KEY_CANCEL_TIMER, timer);
        }
        LocalBroadcastManager.getInstance(c).sendBroadcast(i);
    }

    /**
     * With false, cancelling only closes the dialog; with true it also finishes the activity that
     * shows it.
     */
    class CancelListener implements DialogInterface.OnCancelListener {
        boolean finishOnCancel = false;

        CancelListener(boolean finishOnCancel){
            this.finishOnCancel = finishOnCancel;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (finishOnCancel)
                NotifierActivity.this.finish();
        }
    }

    private static void bringToFront(Activity ctx, int taskId) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static void bringToFront(Activity ctx) {
        int id = ctx.getTaskId();
        bringToFront(ctx, id);
    }

    /**
     * Set by setFrontEndActivity on every resume and read by the recheck runnable.
     */
    private static Activity mFrontEndActivity;
    private static Handler mHandler = new Handler();
    private static Runnable mRecheckFrontEndActivityRunnable = new Runnable() {
        @Override
        public void run() {
            checkAppRunning(NotifierActivity.mFrontEndActivity);
        }
    };

    public static void checkAppRunning(Activity activity) {
    }
}
