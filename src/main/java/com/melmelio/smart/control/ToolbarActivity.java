/*
 * Base activity for screens with a toolbar: onCreate asks the subclass for its layout, makes the
 * toolbar the action bar with a back-navigation handler, and fetches the shared database helper
 * and device scanner. It darkens the status bar while an action mode is active and restores it
 * afterwards. It gates the change-photo dialog behind the storage permission, deferring the dialog
 * to onResume once access is granted. One reusable progress dialog is shown and hidden around the
 * password reset request.
 */
package com.melmelio.smart.control;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.util.Arrays;

public abstract class ToolbarActivity extends NotifierActivity {

    // ************************************************************************************************
    // PROTECTED ATTRIBUTES
    // ************************************************************************************************

    protected final static int REQUEST_PERMISSION_STORAGE = 1;

    protected Toolbar mToolbar;
    /**
     * Holds the first action mode that started; later starts while it is set neither replace it
     * nor touch the status bar.
     */
    protected ActionMode mActionMode;
    /**
     * Status bar color saved when an action mode starts, restored on finish and then reset to 0.
     */
    protected int mStatusBarColor;
    protected DatabaseHelper mHelper;
    protected DeviceScanner mDeviceScanner;
    /**
     * Non-null only between showProgressDialog and hideProgressDialog, which keeps at most one
     * such dialog open.
     */
    protected ProgressDialog mProgressDialog;

    // ************************************************************************************************
    // PRIVATE ATTRIBUTES
    // ************************************************************************************************

    private boolean showChangePhotoDialog = false;

    // ************************************************************************************************
    // PUBLIC METHODS
    // ************************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass sets its layout before the toolbar lookup below; a layout without
        // R.id.toolbar leaves mToolbar null, and each toolbar use here checks for that.
        setContentView();

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        if  (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tags the toolbar with 1 before going back so code reached from onBackPressed
                    // can tell the press came from the navigation button; onResume clears the tag.
                    if (getToolbar() != null)
                        getToolbar().setTag(1);

                    onBackPressed();
                }
            });
        }

        mHelper = DatabaseHelper.getInstance(getApplicationContext());
        mDeviceScanner =  DeviceScanner.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set by onRequestPermissionsResult on a granted storage request; the flag is cleared
        // first so later resumes do not show the dialog again.
        if (showChangePhotoDialog) {
            showChangePhotoDialog = false;
            ChangePhotoDialogFragment dialog = ChangePhotoDialogFragment.instantiate();
            dialog.show(getSupportFragmentManager(), null);
        }

        if (getToolbar() != null)
            getToolbar().setTag(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        // Only the first action mode saves the color, so a nested start cannot overwrite the saved
        // value with the already darkened one.
        if (mActionMode == null) {
            mActionMode = mode;

            Window window = getWindow();
            mStatusBarColor = WindowCompat.getStatusBarColor(window);
            WindowCompat.setStatusBarColor(window, ResourcesCompat.getColor(getResources(), R.color.action_mode_dark, null));
        }
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);

        if (mActionMode != null) {
            mActionMode = null;
            Window window = getWindow();
            WindowCompat.setStatusBarColor(window, mStatusBarColor);
            mStatusBarColor = 0;
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public int getStatusBarColor() {
        return mStatusBarColor;
    }

    public void askChangePhotoDialog() {
        // Below API 23 the dialog opens directly; from 23 on, a missing permission is requested
        // first and the dialog waits for onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
            }
            else {
                ChangePhotoDialogFragment dialog = ChangePhotoDialogFragment.instantiate();
                dialog.show(getSupportFragmentManager(), null);
            }
        }
        else {
            ChangePhotoDialogFragment dialog = ChangePhotoDialogFragment.instantiate();
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // new int[1] is {0}, which equals PERMISSION_GRANTED, so only a single granted result
        // matches: {0} sets the flag, {-1} or an empty array does not.
        if (requestCode == REQUEST_PERMISSION_STORAGE && Arrays.equals(grantResults, new int[1])) {
            showChangePhotoDialog = true;
        }
    }

    public void showProgressDialog() {
        // Does nothing while finishing or while a dialog is already up; the dialog is not
        // cancelable, so hideProgressDialog must close it.
        if (!isFinishing() && mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getText(R.string.please_wait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        // Nulling the field lets the next showProgressDialog create a fresh dialog; with none
        // shown this does nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void requestPasswordReset(String email) {
        showProgressDialog();
        // The callback hides the progress dialog, then shows a confirmation alert on success, a
        // toast for a connection failure or unknown email, and for any other code a Crashlytics
        // record, an error log and a generic toast.
        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {

            @Override
            public void done(ParseException e) {
                hideProgressDialog();
                if (e == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ToolbarActivity.this)
                            .setMessage(R.string.reset_sent)
                            .setPositiveButton(android.R.string.ok, null);
                    builder.show();
                } else {
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        Toast.makeText(ToolbarActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                    } else if (e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                        hideProgressDialog();
                        Toast.makeText(ToolbarActivity.this, R.string.popup_no_account, Toast.LENGTH_SHORT).show();
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e(getClass().getName(), "onResetPassword() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText(ToolbarActivity.this, R.string.popup_reset_password_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void refreshUpgradeNumber() {

    }

    // ************************************************************************************************
    // ABSTRACT METHODS
    // ************************************************************************************************

    protected abstract void setContentView();
}
