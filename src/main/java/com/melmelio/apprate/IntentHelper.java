/*
 * Builds ACTION_VIEW intents that open a store page, with the calling app's package name appended
 * to the store's URI prefix.
 */
package com.melmelio.apprate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melmelio.core.Constants;

/**
 * Store page intents for this app's package.
 */
final class IntentHelper {

	private static final String AMAZON_APPSTORE = "amzn://apps/android?p=";

	private IntentHelper() {
	}

	static Intent createIntentForGooglePlay(Context context) {
		// Constants.GOOGLE_PLAY is used as a plain prefix, so the package name is joined straight
		// onto its end.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.GOOGLE_PLAY + context.getPackageName()));
	}

	static Intent createIntentForAmazonAppstore(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(AMAZON_APPSTORE + context.getPackageName()));
	}
}
