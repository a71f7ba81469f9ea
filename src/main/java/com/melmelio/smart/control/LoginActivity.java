/*
 * Runs the sign-in screen, which either skips to the home flow for a demo build or a verified
 * Parse user, or submits an email/password form that may be prefilled from Google Smart Lock.
 * onStart decides whether the form is needed and asks Smart Lock for saved credentials. onResume
 * registers the sync-finished receiver, then either postpones to a sync or the home flow, or
 * replays a login queued through setPasswordChangedByMeFlag. A verified login logs out any
 * previous Parse user, registers an Android account, turns on syncing and saves the credential to
 * Smart Lock. The later sync-finished broadcast hides the progress dialog and calls nextActivity,
 * which picks the next screen; static fields carry a queued email and password between instances.
 */
package com.melmelio.smart.control;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.cloud.Authenticator;
import com.melmelio.smart.control.cloud.AuthenticatorActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.db.FavoritesHelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.tenmiles.helpstack.HSHelpStack;
import com.tenmiles.helpstack.gears.HSHappyfoxGear;

import dynamicDependencies.DependencyCache;
import dynamicDependencies.DependencyKey;
import dynamicDependencies.interfaces.IFlutterModuleInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements ResultCallback so the Smart Lock save started in doLogin, and any credential request
 * result, report back through onResult.
 */
public class LoginActivity extends AuthenticatorActivity implements ResultCallback {
    public static final String TAG = LoginActivity.class.getSimpleName();
    public static final int LAYOUT_ID = R.layout.activity_login;
    /**
     * Lower bound for the Play services library version constant in
     * checkGooglePlayServiceAvailability; below it no credential is saved to Smart Lock.
     */
    public static final int MIN_VERSION_GOOGLE_PLAY_SERVICES = 12451000;
    /**
     * Static, so a login queued by setPasswordChangedByMeFlag outlives the instance that queued
     * it. While true, onStart skips the Smart Lock request and every onResume calls doLogin with
     * mEmail and mPwd. The flag and both strings are cleared only once the Smart Lock client
     * connects after a verified login.
     */
    static boolean mPasswordChangedByMe = false;
    static String mEmail = "";
    static String mPwd = "";
    /**
     * Request codes passed to startResolutionForResult and told apart again in onActivityResult.
     */
    private static final int REQUEST_CREDENTIALS_SAVE = 1;
    private static final int REQUEST_CREDENTIALS = 2;
    private static final int REQUEST_CREDENTIALS_READ = 3;
    private static final int REQUEST_PERMISSION_USAGE_STATS = 4;
    /**
     * The bound views stay null until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.debug_app_version)
    TextView debug_app_version;
    @BindView(R.id.show_password_button)
    ImageButton showPasswordButton;
    @BindView(R.id.why_account_link)
    TextView why_account_link;
    @BindView(R.id.password_edittext)
    EditText passwordEditText;
    /**
     * Created in onStart only when the form will show and no login is queued; otherwise it stays
     * null.
     */
    CredentialsClient mCredentialsClient;
    /**
     * Read from the launching intent in onStart and handed to nextActivity, where true picks the
     * Wi-Fi discovery screen over the main screen.
     */
    boolean doStartPlugWifiDiscovery;
    /**
     * Lets onReceive and onPause each unregister only when still registered, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    boolean mReceiverRegistered = false;
    /**
     * Handles the sync-finished broadcast registered in onResume: it dismisses the progress dialog
     * shown by doLogin or postponeLogin, stops listening, and moves on to the home flow, finishing
     * this screen.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgressDialog();
            if (mReceiverRegistered == true) {
                unregisterReceiver(mReceiver);
                mReceiverRegistered = false;
            }

            goToHome();
        }
    };
    /**
     * Starts true and is only ever set to false, in onStart, which runs before onResume passes it
     * to displaySplashscreen.
     */
    private boolean displayLoginScreen = true;
    /**
     * Current password visibility, flipped by the show-password button.
     */
    boolean showPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        // Snackbars, such as the internet check in onResume, attach to this root layout.
        mSnackbarManager.setParent(rootLayout);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changing the input type can move the caret, so its position is saved here and
                // restored after the switch.
                int selectionStart = passwordEditText.getSelectionStart();
                if (showPassword) {
                    // Hiding the text restores the password variation, which masks it again;
                    // showing it drops to plain text.
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPassword = false;
                    showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
                } else {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    showPassword = true;
                    showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
                }
                passwordEditText.setSelection(selectionStart);
            }
        });
        StringUtils.stripUnderlines(why_account_link);
        // Without LinkMovementMethod the links in this text would not respond to taps.
        why_account_link.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_login);
    }

    /**
     * Queues a login for the next onResume with these credentials; passing false cancels it,
     * because both onStart and onResume check only the flag.
     */
    public static void setPasswordChangedByMeFlag(boolean flag, String email, String pwd) {
        mPasswordChangedByMe = flag;
        mEmail = email;
        mPwd = pwd;
    }

    @Override
    public void onClick(View v) {
        // Ids other than these four are ignored.
        switch (v.getId()) {
            case R.id.log_in: {
                logIn();
                break;
            }
            case R.id.validation_email: {
                resendValidationEmail();
                break;
            }
            case R.id.forgot_password: {
                resetPassword();
                break;
            }
            case R.id.create_account: {
                createAccount();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In kiosk mode Back does nothing, so the user cannot leave the login screen; otherwise
        // the logo is made visible again before the normal back handling.
        if (!SingletonApplication.INSTANCE.isKioskMode()) {
            mLogo.setVisibility(View.VISIBLE);
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device state is reset each time this screen comes to the front.
        DeviceManager.getInstance().reset();
        // Check access to Internet
        mSnackbarManager.checkInternetAccess(true);
        // Listening for the end of synchronization
        registerReceiver(mReceiver, new IntentFilter("com.melmelio.smart.control.action.SYNC_FINISHED"));
        // Set right after registering so that onPause and onReceive know there is something to
        // unregister.
        mReceiverRegistered = true;

        ((SmartControlApplication) getApplicationContext()).disableBeaconRegionBootstrap();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The login screen shows no toolbar.
        toolbar.setVisibility(View.GONE);

        // A false value, set by onStart, skips the form and hands off to postponeLogin.
        displaySplashscreen(displayLoginScreen);
        // The queued login is replayed on each resume for as long as the flag remains set.
        if (mPasswordChangedByMe) {
            doLogin(mEmail, mPwd);
        }
        setFrontEndActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused so the broadcast cannot navigate away from a background
        // screen; onResume registers it again.
        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }


    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // Defaults to false when the extra is absent.
        doStartPlugWifiDiscovery = intent.getBooleanExtra("PLUG_WIFI_DISCOVERY_ACTIVITY", false);

        // Demo builds never show the form.
        if (BuildConfig.DEMO_MODE) {
            displayLoginScreen = false;
        } else {
            ParseUser currentUser = ParseUser.getCurrentUser();
            // The form is skipped only for a current user who is not flagged as deleted and whose
            // emailVerified field is present and true; a missing field counts as unverified.
            if (currentUser != null && !AccountUtils.mDeletedAccount && currentUser.get("emailVerified") != null && (boolean) currentUser.get("emailVerified"))
                displayLoginScreen = false;
        }

        // Smart Lock is queried only when the form will show and no queued login is about to fill
        // it.
        if (displayLoginScreen && !mPasswordChangedByMe) {
            // choose authentication providers
            mCredentialsClient = Credentials.getClient(getApplicationContext());
            // Asks only for password credentials; no identity providers are listed.
            CredentialRequest request = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();

            // retrieve credentials
            mCredentialsClient.request(request).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
                @Override
                public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                    // A credential returned directly is used to log in at once.
                    if (task.isSuccessful()) {
                        onCredentialSuccess(task.getResult().getCredential());
                        return;
                    }

                    Exception exception = task.getException();
                    // When the user has to choose, the resolution opens a picker whose result
                    // comes back through onActivityResult under REQUEST_CREDENTIALS_READ.
                    if (exception instanceof ResolvableApiException) {
                        ResolvableApiException rae = (ResolvableApiException) exception;
                        resolveResult(rae, REQUEST_CREDENTIALS_READ);
                    } else if (exception instanceof ApiException) {
                        Log.e(TAG, "Unsuccessful credential request.", exception.getMessage());
                        ApiException apiException = (ApiException) exception;
                        int statusCode = apiException.getStatusCode();
                    }

                }
            });
        }
    }

    /**
     * Opens the resolution UI, whose outcome arrives in onActivityResult under requestCode; a
     * failure to send it is only logged.
     */
    private void resolveResult(ResolvableApiException rae, int requestCode) {
        try {
            rae.startResolutionForResult(this, requestCode);
        } catch (IntentSender.SendIntentException ex) {
            com.melmelio.smart.control.common.Log.e(getLocalClassName(), "Failed to send resolution.", ex);
        }
    }

    /**
     * Credentials with an account type come from an identity provider and are ignored. A password
     * credential is kept on the application object, copied into both fields and submitted through
     * logIn, which still checks for internet and validates both values.
     */
    private void onCredentialSuccess(Credential credential) {
        // sign in
        if (credential.getAccountType() == null) {
            ((SmartControlApplication) getApplicationContext()).setSmartLockCredential(credential);
            mEmailAddress.getEditText().setText(credential.getId());
            mPassword.getEditText().setText(credential.getPassword());
            logIn();
        }
    }

    /**
     * Two kinds of result arrive here: a CredentialRequestResult, and any other result, which in
     * this class comes from the Smart Lock save started in doLogin.
     */
    @Override
    public void onResult(@NonNull Result status) {
        // call back from credential requests and from saving credentials to Google SmartLock
        Status st;
        if (status instanceof CredentialRequestResult) {
            st = status.getStatus();
            // On success the credential logs in; on RESOLUTION_REQUIRED a picker opens under
            // REQUEST_CREDENTIALS; any other status code is ignored.
            if (st.isSuccess()) {
                CredentialRequestResult credentialRequestResult = (CredentialRequestResult) status;
                onCredentialSuccess(credentialRequestResult.getCredential());
            } else if (st.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    st.startResolutionForResult(this, REQUEST_CREDENTIALS);
                } catch (IntentSender.SendIntentException e) {
                    com.melmelio.smart.control.common.Log.e(getLocalClassName(), "onResult() CredentialRequestResult : SendIntentException : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            st = status.getStatus();
            // A failed save that has a resolution asks the user to confirm under
            // REQUEST_CREDENTIALS_SAVE; a failed save without one is only logged.
            if (!st.isSuccess()) {
                if (st.hasResolution()) {
                    try {
                        st.startResolutionForResult(this, REQUEST_CREDENTIALS_SAVE);
                    } catch (IntentSender.SendIntentException e) {
                        com.melmelio.smart.control.common.Log.e(getLocalClassName(), "onResult() " + e.getMessage());
                    }
                } else {
                    com.melmelio.smart.control.common.Log.e(getLocalClassName(), "onResult() saving smart lock credential failed : status message = " + st.getStatusMessage());
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CREDENTIALS_READ acts on its result; the save and request codes just log a
        // result code that is not OK.
        if (requestCode == REQUEST_CREDENTIALS_SAVE) {
            if (resultCode != RESULT_OK) {
                com.melmelio.smart.control.common.Log.e(getLocalClassName(), "onActivityResult() REQUEST_CREDENTIALS_SAVE not OK : resultCode = " + resultCode);
            }
        } else if (requestCode == REQUEST_CREDENTIALS) {
            if (resultCode != RESULT_OK) {
                com.melmelio.smart.control.common.Log.e(getLocalClassName(), "onActivityResult() REQUEST_CREDENTIALS not OK : resultCode = " + resultCode);
            }
        } else if (requestCode == REQUEST_CREDENTIALS_READ) {
            if (resultCode == RESULT_OK) {
                // The picked credential comes back in the result intent under
                // Credential.EXTRA_KEY.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                onCredentialSuccess(credential);
            } else {
                com.melmelio.smart.control.common.Log.e(getLocalClassName(), "onActivityResult() REQUEST_CREDENTIALS_READ not OK : resultCode = " + resultCode);
            }
        }
    }

    private void logIn() {
        // When offline, nothing but a log entry happens: no field error is set and no dialog is
        // shown.
        if (!InternetUtils.isInternetAvailable(getApplicationContext())) {
            Log.e(getLocalClassName(), "logIn() Cannot login without internet access");
            return;
        }
        boolean validationError = false;
        // Hides the keyboard and moves focus to the container, so neither field keeps focus while
        // its error is set.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        findViewById(R.id.linear_layout).requestFocus();
        String emailAddress = mEmailAddress.getEditText().getText().toString();
        // Both fields are checked before returning so their errors show together; an empty email
        // and an empty password, for example, set both errors and nothing is sent.
        if (emailAddress.isEmpty()) {
            Log.e(getClass().getName(), "logIn() emailAddress is empty");
            mEmailAddress.setError(getString(R.string.email_address_required));
            validationError = true;
        } else if (!Authenticator.isEmailAddressValid(emailAddress)) {
            Log.e(getClass().getName(), "logIn() emailAddress is not valid");
            mEmailAddress.setError(getString(R.string.email_address_invalid));
            validationError = true;
        }
        final String password = mPassword.getEditText().getText().toString();
        if (password.isEmpty()) {
            Log.e(getClass().getName(), "logIn() password is empty");
            mPassword.setError(getString(R.string.password_required));
            validationError = true;
        } else if (!Authenticator.isPasswordValid(password)) {
            Log.e(getClass().getName(), "logIn() password is not valid");
            mPassword.setError(getString(R.string.password_requirement));
            validationError = true;
        }
        if (validationError) {
            Log.e(getClass().getName(), "logIn() error");
            return;
        }


        doLogin(emailAddress, password);
    }

    /**
     * Shows the progress dialog, logs out any current Parse user, then logs in from the logout
     * callback. The logout error is not checked, so the login attempt follows every logout.
     */
    private void doLogin(String emailAddress, String password) {
        showProgressDialog();
        ParseUser.logOutInBackground(new LogOutCallback() {
            public void done(ParseException e) {
                ParseUser.logInInBackground(emailAddress, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException parseException) {

                        // Cleared before the outcome is known: a deleted account's user was logged
                        // out above. Only the failed account creation below sets mIsLoggedOut back.
                        AccountUtils.mIsLoggedOut = false;
                        AccountUtils.mDeletedAccount = false;
                        // A non-null user continues only if verified. Otherwise the Parse error
                        // code decides the branch, checked in order as CONNECTION_FAILED,
                        // OBJECT_NOT_FOUND, then EMAIL_NOT_FOUND, and any other code falls to the
                        // last branch.
                        if (user != null) {
                            if (user.getBoolean("emailVerified")) {
                                updateProgressDialogMessage(getString(R.string.cloud_initializing));

                                // Save the current Installation to Parse.
                                ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                                // Links this device's installation to the user in the background;
                                // the outcome of the save is not observed.
                                currentInstallation.put("user", user);
                                currentInstallation.saveInBackground();

                                // Create account
                                AccountManager accountManager = AccountManager.getInstance(LoginActivity.this);
                                // Account equality compares both name and type, so contains finds
                                // an earlier account for this email, and that account is reused as
                                // it is.
                                Account[] accounts = accountManager.getAccountsByType("com.chacon.mychacon");
                                Account account = new Account(emailAddress, "com.chacon.mychacon");
                                if (!Arrays.asList(accounts).contains(account)) {
                                    // The account is not created yet
                                    try {
                                        // Stores the password with the new account. A
                                        // SecurityException ends the login with a toast and a
                                        // failed Login event, and sets mIsLoggedOut back to true.
                                        accountManager.getAccountManager().addAccountExplicitly(account, password, null);
                                    } catch (SecurityException e) {
                                        Log.e("LoginActivity", "logIn() Error occured in addAccountExplicitly() " + e.getMessage());
                                        e.printStackTrace();

                                        hideProgressDialog();
                                        Toast.makeText(LoginActivity.this, R.string.popup_log_in_error, Toast.LENGTH_SHORT).show();

                                        // Google analytics
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
                                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SmartControlApplication.getContext());
                                        mFirebaseAnalytics.logEvent("Login", bundle);

                                        AccountUtils.mIsLoggedOut = true;

                                        return;
                                    }
                                }

                                // Turn on automatic syncing
                                ContentResolver.setMasterSyncAutomatically(true);
                                // Syncing needs both the global switch and the per-account switch
                                // for the HomeContract authority. The progress dialog stays up
                                // after the sync request: mReceiver hides it and leaves this
                                // screen when the sync-finished broadcast arrives.
                                ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, true);

                                // Synchronization account
                                SyncAdapter.requestSync(LoginActivity.this, false);

                                Intent intent = new Intent();
                                intent.putExtra("authAccount", emailAddress);
                                intent.putExtra("accountType", "com.chacon.mychacon");
                                // Hands the account name and type back to the authenticator caller
                                // and marks the activity result OK.
                                setAccountAuthenticatorResult(intent.getExtras());
                                setResult(RESULT_OK, intent);

                                // Set up HappyFox user
                                HSHappyfoxGear happyfox = (HSHappyfoxGear) HSHelpStack.getInstance(getApplicationContext()).getGear();
                                // The help-desk gear gets the Parse object id, the username as
                                // email, and the firstName and lastName fields.
                                happyfox.setParseUserId(user.getObjectId());
                                happyfox.setParseUserEmail(user.getUsername());
                                happyfox.setParseUserFirstName(user.getString("firstName"));
                                happyfox.setParseUserLastName(user.getString("lastName"));

                                // save credential to Google Smart Lock
                                if(checkGooglePlayServiceAvailability((LoginActivity.this).getApplicationContext())) {
                                    // Runs only when checkGooglePlayServiceAvailability passes;
                                    // the email serves as both id and display name.
                                    final Credential credential = new Credential.Builder(emailAddress)
                                            .setName(emailAddress)
                                            .setPassword(password)
                                            .build();
                                    // blockingConnect must not run on the main thread, so it runs
                                    // in doInBackground. onPostExecute then runs on the main
                                    // thread with the same client the application supplied.
                                    new AsyncTask<GoogleApiClient, Void, GoogleApiClient>() {
                                        @Override
                                        protected GoogleApiClient doInBackground(GoogleApiClient... googleApiClients) {
                                            // connect the Google API client
                                            googleApiClients[0].registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                                @Override
                                                public void onConnectionFailed(ConnectionResult connectionResult) {
                                                    Log.e(TAG, "onConnectionFailed() : " + connectionResult);
                                                }
                                            });
                                            googleApiClients[0].blockingConnect();
                                            return googleApiClients[0];
                                        }

                                        @Override
                                        protected void onPostExecute(GoogleApiClient googleApiClient) {
                                            // If the connection failed, nothing is saved and the
                                            // queued login keeps its flag and strings.
                                            if (googleApiClient.isConnected()) {
                                                // store in Google Smart Lock
                                                Auth.CredentialsApi
                                                        .save(googleApiClient, credential)
                                                        .setResultCallback(LoginActivity.this);
                                                mPasswordChangedByMe = false;
                                                mPwd = "";
                                                mEmail = "";
                                            }
                                        }
                                    }.execute(((SmartControlApplication) getApplicationContext()).getGoogleCredentialsApiClient());
                                } else {
                                    Log.e(TAG, "Current version of GOOGLE PLAY SERVICES is too old to use Google Smart Lock");
                                }
                            } else {
                                // The email address is not verified
                                hideProgressDialog();
                                // No dialog on a screen closed or rotated away while the login ran.
                                if (!isFinishing() && !isDestroyed()) {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setMessage(R.string.link_not_verified)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }

                                // Google analytics
                                Bundle bundle = new Bundle();
                                // Each failure path logs a Login event with success false, most of
                                // them with a reason string.
                                bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
                                bundle.putString("reason", "link not verified");
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SmartControlApplication.getContext());
                                mFirebaseAnalytics.logEvent("Login", bundle);
                            }
                        } else {
                            // Connection to the server failed
                            if (parseException != null && parseException.getCode() == ParseException.CONNECTION_FAILED) {

                                // The network error leaves the form as typed so the user can
                                // retry.
                                hideProgressDialog();

                                // Display toast
                                Toast.makeText(LoginActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();

                                // Google analytics
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
                                bundle.putString("reason", "CONNECTION_FAILED");
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SmartControlApplication.getContext());
                                mFirebaseAnalytics.logEvent("Login", bundle);
                            }
                            // Test if the login is not valid
                            else if (parseException != null && parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {

                                hideProgressDialog();

                                // Display toast
                                Toast.makeText(LoginActivity.this, R.string.popup_invalid_email_password, Toast.LENGTH_SHORT).show();

                                // Google analytics
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
                                bundle.putString("reason", "popup_invalid_email_password");
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SmartControlApplication.getContext());
                                mFirebaseAnalytics.logEvent("Login", bundle);
                            }
                            // Account not validated yet
                            else if (parseException != null && parseException.getCode() == ParseException.EMAIL_NOT_FOUND) {

                                hideProgressDialog();
                                // Google analytics
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
                                bundle.putString("reason", "EMAIL_NOT_FOUND");
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SmartControlApplication.getContext());
                                mFirebaseAnalytics.logEvent("Login", bundle);

                                // Display the alert only if the activity is not finishing
                                if (!isFinishing()) {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setMessage(getString(R.string.popup_account_not_validated))
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            }
                            // Unknown error: the user stays on the login form
                            else {
                                hideProgressDialog();

                                // Send to console
                                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));

                                // Crashlytics receives a marker exception, while the actual Parse
                                // message and code go to the log and to the analytics reason.
                                Log.e(getClass().getName(), "ParseUser.logOutInBackground() PARSE ERROR : " + parseException.getMessage() + " CODE = " + parseException.getCode());

                                Toast.makeText(LoginActivity.this, R.string.popup_log_in_error, Toast.LENGTH_SHORT).show();

                                // Google analytics
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
                                bundle.putString("reason", parseException.getMessage());
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SmartControlApplication.getContext());
                                mFirebaseAnalytics.logEvent("Login", bundle);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Finishing after starting the next screen keeps Back from returning to the login form.
     */
    private void goToHome() {

        nextActivity(this, doStartPlugWifiDiscovery);
        finish();
    }

    /**
     * Static so any Context can run the same post-login routing. When enabled, it hands the Parse
     * session token to the Flutter module, and for any current user it asks the cloud to renew
     * that session. After that it either waits on the migration screen or resets device state,
     * starts the gateway scan, opens the next screen and logs a successful Login event.
     */
    static public void nextActivity(Context c, boolean doStartPlugWifiDiscovery) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (BuildConfig.IS_FLUTTER_APP2APP_ENABLE && currentUser != null) {
            ((IFlutterModuleInterface) DependencyCache.get(DependencyKey.FLUTTER_MODULE))
                    .setParseSessionToken(currentUser.getSessionToken());
        }
        if (currentUser != null)
            renewParseSession(currentUser.getSessionToken());
        // For example, a non-demo build whose migration is not done opens only
        // PendingActionActivity, with no scan started and no success event logged.
        if ((BuildConfig.DEMO_MODE == false) && (RoomUtils.isMigrationDone(c) == false)) {
            Intent intent = new Intent(c, PendingActionActivity.class);
            c.startActivity(intent);
        } else {
            // Reset device manager
            DeviceManager.getInstance().reset();

            // Start gate way scan
            DeviceScanner.getInstance().startGatewareScan();

            if (doStartPlugWifiDiscovery) {
                Intent intent = new Intent(c, WifiDiscoveryActivity.class);
                // Tells the discovery screen to start plug discovery.
                intent.putExtra("INTENT_PARAM_DO_PLUG_WIFI_DISCOVERY", true);
                c.startActivity(intent);
            } else {
                Intent intent = new Intent(c, SmartControlActivity.class);
                c.startActivity(intent);
            }

            // Google analytics
            Bundle bundle = new Bundle();
            bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SmartControlApplication.getContext());
            mFirebaseAnalytics.logEvent("Login", bundle);
        }
    }

    /**
     * Only a false flag acts, skipping the form through postponeLogin; true leaves the form on
     * screen.
     */
    private void displaySplashscreen(boolean flag) {
        if (!flag) {
            postponeLogin();
        }
    }

    /**
     * Chooses between a first cloud sync and going straight home. A non-demo build with no stored
     * mesh password and internet access shows the dialog and requests a sync, and mReceiver goes
     * home later. The same build offline, or with a stored mesh password, goes home at once.
     */
    private void postponeLogin() {
        // Check internet
        boolean isInternetAvailable = InternetUtils.isInternetAvailable(getApplicationContext());
        // The mesh password comes from the cloud, so the account has been synchronized at least once
        // if the mesh password exists in the local preferences
        Map<String, String> map = MeshCredentialsUtils.getCredentialsFromLocalPreferences(getApplicationContext());

        // If cloud synchronization is required
        if (!BuildConfig.DEMO_MODE && map.get("MESH_PASSWORD") == null && isInternetAvailable) {

            // Display a loading animation until the end of synchronization
            showProgressDialog();

            // Automatic synchronization
            ContentResolver.setMasterSyncAutomatically(true);

            // Update account
            SyncAdapter.requestSync(this, false);
        }
        // If cloud synchronization is not required
        // 1/ local account during demo
        // 2/ cloud account, local credentials available
        else {

            // Local account during demo
            if (BuildConfig.DEMO_MODE) {
                // No sync runs in demo builds, so local credentials and a favorites preset are set
                // up before going home.
                MeshCredentialsUtils.initDemoCredentials(getApplicationContext());
                // Load favorites preset
                FavoritesHelper.init(getApplicationContext());
            }

            goToHome();
        }

    }

    /**
     * True only when Play services reports SUCCESS on the device and the linked library's version
     * constant reaches the minimum.
     */
    public static boolean checkGooglePlayServiceAvailability(Context context) {
        int playServicesVersion = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        return statusCode == ConnectionResult.SUCCESS && playServicesVersion >= MIN_VERSION_GOOGLE_PLAY_SERVICES;
    }

    // Ask the cloud to renew the session token
    public static void renewParseSession(String token) {
        // Sends the token as the session parameter to the renewSession cloud function in the
        // background. Callers do not wait: the result is ignored and an error is only logged.
        HashMap<String, Object> params = new HashMap<String, Object>();

        String session = token;
        params.put("session", session);
        ParseCloud.callFunctionInBackground("renewSession", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException exception) {
                if (exception != null) {
                    Log.e(getClass().getName(), "renewSession() ERROR : " + exception.getMessage());
                }
            }
        });
    }
}
