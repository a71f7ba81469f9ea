/*
 * Builds the rate-the-app alert dialog from a DialogOptions. The message, the title when enabled,
 * cancelability and an optional custom view are copied onto a builder from Utils, then up to three
 * buttons are attached. The positive button opens the store listing, the neutral one sets a
 * reminder interval and the negative one clears the show-dialog flag. Each button then passes its
 * id to the listener, if one is set.
 */
package com.melmelio.apprate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

final class DialogManager {

	private DialogManager() {
	}

	static Dialog create(final Context context, final DialogOptions options) {

		AlertDialog.Builder builder = Utils.getDialogBuilder(context);
		builder.setMessage(options.getMessageText(context));
		if (options.shouldShowTitle()) {
			builder.setTitle(options.getTitleText(context));
		}
		builder.setCancelable(options.getCancelable());
		View view = options.getView();
		if (view != null) {
			builder.setView(view);
		}

		final OnClickButtonListener listener = options.getListener();

		// positive
		builder.setPositiveButton(options.getPositiveText(context), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				// Any store type other than GOOGLEPLAY, including null, falls through to the
				// Amazon Appstore intent.
				if (options.getStoreType() == StoreType.GOOGLEPLAY) {
					intent = IntentHelper.createIntentForGooglePlay(context);
				} else {
					intent = IntentHelper.createIntentForAmazonAppstore(context);
				}
				context.startActivity(intent);
				// The flag is cleared only after startActivity returns, so an exception from
				// launching the store leaves it unchanged.
				PreferenceHelper.setAgreeShowDialog(context, false);
				if (listener != null) {
					listener.onClickButton(which);
				}
			}
		});

		// neutral
		if (options.shouldShowNeutralButton()) {
			builder.setNeutralButton(options.getNeutralText(context), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PreferenceHelper.setRemindInterval(context);
					if (listener != null) {
						listener.onClickButton(which);
					}
				}
			});
		}

		// negative
		if (options.shouldShowNegativeButton()) {
			builder.setNegativeButton(options.getNegativeText(context), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PreferenceHelper.setAgreeShowDialog(context, false);
					if (listener != null) {
						listener.onClickButton(which);
					}
				}
			});
		}

		return builder.create();
	}
}
