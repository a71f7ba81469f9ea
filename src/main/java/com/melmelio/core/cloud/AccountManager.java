/*
 * Wraps the platform AccountManager in one instance per process, built from the application
 * context, so any Context can be passed in without being kept.
 */
package com.melmelio.core.cloud;

import android.accounts.Account;
import android.content.Context;

/**
 * The app's access to the system accounts, one instance per process.
 */
public class AccountManager {
    private static AccountManager sInstance;
    private final android.accounts.AccountManager mAccountManager;

    private AccountManager(Context context) {
        mAccountManager = android.accounts.AccountManager.get(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context given on
     * any later call is ignored.
     */
    public static synchronized AccountManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountManager(context);
        }
        return sInstance;
    }

    public android.accounts.AccountManager getAccountManager() {
        return mAccountManager;
    }

    public Account[] getAccountsByType(String type) {
        return mAccountManager.getAccountsByType(type);
    }
}
