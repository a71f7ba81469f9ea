/*
 * Handles an uncaught exception by launching the splash screen with a crash flag and then ending
 * the process.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.melmelio.smart.control.common.Log;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = MyExceptionHandler.class.getSimpleName();

    private Activity mActivity;
    private PendingIntent mIntent;

    public MyExceptionHandler(Activity activity, PendingIntent intent) {
        mActivity = activity;
        mIntent = intent;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "uncaughtException catch");
        Intent intent = new Intent(mActivity, SplashScreenActivity.class);
        intent.putExtra("crash", true);
        // These flags start the splash screen in a new task and clear the existing one, so the
        // crashed activities are not shown again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
        System.exit(2);
    }
}
