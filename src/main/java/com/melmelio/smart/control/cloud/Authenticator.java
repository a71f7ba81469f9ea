/*
 * Provides the Android account authenticator for one cloud account type, plus static checks for
 * names, e-mail addresses and passwords that the login screen and the e-mail dialog run before
 * sending anything. When the framework asks to add an account or for a token, the authenticator
 * either answers directly or returns an intent that opens AuthenticatorActivity, which performs
 * the login and registers the account. Only one account of a type is allowed, and tokens come from
 * the account store's cache alone.
 */
package com.melmelio.smart.control.cloud;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melmelio.core.cloud.AccountManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class Authenticator extends AbstractAccountAuthenticator
{
    private Context mContext;
    /**
     * The login screen registers its account under this type, so lookups by this type find it.
     */
    public static final String ACCOUNT_TYPE = "com.chacon.mychacon";
    public static final String AUTH_TOKEN_TYPE = "oauth2"; // HTTP OAuth 2

    /*
    Domain names of disposable e-mail services
     */
    public static ArrayList temporaryEmailDomain = new ArrayList();

    static
    {
        temporaryEmailDomain.add("trbvn");
        temporaryEmailDomain.add("trashmail");
        temporaryEmailDomain.add("10mail");
        temporaryEmailDomain.add("10minutemail");
        temporaryEmailDomain.add("temp-mail");
        temporaryEmailDomain.add("tempemail");
        temporaryEmailDomain.add("tempmail");
        temporaryEmailDomain.add("guerillamail");
        temporaryEmailDomain.add("mailinator");
        temporaryEmailDomain.add("mohmal");
        temporaryEmailDomain.add("throwawaymail");
        temporaryEmailDomain.add("e4ward");
        temporaryEmailDomain.add("disposemail");
        temporaryEmailDomain.add("spamgourmet");
        temporaryEmailDomain.add("spamfree24");
        temporaryEmailDomain.add("spamex");
        temporaryEmailDomain.add("jetable");
        temporaryEmailDomain.add("yopmail");
        temporaryEmailDomain.add("mailox");
        temporaryEmailDomain.add("vmani");
    }

    /**
     * Accepts 1 to 50 characters; null and the empty string are rejected, and isLastNameValid
     * applies the same rule.
     */
    static boolean isFirstNameValid(String firstName)
    {
        if (firstName == null)
        {
            return false;
        }

        int firstNameLength = firstName.length();

        return (firstNameLength > 0) && (firstNameLength <= 50);
    }

    static boolean isLastNameValid(String lastName)
    {
        if (lastName == null)
        {
            return false;
        }

        int lastNameLength = lastName.length();

        return (lastNameLength > 0) && (lastNameLength <= 50);
    }

    public static boolean isEmailAddressValid(String emailAddress)
    {
        Pattern p = Pattern.compile("^[\\w\\.*+/#-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

        return p.matcher(emailAddress).matches();
    }

    public static boolean isEmailNotDisposable(String emailAddress)
    {
        String domainName = emailAddress.substring(emailAddress.indexOf("@") + 1, emailAddress.lastIndexOf("."));

        return !temporaryEmailDomain.contains(domainName.toLowerCase(Locale.ROOT));
    }

    /**
     * Length alone decides: 8 to 30 characters inclusive, so a 7-character password fails and a
     * 30-character one passes; null is rejected.
     */
    public static boolean isPasswordValid(String password)
    {
        if (password == null)
        {
            return false;
        }

        int passwordLength = password.length();

        return (passwordLength >= 8) && (passwordLength <= 30);
    }

    public Authenticator(Context context)
    {
        super(context);

        // Kept to build intents and to reach the account store from the framework callbacks.
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException
    {
        // If an account was already created, don't add any more
        if (AccountManager.getInstance(mContext).getAccountsByType(accountType).length > 0)
        {
            // An error is returned instead of an intent, so no login screen is started for a second account.
            final Bundle error = new Bundle();
            error.putInt(android.accounts.AccountManager.KEY_ERROR_CODE, android.accounts.AccountManager.ERROR_CODE_BAD_REQUEST);
            error.putString(android.accounts.AccountManager.KEY_ERROR_MESSAGE, "Only one account is allowed");
            return error;
        }

        // No account exists yet, so the bundle carries an intent to the login screen instead of a
        // result. The response object travels with it so the screen can deliver the outcome back
        // to the caller that asked to add the account.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(android.accounts.AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException
    {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) throws NetworkErrorException
    {
        // Looks up the cached auth token in the Account Manager
        final AccountManager accountManager = AccountManager.getInstance(mContext);

        // peekAuthToken reads only the token cached for this account and type and makes no network
        // request; a null or empty value means none is stored.
        String authToken = accountManager.getAccountManager().peekAuthToken(account, authTokenType);

        // Lets give another try to authenticate the user
        if (TextUtils.isEmpty(authToken))
        {
            final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            final Bundle bundle = new Bundle();
            bundle.putParcelable(android.accounts.AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        // A cached token exists, so it is returned at once together with the account name and
        // type, which forms a complete result rather than an intent.
        final Bundle result = new Bundle();
        result.putString(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(android.accounts.AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions)
            throws NetworkErrorException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException
    {
        throw new UnsupportedOperationException();
    }
}
