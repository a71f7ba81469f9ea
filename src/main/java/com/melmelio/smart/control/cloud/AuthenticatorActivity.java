/*
 * Runs the login screen: it checks both fields with Authenticator's static validators, logs out
 * any current Parse user and then logs in with the e-mail address as username. A verified user has
 * the stored mesh credentials cleared, the device installation linked to them, and an Android
 * account registered with automatic sync, after which the screen returns the account name and type
 * and closes. The forgot-password and resend-link buttons open CustomDialogFragment, which calls
 * back into this activity through its listener interfaces. The create-account button opens the
 * account creation screen, whose result refills the fields.
 */
package com.melmelio.smart.control.cloud;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.HashMap;

public class AuthenticatorActivity extends AbstractAuthenticatorActivity implements TextWatcher, View.OnClickListener, CustomDialogFragment.OnResetPasswordListener, CustomDialogFragment.OnResendLinkListener
{
    public static final int LAYOUT_ID = R.layout.activity_login;
    /**
     * These keys serve both the saved instance state and the extras exchanged with the account
     * creation screen, so the two screens must agree on them.
     */
    protected static final String KEY_EMAIL_ADDRESS = "email_address";
    protected static final String KEY_PASSWORD = "password";
    /**
     * onActivityResult matches this code to recognise the return from createAccount.
     */
    protected static final int REQUEST_CODE_REGISTER = 4;

    protected ImageView mLogo;
    protected TextInputLayout mEmailAddress;
    protected TextInputLayout mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mLogo = findViewById(R.id.logo);
        mEmailAddress = findViewById(R.id.email_address);
        mPassword = findViewById(R.id.password);

        mEmailAddress.getEditText().addTextChangedListener(this);
        mPassword.getEditText().addTextChangedListener(this);

        findViewById(R.id.forgot_password).setOnClickListener(this);
        findViewById(R.id.validation_email).setOnClickListener(this);
        findViewById(R.id.create_account).setOnClickListener(this);
        findViewById(R.id.log_in).setOnClickListener(this);

        // Restore context
        if (savedInstanceState != null)
        {
            // append rather than setText leaves the cursor after the restored text.
            mEmailAddress.getEditText().append(savedInstanceState.getString(KEY_EMAIL_ADDRESS, ""));
            mPassword.getEditText().append(savedInstanceState.getString(KEY_PASSWORD, ""));
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == REQUEST_CODE_REGISTER) && (resultCode == RESULT_OK))
        {
            // Fills in the credentials of the newly created account
            if (data != null)
            {
                String emailAddress = data.getStringExtra(KEY_EMAIL_ADDRESS);
                String password = data.getStringExtra(KEY_PASSWORD);

                // Clearing and then appending replaces any typed text and places the cursor at the
                // end of the new value.
                mEmailAddress.getEditText().setText(null);
                mEmailAddress.getEditText().append(emailAddress);
                mPassword.getEditText().setText(null);
                mPassword.getEditText().append(password);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Both fields, the password included, are written to the instance state so onCreate can
        // refill them after the activity is recreated.
        outState.putString(KEY_EMAIL_ADDRESS, mEmailAddress.getEditText().getText().toString());
        outState.putString(KEY_PASSWORD, mPassword.getEditText().getText().toString());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Closes any progress dialog still showing as the screen goes away; the listeners removed
        // below are the ones added in onCreate.
        hideProgressDialog();

        mEmailAddress.getEditText().removeTextChangedListener(this);
        mPassword.getEditText().removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // One listener serves both fields and cannot tell which one changed, so any edit clears
        // the errors on both.
        mEmailAddress.setError(null);
        mPassword.setError(null);
    }

    @Override
    public String[] onRegisterScanner()
    {
        return null;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.forgot_password:
                // The first two buttons open CustomDialogFragment, whose confirm button calls back
                // onResetPassword or onResendLink here; the other two start account creation or
                // run logIn.
                resetPassword();
                break;
            case R.id.validation_email:
                resendValidationEmail();
                break;
            case R.id.create_account:
                createAccount();
                break;
            case R.id.log_in:
                logIn();
                break;
        }
    }

    @Override
    public void onResetPassword(String emailAddress)
    {
        // CustomDialogFragment calls this only after it has checked the address;
        // requestPasswordReset makes the reset request itself.
        requestPasswordReset(emailAddress);
    }

    @Override
    public void onResendLink(final String emailAddress)
    {
        showProgressDialog();

        HashMap<String, Object> params = new HashMap<>();

        params.put("email", emailAddress);

        // The cloud function resendVerifyEmail receives the address under the key email. Its
        // callback hides the progress dialog before reporting, and it tells script errors apart by
        // their message text, EMAIL_VERIFIED or INVALID_USER.
        ParseCloud.callFunctionInBackground("resendVerifyEmail", params, new FunctionCallback<Object>()
        {
            public void done(Object response, ParseException resendVerifyEmailException)
            {
                hideProgressDialog();

                if (resendVerifyEmailException == null)
                {
                    // No dialog on a screen closed or rotated away while the request ran.
                    if (!isFinishing() && !isDestroyed())
                    {
                        new AlertDialog.Builder(AuthenticatorActivity.this).setMessage(getString(R.string.link_sent, emailAddress))
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }
                else if (resendVerifyEmailException.getCode() == ParseException.CONNECTION_FAILED)
                {
                    Toast.makeText(AuthenticatorActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                }
                else if (resendVerifyEmailException.getCode() == ParseException.SCRIPT_ERROR)
                {
                    hideProgressDialog();

                    if (resendVerifyEmailException.getMessage().equals("EMAIL_VERIFIED"))
                    {
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_account_already_validated, Toast.LENGTH_SHORT).show();
                    }
                    else if (resendVerifyEmailException.getMessage().equals("INVALID_USER"))
                    {
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_no_account, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // This exception must be logged in the Crashlytics
                    FirebaseCrashlytics.getInstance().recordException(resendVerifyEmailException);

                    Log.e(getClass().getName(), "ParseUser.onResendLink() PARSE ERROR : " +
                            resendVerifyEmailException.getMessage() + " CODE = " + resendVerifyEmailException.getCode());

                    Toast.makeText(AuthenticatorActivity.this, R.string.popup_resend_link_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected void resetPassword()
    {
        // The dialog starts with whatever is in the e-mail field, and the user can edit the
        // address there before confirming.
        CustomDialogFragment.instantiate(mEmailAddress.getEditText().getText().toString(), CustomDialogFragment.TYPE_RESET_PASSWORD).show(getSupportFragmentManager(), null);
    }

    protected void resendValidationEmail()
    {
        CustomDialogFragment.instantiate(mEmailAddress.getEditText().getText().toString(), CustomDialogFragment.TYPE_RESEND_LINK).show(getSupportFragmentManager(), null);
    }

    protected void createAccount()
    {
        Intent intent = new Intent(this, AccountCreationActivity.class);

        // The current field contents go ahead so the new account form starts from them; the result
        // comes back through onActivityResult under REQUEST_CODE_REGISTER.
        intent.putExtra(KEY_EMAIL_ADDRESS, mEmailAddress.getEditText().getText().toString());
        intent.putExtra(KEY_PASSWORD, mPassword.getEditText().getText().toString());

        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    private void logIn()
    {
        // Hides the keyboard of whichever view has focus, if any, before validating.
        View focusedView = getCurrentFocus();

        if (focusedView != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // Moves the focus away from the text fields
        findViewById(R.id.linear_layout).requestFocus();

        // Both fields are checked before returning, so errors show on each at once. An empty field
        // gets the required message, and only a non-empty one goes through the Authenticator
        // checks.
        boolean hasError = false;
        final String emailAddress = mEmailAddress.getEditText().getText().toString();

        if (emailAddress.isEmpty())
        {
            mEmailAddress.setError(getString(R.string.email_address_required));
            hasError = true;
        }
        else if (!Authenticator.isEmailAddressValid(emailAddress))
        {
            mEmailAddress.setError(getString(R.string.email_address_invalid));
            hasError = true;
        }

        final String password = mPassword.getEditText().getText().toString();

        if (password.isEmpty())
        {
            mPassword.setError(getString(R.string.password_required));
            hasError = true;
        }
        else if (!Authenticator.isPasswordValid(password))
        {
            mPassword.setError(getString(R.string.password_invalid));
            hasError = true;
        }

        if (hasError)
        {
            Log.e(getClass().getName(), "logIn()");

            return;
        }

        showProgressDialog();

        // Automatically log out the current user before trying to log in
        ParseUser.logOutInBackground(new LogOutCallback()
        {
            public void done(ParseException logOutException)
            {
                ParseUser.logInInBackground(emailAddress, password, new LogInCallback()
                {
                    public void done(final ParseUser user, ParseException loginException)
                    {
                        // The flag is cleared on every outcome, success or failure, before the
                        // result is examined.
                        AccountUtils.mIsLoggedOut = false;

                        hideProgressDialog();

                        // Hooray! Let them use the app now.
                        if (user != null)
                        {
                            // Only a user whose emailVerified field is true is let in; an
                            // unverified user stays on this screen and sees a dialog about the
                            // unverified link.
                            if (user.getBoolean("emailVerified"))
                            {
                                // putString with null removes each key, so the three mesh values
                                // are gone before the new account is registered.
                                SharedPreferences preferences = getApplicationContext().getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);

                                // Deletes the stored mesh credentials
                                preferences.edit()
                                        .putString("mesh_name", null)
                                        .putString("mesh_password", null)
                                        .putString("long_term_key", null)
                                        .apply();

                                // Links this device installation to the user for push notifications
                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();

                                installation.put("user", user);
                                installation.saveInBackground();

                                // Authenticate the user "in the shell", using an AccountManager
                                final AccountManager accountManager = AccountManager.getInstance(AuthenticatorActivity.this);
                                final Account account = new Account(emailAddress, Authenticator.ACCOUNT_TYPE);
                                // The account name is the e-mail address; the password is stored
                                // with the Android account, and no user data is attached.
                                accountManager.getAccountManager().addAccountExplicitly(account, password, null);

                                // Turns on automatic sync for this account against
                                // HomeContract.AUTHORITY.
                                ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, true);

                                final Intent intent = new Intent();
                                intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, emailAddress);
                                intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
                                // The same extras go both to setAccountAuthenticatorResult and
                                // into the activity result.
                                setAccountAuthenticatorResult(intent.getExtras());
                                setResult(RESULT_OK, intent);

                                finish();
                            }
                            else if (!isFinishing() && !isDestroyed())
                            {
                                // No dialog on a screen closed or rotated away while the login ran.
                                new AlertDialog.Builder(AuthenticatorActivity.this).setMessage(R.string.link_not_verified)
                                        .setPositiveButton(android.R.string.ok, null).show();
                            }
                        }
                        else if ((loginException != null) && (loginException.getCode() == ParseException.CONNECTION_FAILED))
                        {
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                        }
                        else if ((loginException != null) && (loginException.getCode() == ParseException.OTHER_CAUSE))
                        {
                            // The unknown error (-1) is reported as a server issue
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_server_issue, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // This branch is also reached when the user and the exception are both
                            // null, giving the generic login error.
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_log_in_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    protected void updateProgressDialogMessage(final String message)
    {
        // Posts the change to the UI thread so background callbacks can call this method; the null
        // check covers a progress dialog that is not showing.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mProgressDialog != null)
                {
                    mProgressDialog.setMessage(message);
                }
            }
        });
    }
}
