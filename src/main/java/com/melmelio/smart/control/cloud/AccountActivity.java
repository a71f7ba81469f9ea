/*
 * Runs the account screen for the signed-in Parse user, where they can edit their first and last
 * name, change their password, set the newsletter option, log out, delete the account, and request
 * their data once the L4H cloud is reachable. onCreate reads the cached user into the name fields
 * and starts a background fetch. save() validates the names and saves them. The password dialog
 * from loadDialogLayout leads to modifyPwd, which logs in again with the old password and only
 * then calls savePwd. Logout and account deletion both end in resetApp, which finishes the
 * activity with RESULT_OK and KEY_ACTION_DELETE set to true. The receiver is registered in
 * onResume and unregistered in onPause, logOut or onDeleteAccount, and mDoneCalled lets the logout
 * callback or its timeout run the logout work only once.
 */
package com.melmelio.smart.control.cloud;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.smart.control.L4HConnectionChecker;
import com.melmelio.smart.control.L4HConnectionListener;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.NotifierActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.db.PreferencesHelper;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.GravatarImageView;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Timer;

/**
 * The activity is its own listener for several sources: a text watcher for both name fields, the
 * click listener of the log-out button, the callback of the delete-account and reset-password
 * dialogs, and the L4H listener handed to L4HConnectionChecker.
 */
public class AccountActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, DeleteAccountDialogFragment.OnDeleteAccountListener, CustomDialogFragment.OnResetPasswordListener, L4HConnectionListener
{

    /**
     * Layout inflated by the setContentView() override below.
     */
    public static final int LAYOUT_ID                     = R.layout.activity_account;
    /**
     * resetApp puts this extra with the value true into the result intent, after both logout and
     * account deletion.
     */
    public static final String KEY_ACTION_DELETE          = "ACTION";

    /**
     * Keys for the name fields' text in the saved instance state; onCreate restores from them on
     * recreation instead of using the user's stored values.
     */
    private static final String KEY_FIRST_NAME            = "first_name";
    private static final String KEY_LAST_NAME             = "last_name";
    /**
     * Returned unchanged from onRegisterScanner; it holds one scanner name.
     */
    private static final String[] SCANNERS                = new String[] { "BLE_SCANNER" };

    /**
     * Set once in onCreate. The logout callback and the delete callback read this reference after
     * Parse has logged out or deleted the user.
     */
    private ParseUser mParseUser;

    private TextInputLayout mFirstName;
    private TextInputLayout mLastName;
    private Button mUpdatePwd;
    private Button mRequestInfo;
    private TextInputLayout mOldPwd;
    private EditText mOldPwdEdit;
    /**
     * The three show flags track whether each password field is unmasked. The toggle buttons flip
     * them, and loadDialogLayout resets them to false for every new dialog.
     */
    private boolean mShowOldPwd = false;
    /**
     * Set to true in modifyPwd only after the login with the old password succeeds, and cleared
     * when the old-password field loses focus with text in it.
     */
    private boolean mOldPwdVerified = false;
    private TextInputLayout mNewPwd;
    private EditText mNewPwdEdit;
    private boolean mShowNewPwd = false;
    /**
     * Recomputed when the OK button is pressed and when either new-password field loses focus. It
     * is true only when the new password passes Authenticator.isPasswordValid and equals the
     * confirmation text.
     */
    private boolean mNewPwdVerified = false;
    private TextInputLayout mCheckNewPwd;
    private EditText mCheckNewPwdEdit;
    private boolean mShowCheckNewPwd = false;
    private CheckBox mNewsletter;

    /**
     * Guards the logout callback, which both Parse and mLogoutTimeout can invoke. The first call
     * sets it and does the work; later calls do nothing. logOut resets it before each attempt.
     */
    private boolean mDoneCalled = false;

    /**
     * Registered in onResume for the DATA_CHANGED action. It reloads the newsletter box from the
     * settings table and the names from the cached user, then rebuilds the menu so the "lock"
     * check in onCreateOptionsMenu runs again.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] projection = new String[] { "newsletter_opt_in" };
            Cursor cursor = mHelper.query("settings", projection, null, null, null);
            // Only the first row is read. With no rows the checkbox keeps its current state.
            if (cursor.moveToNext()) {
                // A stored 1 checks the box; any other value unchecks it.
                mNewsletter.setChecked(cursor.getInt(cursor.getColumnIndex("newsletter_opt_in")) == 1);
            }
            cursor.close();
            // The name fields are refreshed only when there is a user and both layouts hold an
            // EditText.
            if (mParseUser != null && mFirstName.getEditText() != null && mLastName.getEditText() != null) {
                mFirstName.getEditText().setText(mParseUser.getString("firstName"));
                mLastName.getEditText().setText(mParseUser.getString("lastName"));
            }
            invalidateOptionsMenu();
        }
    };

    private LogOutCallback mLogoutCallback = new LogOutCallback()
    {
        @Override
        public void done(ParseException e)
        {
            // The Parse callback and the timeout can both reach this point. Whichever arrives
            // first does the work; the other finds the flag already set.
            if (!mDoneCalled) {
                mDoneCalled = true;
                // Cancels the pending timeout posted by logOut, so a Parse callback that arrives
                // in time stops a second call from being queued.
                mFirstName.removeCallbacks(mLogoutTimeout);
                String email = null;
                // Parse has cleared its current user before calling back, so the address comes
                // from the user this screen was opened for.
                if ( mParseUser != null ) {
                    email = mParseUser.getEmail();
                }
                FirebaseAnalytics.getInstance(SmartControlApplication.getContext())
                        .logEvent("Logout", null);
                AccountUtils.mIsLoggedOut = true;
                // Turns off automatic sync only for the device account whose name equals the
                // user's email. When email is null, no name matches and no account is changed.
                Account[] accounts = AccountManager.getInstance(AccountActivity.this).getAccountsByType("com.chacon.mychacon");
                for ( Account account : accounts ) {
                    if ( account.name.equals( email ) ) {
                        ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                        break;
                    }
                }
                // resetApp clears local state and finishes the activity; FenrofenUtils.logout runs
                // after it.
                resetApp();
                FenrofenUtils.logout();
            }
        }
    };

    /**
     * logOut posts this 5000 ms after starting the Parse logout. It calls the callback with a null
     * error so the local logout still completes if Parse never answers. The mDoneCalled guard
     * stops a late Parse callback from repeating it.
     */
    private Runnable mLogoutTimeout = new Runnable() {
        @Override
        public void run() {
            Log.e(AccountActivity.this, "mLogoutTimeout");
            mLogoutCallback.done(null);
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // When no user is signed in, the views are still wired below before the null check calls
        // finish().
        mParseUser = ParseUser.getCurrentUser();
        GravatarImageView photo = (GravatarImageView) findViewById( R.id.profile_photo );
        mFirstName = (TextInputLayout) findViewById( R.id.first_name );
        mLastName = (TextInputLayout) findViewById( R.id.last_name );
        mUpdatePwd = (Button) findViewById( R.id.update_pwd );
        mRequestInfo = (Button) findViewById( R.id.request_info );

        photo.setDefaultImageResId( R.drawable.profile_photo );

        // Any edit in either name field reaches afterTextChanged, which clears the errors that
        // save() set.
        mFirstName.getEditText().addTextChangedListener(this);
        mLastName.getEditText().addTextChangedListener(this);

        findViewById( R.id.log_out ).setOnClickListener( this );
        mUpdatePwd.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Each click inflates a fresh dialog view, which also replaces the password field
                // references used by the listeners below.
                View view = loadDialogLayout();
                final AlertDialog dialog = new AlertDialog.Builder( AccountActivity.this )
                        .setView( view )
                        .setTitle( R.string.change_pwd )
                        .setNegativeButton( android.R.string.cancel, null )
                        .setPositiveButton( android.R.string.ok, null )
                        .create();
                dialog.show();
                // The listener is attached after show() because the dialog's buttons exist only
                // once it is shown. Replacing the button's click listener keeps the dialog open
                // when validation fails, because the null listener passed to setPositiveButton
                // would otherwise dismiss it on every press.
                Button positive = dialog.getButton( AlertDialog.BUTTON_POSITIVE );
                positive.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        String newPwd = mNewPwdEdit.getText().toString();
                        // Example: a new password that passes the validity check but differs from
                        // the confirmation gives false here, and the else branch below puts the
                        // mismatch error on the confirmation field.
                        mNewPwdVerified = Authenticator.isPasswordValid(newPwd) && newPwd.equals(mCheckNewPwdEdit.getText().toString());
                        if (!mNewPwdVerified) {
                            // An invalid new password is reported first. The mismatch error shows
                            // only when the new password itself is valid.
                            if (!Authenticator.isPasswordValid(newPwd)) {
                                mNewPwd.setError(getString(R.string.password_requirement));
                            } else {
                                mCheckNewPwd.setError(getString(R.string.password_confirmation_incorrect));
                            }
                            return;
                        }
                        // When there is no network, a toast is shown and the dialog stays open so
                        // the user can try again.
                        if ( InternetUtils.isInternetAvailable( AccountActivity.this ) ) {
                            modifyPwd(dialog);
                        } else {
                            Toast.makeText(AccountActivity.this, R.string.popup_network_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } );
            }
        } );
        mRequestInfo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                ReportInfoDialogFragment dialogFragment = ReportInfoDialogFragment.instantiate(mParseUser.getEmail());
                dialogFragment.show(getSupportFragmentManager(), null);
            }
        } );
        // A long press fetches the FCM registration token and shows it in a dialog. On failure it
        // only logs a warning. Returning true consumes the long press.
        mRequestInfo.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(NotifierActivity.TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();

                                new AlertDialog.Builder( AccountActivity.this )
                                        .setTitle("Device Token")
                                        .setMessage(token)
                                        .show();
                            }
                        });
                return true;
            }
        });

        mToolbar.setNavigationIcon( R.drawable.ic_arrow_back );

        // finish() does not return early, so the newsletter setup at the end of onCreate still
        // runs for a null user.
        if ( mParseUser == null ) {
            finish();
        }
        else {
            String email = mParseUser.getEmail();
            photo.setEmailAddress( email );
            setTitle( email );

            if ( AccountUtils.hasNetworkConnection( this ) ) {
                // The server copy overwrites the name fields when it arrives, even after the
                // saved-state restore below has filled them, so unsaved edits restored after
                // recreation can be replaced.
                mParseUser.fetchInBackground( new GetCallback<ParseUser>() {
                    @Override
                    public void done( ParseUser user, ParseException e ) {
                        if ( user != null ) {
                            mFirstName.getEditText().setText( user.getString( "firstName" ) );
                            mLastName.getEditText().setText( user.getString( "lastName" ) );
                        }
                    }
                } );
            }

            // On first creation the fields take the cached user's values. On recreation they take
            // the text saved in onSaveInstanceState, with an empty string when a key is absent.
            if ( savedInstanceState == null ) {
                mFirstName.getEditText().setText( mParseUser.getString( "firstName" ) );
                mLastName.getEditText().setText( mParseUser.getString( "lastName" ) );
            }
            else {
                mFirstName.getEditText().setText( savedInstanceState.getString( KEY_FIRST_NAME, "" ) );
                mLastName.getEditText().setText( savedInstanceState.getString( KEY_LAST_NAME, "" ) );
            }
        }

        mNewsletter = (CheckBox) findViewById( R.id.newsletter_cb );
        // The checkbox starts from the stored preference. save() and savePwd write it back after
        // their Parse save completes.
        mNewsletter.setChecked(PreferencesHelper.isNewsletterChecked(mHelper));
    }

    @Override
    protected void setContentView()
    {
        setContentView( LAYOUT_ID );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Stores the fields' current text, saved or not, under the keys that onCreate reads back.
        outState.putString( KEY_FIRST_NAME, mFirstName.getEditText().getText().toString() );
        outState.putString( KEY_LAST_NAME, mLastName.getEditText().getText().toString() );
    }

    @Override
    public String[] onRegisterScanner()
    {
        return SCANNERS;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        GatewareManager gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
        // When the cloud is already connected, the request-info button is enabled at once.
        // Otherwise it is greyed out and disabled, and the first connection check is posted 2000
        // ms later.
        if (gatewareManager != null && gatewareManager.isL4HCloudConnected()) {
            mRequestInfo.setTextColor(ContextCompat.getColor(SmartControlApplication.getContext(), R.color.white));
            mRequestInfo.setEnabled(true);
        } else {
            mRequestInfo.setTextColor(ContextCompat.getColor(SmartControlApplication.getContext(), R.color.light_grey));
            mRequestInfo.setEnabled(false);
            mRequestInfo.postDelayed(mCheckL4HCloudConnection, 2000);
        }

        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered on every resume and paired with the unregister in onPause.
        registerReceiver( mReceiver, filter );
    }

    @Override
    protected void onPause()
    {
        // Runs before super.onPause(), as the save and delete callbacks also do when their
        // operation finishes.
        notify(AccountActivity.this, "SUCCEED_MESSAGE");
        super.onPause();
        // mCheckL4HCloudConnection reposts itself, so removing the pending copy here ends the
        // polling chain while the screen is paused.
        mRequestInfo.removeCallbacks(mCheckL4HCloudConnection);
        // The try/catch covers the case where logOut or onDeleteAccount already unregistered the
        // receiver.
        try {
            unregisterReceiver(mReceiver);
        } catch(IllegalArgumentException e) {
            Log.e(this, "mReceiver already unregister");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mFirstName.getEditText().removeTextChangedListener( this );
        mLastName.getEditText().removeTextChangedListener( this );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.activity_account, menu );
        // When the user's "lock" flag is set, the delete item is disabled. With no user, the item
        // stays enabled.
        boolean limitedFeaturesMode = ( mParseUser != null && mParseUser.getBoolean( "lock" ) );
        if ( limitedFeaturesMode )
            menu.findItem( R.id.menu_delete ).setEnabled( false );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() ) {
            case R.id.menu_save:
                save();
                break;
            case R.id.menu_delete:
                delete();
                break;
            default:
                break;
        }
        // Each selection also goes to the superclass, including save and delete.
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {

    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // An edit in either field clears the errors on both fields.
        mFirstName.setErrorEnabled(false);
        mLastName.setErrorEnabled(false);
    }

    @Override
    public void onClick(View v)
    {
        // Only the log-out button uses this activity as its click listener; other ids are ignored.
        switch ( v.getId() ) {
            case R.id.log_out:
                logOut();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeleteAccount(){
        // Called by DeleteAccountDialogFragment after the user confirms.
        notify(AccountActivity.this, "PROGRESS_MESSAGE");

        // The email is captured before deletion because the callback needs it to find the matching
        // device account.
        final String email = mParseUser.getEmail();

        // Unregistered without a try/catch. onPause catches the IllegalArgumentException its own
        // unregister call then raises.
        unregisterReceiver(mReceiver);
        // The Smart Lock credential is removed before the server deletion starts, whatever the
        // deletion's outcome.
        deleteSmartLockCredential();

        mParseUser.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // Runs for every outcome, before the error code is checked.
                AccountActivity.this.notify(AccountActivity.this, "SUCCEED_MESSAGE");
                // A successful deletion does the same cleanup as logout, turning off account sync
                // and calling resetApp then FenrofenUtils.logout, but sets mDeletedAccount instead
                // of mIsLoggedOut.
                if ( e == null ) {
                    Account[] accounts = AccountManager.getInstance(AccountActivity.this).getAccountsByType("com.chacon.mychacon");
                    for ( Account account : accounts ) {
                        if ( account.name.equals( email ) ) {
                            ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                            break;
                        }
                    }
                    FirebaseAnalytics.getInstance(SmartControlApplication.getContext())
                            .logEvent("DeleteAccount", null);
                    AccountUtils.mDeletedAccount = true;
                    resetApp();
                    FenrofenUtils.logout();
                }
                else if ( e.getCode() == ParseException.CONNECTION_FAILED ) {
                    Toast.makeText( AccountActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT ).show();
                    Log.e(getClass().getName(), "onDeleteAccount() PARSE ERROR : CONNECTION_FAILED " + e.getMessage());
                }
                else {
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                    Log.e(getClass().getName(), "onDeleteAccount() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                    Toast.makeText( AccountActivity.this, R.string.popup_delete_account_error, Toast.LENGTH_SHORT ).show();
                }
            }
        });
    }

    /**
     * Uses the credential cached by the application when there is one. Otherwise it requests a
     * saved password credential from the Credentials API and deletes whichever credential it
     * returns. If that request fails, nothing is deleted and nothing is logged.
     */
    private void deleteSmartLockCredential() {
        CredentialsClient credentialsClient = Credentials.getClient(getApplicationContext());
        Credential credential = ((SmartControlApplication)getApplicationContext()).getSmartLockCredential();
        if (credential != null) {
            deleteSmartLockCredential(credentialsClient, credential);
        } else {
            CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
            credentialsClient.request(request).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
                @Override
                public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                    if (task.isSuccessful()) {
                        CredentialRequestResponse credentialRsp = task.getResult();
                        Credential credential = credentialRsp.getCredential();
                        deleteSmartLockCredential(credentialsClient, credential);
                    }
                }
            });
        }
    }
    private void deleteSmartLockCredential(CredentialsClient credentialsClient, Credential credential) {
        // A failed deletion is only logged; callers are not told.
        credentialsClient.delete(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    Log.e(getClass().getName(), "deleteSmartLockCredential() error deleting credentials clients " + e.getMessage());
                }
            }
        });
    }

    /**
     * Checks the old password by logging in again with the user's email and the old-password text.
     * Only a returned user leads to savePwd and closing the dialog. Each error code shows its own
     * message and leaves the dialog open for another try.
     */
    private void modifyPwd(final AlertDialog dialog) {
        ParseUser.logInInBackground(mParseUser.getEmail(), mOldPwdEdit.getText().toString(), new LogInCallback()
        {
            @Override
            public void done(ParseUser user, ParseException e)
            {
                if (user != null) {
                    // Old password verified, save the new one
                    mOldPwdVerified = true;
                    savePwd();

                    dialog.dismiss();
                }
                else if (e != null && e.getCode() == ParseException.CONNECTION_FAILED) {
                    Toast.makeText(AccountActivity.this, R.string.popup_network_error, Toast.LENGTH_LONG).show();
                }
                else if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    Toast.makeText(AccountActivity.this, R.string.popup_invalid_email_password, Toast.LENGTH_LONG).show();
                }
                else if (e != null && e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                    // The dialog is skipped when the activity is finishing, since the login answer
                    // can arrive after the screen has closed.
                    if (!AccountActivity.this.isFinishing()) {
                        new AlertDialog.Builder(AccountActivity.this)
                                .setMessage(getString(R.string.popup_account_not_validated))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
                else {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(getClass().getName(), "ParseUser.logOutInBackground() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                    Toast.makeText(AccountActivity.this, R.string.popup_log_in_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Inflates a new password dialog each time it is called. The password field references are
     * replaced with those of the new dialog, and the show-password flags are reset to match the
     * new masked fields.
     */
    private View loadDialogLayout() {
        View view = View.inflate(this, R.layout.modify_pwd, null);
        mShowOldPwd = false;
        mShowNewPwd = false;
        mShowCheckNewPwd = false;

        // These fields are overwritten with the new dialog's views, so the OK listener, modifyPwd
        // and savePwd always read the dialog shown most recently.
        mOldPwd = (TextInputLayout)view.findViewById(R.id.old_pwd);
        mOldPwdEdit = (EditText)view.findViewById(R.id.old_pwd_edittext);
        mNewPwd = (TextInputLayout)view.findViewById(R.id.new_pwd);
        mNewPwdEdit = (EditText)view.findViewById(R.id.new_pwd_edittext);
        mCheckNewPwd = (TextInputLayout)view.findViewById(R.id.check_new_pwd);
        mCheckNewPwdEdit = (EditText)view.findViewById(R.id.check_new_pwd_edittext);

        // Validation runs when a field loses focus and skips empty fields. Losing focus with text
        // in the old-password field clears mOldPwdVerified until modifyPwd succeeds again.
        mOldPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!v.hasFocus()) {
                    if (!TextUtils.isEmpty(mOldPwdEdit.getText().toString())) {
                        mOldPwdVerified = false;
                        if (!Authenticator.isPasswordValid(mOldPwdEdit.getText().toString())) {
                            mOldPwd.setError(getString(R.string.password_requirement));
                        } else {
                            mOldPwd.setError(null);
                        }
                    }
                }
            }
        });

        // When the new password is valid and equals the confirmation, it is marked verified and
        // the confirmation's error is cleared. A different, non-empty confirmation puts the
        // mismatch error on this field. An empty confirmation shows no mismatch error, so the user
        // can fill the fields in either order.
        mNewPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!v.hasFocus()) {
                    if (!TextUtils.isEmpty(mNewPwdEdit.getText().toString())) {
                        mNewPwdVerified = false;
                        if (!Authenticator.isPasswordValid(mNewPwdEdit.getText().toString())) {
                            mNewPwd.setError(getString(R.string.password_requirement));
                        } else {
                            mNewPwd.setError(null);
                            if (mNewPwdEdit.getText().toString().equals(mCheckNewPwdEdit.getText().toString())) {
                                mNewPwdVerified = true;
                                mCheckNewPwd.setError(null);
                            } else if (!TextUtils.isEmpty(mCheckNewPwdEdit.getText().toString())) {
                                mNewPwd.setError(getString(R.string.password_confirmation_incorrect));
                            }
                        }
                    }
                }
            }
        });

        // Mirrors the new-password check from the confirmation side. Here a mismatch puts the
        // error on the confirmation field, and a match clears the new field's error.
        mCheckNewPwdEdit.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!v.hasFocus()) {
                    if (!TextUtils.isEmpty(mCheckNewPwdEdit.getText().toString())) {
                        mNewPwdVerified = false;
                        if (!Authenticator.isPasswordValid(mCheckNewPwdEdit.getText().toString())) {
                            mCheckNewPwd.setError(getString(R.string.password_requirement));
                        } else {
                            mCheckNewPwd.setError(null);
                            if (mNewPwdEdit.getText().toString().equals(mCheckNewPwdEdit.getText().toString())) {
                                mNewPwdVerified = true;
                                mNewPwd.setError(null);
                            } else if (!TextUtils.isEmpty(mNewPwdEdit.getText().toString())) {
                                mCheckNewPwd.setError(getString(R.string.password_confirmation_incorrect));
                            }
                        }
                    }
                }
            }
        });

        ImageButton showOldPwdBt = (ImageButton)view.findViewById(R.id.show_old_password_button);
        showOldPwdBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The cursor position is read before the input type changes and restored
                // afterwards, so the cursor stays where the user left it.
                int cursorPos = mOldPwdEdit.getSelectionStart();
                if (mShowOldPwd) {
                    // Text class with the password variation masks the text, and plain text class
                    // shows it. The hide icon marks the masked state and the show icon the visible
                    // one.
                    mOldPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mShowOldPwd = false;
                    v.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
                }
                else {
                    mOldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    mShowOldPwd = true;
                    v.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
                }
                mOldPwdEdit.setSelection(cursorPos);
            }
        });

        ImageButton showNewPwdBt = (ImageButton)view.findViewById(R.id.show_new_password_button);
        showNewPwdBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                int cursorPos = mNewPwdEdit.getSelectionStart();
                if (mShowNewPwd) {
                    // Same toggle as the old-password button, applied to the new-password field
                    // and its own flag.
                    mNewPwdEdit.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
                    mShowNewPwd = false;
                    v.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
                }
                else {
                    mNewPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    mShowNewPwd = true;
                    v.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
                }
                mNewPwdEdit.setSelection(cursorPos);
            }
        });

        ImageButton showCheckNewPwdBt = (ImageButton)view.findViewById(R.id.show_check_new_password_button);
        showCheckNewPwdBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                int cursorPos = mCheckNewPwdEdit.getSelectionStart();
                if (mShowCheckNewPwd) {
                    // Same toggle again, for the confirmation field.
                    mCheckNewPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mShowCheckNewPwd = false;
                    v.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
                }
                else {
                    mCheckNewPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    mShowCheckNewPwd = true;
                    v.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
                }
                mCheckNewPwdEdit.setSelection(cursorPos);
            }
        });

        View forgotPwdBt = view.findViewById(R.id.forgot_password);
        forgotPwdBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reset dialog for this user's email. Its confirmation comes back
                // through onResetPassword.
                CustomDialogFragment.instantiate(mParseUser.getEmail(), "reset_password")
                        .show(getSupportFragmentManager(), null);
            }
        });

        return view;
    }

    /**
     * Called only from modifyPwd after the old password is confirmed. On success it passes the
     * email and new password to LoginActivity.setPasswordChangedByMeFlag and closes the screen.
     * The newsletter preference is written whether or not the save succeeds.
     */
    private void savePwd() {
        // The password is set on the cached user object before the save, so a failed save leaves
        // it there locally.
        mParseUser.setPassword(mNewPwdEdit.getText().toString());
        notify(AccountActivity.this, "PROGRESS_MESSAGE");
        mParseUser.saveInBackground( new SaveCallback()
        {
            @Override
            public void done( ParseException e )
            {
                AccountActivity.this.notify(AccountActivity.this, "SUCCEED_MESSAGE");
                PreferencesHelper.update( mHelper, mNewsletter.isChecked() );
                if ( e == null ) {
                    LoginActivity.setPasswordChangedByMeFlag(true, mParseUser.getEmail(), mNewPwdEdit.getText().toString());
                    finish();
                }
                else {
                    if ( e.getCode() == ParseException.CONNECTION_FAILED ) {
                        Toast.makeText( AccountActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT ).show();
                    }
                    else {
                        FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                        Log.e(getClass().getName(), "save() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText( AccountActivity.this, R.string.popup_save_error, Toast.LENGTH_SHORT ).show();
                    }
                }
            }
        } );
    }

    /**
     * Hides the keyboard, moves focus to the layout, and validates both names before saving.
     */
    private void save()
    {
        // Check for a valid first name
        // Check for a valid last name
        boolean cancel = false;
        // Hide keyboard
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
        findViewById(R.id.linear_layout).requestFocus();
        String firstName = mFirstName.getEditText().getText().toString();
        // Both names are always checked, so both errors can show at once. For example, an empty
        // first name and an invalid last name produce the required error on one field and the
        // invalid error on the other.
        if ( TextUtils.isEmpty( firstName) ) {
            cancel = true;
            mFirstName.setError(getString(R.string.first_name_required));
        }
        else if(!Authenticator.isFirstNameValid( firstName)){
            cancel = true;
            mFirstName.setError(getString(R.string.first_name_invalid));
        }

        String lastName = mLastName.getEditText().getText().toString();
        if ( TextUtils.isEmpty( lastName ) ) {
            cancel = true;
            mLastName.setError(getString(R.string.last_name_required));
        }
        else if(!Authenticator.isLastNameValid( lastName )){
            cancel = true;
            mLastName.setError(getString(R.string.last_name_invalid));
        }

        // On a validation failure, nothing is sent. The errors stay until the next edit in either
        // field clears them.
        if ( cancel )
            Log.e(getClass().getName(), "save() error");
        else {
            // The values are put on the cached user and saved in the background. Success closes
            // the screen, and a failure keeps it open with a toast chosen by the error code.
            mParseUser.put( "firstName", firstName );
            mParseUser.put( "lastName", lastName );

            notify(AccountActivity.this, "PROGRESS_MESSAGE");
            mParseUser.saveInBackground( new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    AccountActivity.this.notify(AccountActivity.this, "SUCCEED_MESSAGE");
                    // The newsletter choice is stored locally for both outcomes of the save.
                    PreferencesHelper.update(mHelper, mNewsletter.isChecked());
                    if (e == null) {
                        finish();
                    } else {
                        if (e.getCode() == ParseException.CONNECTION_FAILED) {
                            Toast.makeText(AccountActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Log.e(getClass().getName(), "save() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                            Toast.makeText(AccountActivity.this, R.string.popup_save_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    private void delete()
    {
        // Only shows the confirmation dialog; the deletion itself starts in onDeleteAccount.
        DeleteAccountDialogFragment dialogFragment = DeleteAccountDialogFragment.instantiate();
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Steps run in a fixed order. The Smart Lock credential is removed and the receiver
     * unregistered, then any earlier timeout is replaced by one due in 5000 ms. mDoneCalled is
     * cleared before the Parse logout starts, so the callback or the timeout can complete the
     * logout once.
     */
    private void logOut()
    {
        notify(AccountActivity.this, "PROGRESS_MESSAGE");
        deleteSmartLockCredential();
        try {
            unregisterReceiver(mReceiver);
        } catch(IllegalArgumentException e) {
            Log.e(this, "mReceiver already unregister");
        }
        mFirstName.removeCallbacks(mLogoutTimeout);
        mFirstName.postDelayed(mLogoutTimeout, 5000);
        mDoneCalled = false;
        ParseUser.logOutInBackground( mLogoutCallback );
    }

    /**
     * Shared by the logout and deletion paths. It clears shared preferences, resets the L4H link,
     * unlinks the bridge, stops all scans and resets the new-device popup setting, then returns
     * RESULT_OK with KEY_ACTION_DELETE set to true and finishes.
     */
    private void resetApp(){
        AccountUtils.clearSharedPreferences( getApplicationContext() );
        mDeviceScanner.getGatewareScanner().resetL4HConnexion();
        mDeviceScanner.unlinkBridgeAndShutdown();
        DeviceScanner.getInstance().stopScanAll();
        DeviceUtils.resetPopupNewDevice( PreferenceManager.getDefaultSharedPreferences( this ) );
        notify( this, "SUCCEED_MESSAGE" );
        Intent intent = new Intent();
        intent.putExtra( KEY_ACTION_DELETE, true );
        setResult( RESULT_OK, intent );
        finish();
    }

    @Override
    public void onResetPassword(final String email )
    {
        // Called by CustomDialogFragment after the forgot-password button opens it.
        requestPasswordReset( email );
    }

    @Override
    public void onConnectedToL4H() {
        // Skipped once the activity is finishing. runOnUiThread runs the button update at once on
        // the main thread and posts it from any other thread.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRequestInfo.setTextColor(ContextCompat.getColor(SmartControlApplication.getContext(), R.color.white));
                    mRequestInfo.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onL4HConnectionError( String s ) {
        Log.e(getClass().getName(), "onL4HConnectionError errorMsg:" + s);
        // An L4H connection error greys out and disables the request-info button, unless the
        // activity is finishing.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRequestInfo.setTextColor(ContextCompat.getColor(SmartControlApplication.getContext(), R.color.light_grey));
                    mRequestInfo.setEnabled(false);
                }
            });
        }
    }

    /**
     * Polls until the gateware manager exists and is started, trying 2000 ms after onResume and
     * then every 3000 ms. Once it is started, the poll stops. It either reports the connection at
     * once, or marks the cloud as needed and starts an L4HConnectionChecker, which answers through
     * onConnectedToL4H or onL4HConnectionError.
     */
    private Runnable mCheckL4HCloudConnection = new Runnable() {
        @Override
        public void run() {
            boolean retry = true;
            GatewareManager gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
            if (gatewareManager != null && gatewareManager.isStarted()) {
                retry = false;
                if (!gatewareManager.isL4HCloudConnected()) {
                    DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
                    Timer timer = new Timer();
                    L4HConnectionChecker checker = new L4HConnectionChecker(SmartControlApplication.getCloudType(), timer, AccountActivity.this);
                    checker.schedule(timer, 0);
                } else {
                    onConnectedToL4H();
                }
            }
            // retry stays true only while the manager is null or not started. onPause cancels the
            // pending repost.
            if (retry) {
                mRequestInfo.postDelayed(mCheckL4HCloudConnection, 3000);
            }
        }
    };

}
