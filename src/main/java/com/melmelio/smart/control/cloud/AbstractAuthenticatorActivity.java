/*
 * Stores the authenticator response from the starting intent and tells it the request is still in
 * progress. Later, finish answers that response once, either with the bundle kept by
 * setAccountAuthenticatorResult or with a cancel error.
 */
package com.melmelio.smart.control.cloud;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.melmelio.smart.control.ToolbarActivity;

/**
 * Toolbar activity that answers the account authenticator which started it, as
 * android.accounts.AccountAuthenticatorActivity does: the result set with
 * setAccountAuthenticatorResult, or a cancel, goes back when the activity finishes.
 */
public abstract class AbstractAuthenticatorActivity extends ToolbarActivity {
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    private Bundle mResultBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the account manager did not start the activity, and then finish
        // answers nothing.
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    /**
     * The last bundle set before finish is the one sent back.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second call to finish does not answer the same response again.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
