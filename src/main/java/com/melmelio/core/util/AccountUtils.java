/*
 * Account and app-reset helpers: a connectivity check, a logout, a shared-preference wipe and a
 * currency lookup with fallbacks. The logout signs the Parse user out, turns off automatic sync
 * for the matching account from the app's AccountManager, then wipes local state and restarts the
 * app. logOut and resetApp share the static mIsLoggedOut flag, which resetApp sets so that later
 * logOut calls do nothing.
 */
package com.melmelio.core.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Mesh;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Currency;
import java.util.Locale;

public class AccountUtils {

	/**
	 * Set by resetApp; while it is true, logOut returns without doing anything.
	 */
	public static boolean mIsLoggedOut;
	public static boolean mDeletedAccount;

	public static boolean hasNetworkConnection(Context context) {
		final ConnectivityManager ConnectionManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = ConnectionManager.getActiveNetworkInfo();
		// A network that is still connecting counts as well, so true does not mean traffic can
		// flow yet.
		if ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting())
			return true;
		else
			return false;
	}


	public static void logOut(final Context context) {
		if (!mIsLoggedOut) {
			// check if is logged in before attempting log out
			final ParseUser user = ParseUser.getCurrentUser();
			if (user != null) {
				// The email is captured now so the callback can match accounts against the user
				// who was logged in.
				final String email = user.getEmail();
				ParseUser.logOutInBackground(new LogOutCallback() {
					@Override
					public void done(ParseException e) {
						// The callback ignores the ParseException, so the reset runs even when the
						// logout fails.
						AccountManager am = AccountManager.getInstance(context);
						Account[] accounts = am
								.getAccountsByType(ConfigHelper.ACCOUNT_TYPE);
						// Account to delete
						Account accountToDelete = null;
						// Takes the first account whose name equals the email; if none matches,
						// sync settings are left unchanged.
						for (Account account : accounts) {
							if (account.name.equals(email)) {
								accountToDelete = account;
								break;
							}
						}
						if (accountToDelete != null) {
							ContentResolver
									.setSyncAutomatically(accountToDelete,
											HomeContract.AUTHORITY, false);
						}
						resetApp(context);
					}
				});
			} else {
				// With no current user there is nothing to log out, so only local state is reset.
				resetApp(context);
			}

		}
	}

	private static void resetApp(final Context context) {
		// clean up services
		mIsLoggedOut = true;
		// Scanning and device state are stopped before the database and preferences are cleared.
		DeviceScanner.getInstance().getGatewareScanner().resetL4HConnexion();
		DeviceScanner.getInstance().stopScanAll();
		DeviceManager.getInstance().reset();
		DatabaseHelper.getInstance(context).clear();
		clearSharedPreferences(context);

		// restart the app from its launch activity
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// NEW_TASK lets a non-activity context start the activity, and together with CLEAR_TASK it
		// drops the existing back stack so the app starts fresh.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Clear all registry keys saved
	 */
	public static void clearSharedPreferences(Context context) {
		context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().clear().apply();
		// Only the room_migration key is removed from this file; its other keys survive the reset.
		context.getSharedPreferences(
				"com.melmelio.smart.control.PendingActionActivity",
				Context.MODE_PRIVATE).edit()
				.remove("room_migration").apply();
		context.getSharedPreferences(
				"UPDATE_POP_UP",
				Context.MODE_PRIVATE).edit().clear().apply();
		context.getSharedPreferences("com.melmelio.core.DelayedMeshOperationManager$Operation", Context.MODE_PRIVATE).edit().clear().apply();
		// reset delayed operations
		context.getSharedPreferences(DelayedMeshOperationManager.PREFS_NAME,
				Context.MODE_PRIVATE).edit().clear().apply();
		// Clears the in-memory delayed operations as well as their stored preferences.
		DelayedMeshOperationManager.clearOperations();

	}

	/**
	 * Tries the default locale, then the same language with country GB, then en_GB. For example, a
	 * plain "fr" locale has no country, so the first lookup throws and fr_GB yields GBP.
	 */
	public static Currency getCurrency() {
		Locale locale = Locale.getDefault();
		try {
			return Currency.getInstance(locale);
		} catch (IllegalArgumentException e) {
			Locale newLocale = new Locale(locale.getLanguage(), "GB");
			try {
				return Currency.getInstance(newLocale);
			}
			catch (IllegalArgumentException e2) {
				return Currency.getInstance(new Locale("en", "GB"));
			}
		}
	}

}
