/*
 * Checks the four form fields and shows an error on every bad one together. Once all of them pass,
 * it signs the user up in the Parse cloud with the email as username. Success logs the new user
 * out, records an analytics event and returns email and password to the caller. A taken address, a
 * network failure or any other cloud error is each reported differently, and the screen stays open
 * for another try.
 */
package com.melmelio.smart.control.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * Sign-up screen, started by the login screen with the typed email address and password. On
 * success the cloud sends the verification link and the credentials go back to the login screen.
 */
public class AccountCreationActivity extends ToolbarActivity implements View.OnClickListener {
    private TextInputLayout mFirstName;
    private TextInputLayout mLastName;
    private TextInputLayout mEmailAddress;
    private TextInputLayout mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirstName = findViewById(R.id.first_name);
        mLastName = findViewById(R.id.last_name);
        mEmailAddress = findViewById(R.id.email_address);
        mPassword = findViewById(R.id.password);
        findViewById(R.id.create_account).setOnClickListener(this);

        Intent intent = getIntent();
        // A missing extra leaves the field empty.
        mEmailAddress.getEditText().append(intent.getStringExtra(AuthenticatorActivity.KEY_EMAIL_ADDRESS) != null ? intent.getStringExtra(AuthenticatorActivity.KEY_EMAIL_ADDRESS) : "");
        mPassword.getEditText().append(intent.getStringExtra(AuthenticatorActivity.KEY_PASSWORD) != null ? intent.getStringExtra(AuthenticatorActivity.KEY_PASSWORD) : "");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_account_creation);
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }

    @Override
    public void onClick(View view) {
        final String firstName = mFirstName.getEditText().getText().toString();
        final String lastName = mLastName.getEditText().getText().toString();
        // Only the email is trimmed, so spaces around the names or the password are kept as typed.
        final String emailAddress = mEmailAddress.getEditText().getText().toString().trim();
        final String password = mPassword.getEditText().getText().toString();
        boolean cancel = false;

        // Errors from an earlier click are cleared, so only the problems of this attempt show.
        mFirstName.setError(null);
        mLastName.setError(null);
        mEmailAddress.setError(null);
        mPassword.setError(null);
        // Each field is checked even after another has failed, and cancel remembers whether any
        // failed.
        if (TextUtils.isEmpty(firstName)) {
            cancel = true;
            mFirstName.setError(getString(R.string.first_name_required));
        } else if (!Authenticator.isFirstNameValid(firstName)) {
            cancel = true;
            mFirstName.setError(getString(R.string.first_name_invalid));
        }
        if (TextUtils.isEmpty(lastName)) {
            cancel = true;
            mLastName.setError(getString(R.string.last_name_required));
        } else if (!Authenticator.isLastNameValid(lastName)) {
            cancel = true;
            mLastName.setError(getString(R.string.last_name_invalid));
        }
        if (TextUtils.isEmpty(emailAddress)) {
            cancel = true;
            mEmailAddress.setError(getString(R.string.email_address_required));
        } else if (!Authenticator.isEmailAddressValid(emailAddress) || !Authenticator.isEmailNotDisposable(emailAddress)) {
            cancel = true;
            mEmailAddress.setError(getString(R.string.email_address_invalid));
        }
        if (TextUtils.isEmpty(password)) {
            cancel = true;
            mPassword.setError(getString(R.string.password_required));
        } else if (!Authenticator.isPasswordValid(password)) {
            cancel = true;
            mPassword.setError(getString(R.string.password_invalid));
        }
        // Nothing is sent to the cloud while any field is in error.
        if (cancel) {
            return;
        }

        ParseUser user = new ParseUser();
        // The email is both username and email, so a taken value of either one means the address
        // is already registered.
        user.setUsername(emailAddress);
        user.setEmail(emailAddress);
        user.setPassword(password);
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        // PROGRESS_MESSAGE is signalled before the request, and SUCCEED_MESSAGE on every outcome
        // of the callback, errors included.
        notify(this, "PROGRESS_MESSAGE");
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                AccountCreationActivity.this.notify(AccountCreationActivity.this, "SUCCEED_MESSAGE");
                if (e == null) {
                    FirebaseAnalytics.getInstance(SmartControlApplication.getContext()).logEvent("Signup", null);
                    // The user signs in once the address is verified.
                    ParseUser.logOut();
                    Toast.makeText(AccountCreationActivity.this, getString(R.string.link_sent, emailAddress), Toast.LENGTH_LONG).show();
                    Intent result = new Intent();
                    // The caller gets back the trimmed email and the password exactly as typed.
                    result.putExtra(AuthenticatorActivity.KEY_EMAIL_ADDRESS, emailAddress);
                    result.putExtra(AuthenticatorActivity.KEY_PASSWORD, password);
                    setResult(RESULT_OK, result);
                    finish();
                } else if (e.getCode() == ParseException.USERNAME_TAKEN || e.getCode() == ParseException.EMAIL_TAKEN) {
                    // The error goes on the email field, since username and email are the same
                    // value.
                    mEmailAddress.setError(getString(R.string.email_address_taken));
                } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                    // A connection failure only shows a toast and is neither logged nor recorded.
                    Toast.makeText(AccountCreationActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    // Any other code is recorded in Crashlytics and logged with its message and
                    // code before a generic server toast.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(getClass().getName(), "signUp() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                    Toast.makeText(AccountCreationActivity.this, R.string.popup_server_issue, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
