/*
 * Rate dialog settings that AppRate passes to DialogManager.create. Only the neutral-button flag
 * can be changed, through AppRate.setShowLaterButton; the other flags, the store, the view and the
 * listener keep their field values, and each text is looked up from the string resources on every
 * call.
 */
package com.melmelio.apprate;

import android.content.Context;
import android.view.View;

/**
 * Content and buttons of the rate dialog: title, message and the three buttons from the apprate
 * strings; the neutral ("later") button only when AppRate.setShowLaterButton(true) was called.
 */
final class DialogOptions {

	/**
	 * Defaults to true, so the later button is shown unless setShowNeutralButton(false) is called.
	 */
	private boolean showNeutralButton = true;

	private boolean showNegativeButton = true;

	private boolean showTitle = true;

	private boolean cancelable = false;

	private StoreType storeType = StoreType.GOOGLEPLAY;

	private View view;

	private OnClickButtonListener listener;

	void setShowNeutralButton(boolean showNeutralButton) {
		this.showNeutralButton = showNeutralButton;
	}

	boolean shouldShowNeutralButton() {
		return showNeutralButton;
	}

	boolean shouldShowNegativeButton() {
		return showNegativeButton;
	}

	boolean shouldShowTitle() {
		return showTitle;
	}

	boolean getCancelable() {
		return cancelable;
	}

	StoreType getStoreType() {
		return storeType;
	}

	View getView() {
		return view;
	}

	OnClickButtonListener getListener() {
		return listener;
	}

	String getTitleText(Context context) {
		return context.getString(R.string.rate_dialog_title);
	}

	String getMessageText(Context context) {
		return context.getString(R.string.rate_dialog_message);
	}

	String getPositiveText(Context context) {
		return context.getString(R.string.rate_dialog_ok);
	}

	/**
	 * The neutral (later) button is labelled with the rate_dialog_cancel string.
	 */
	String getNeutralText(Context context) {
		return context.getString(R.string.rate_dialog_cancel);
	}

	String getNegativeText(Context context) {
		return context.getString(R.string.rate_dialog_no);
	}
}
