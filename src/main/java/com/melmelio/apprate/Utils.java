package com.melmelio.apprate;

import android.app.AlertDialog;
import android.content.Context;

final class Utils {

	private Utils() {
	}

	/** A dialog builder in the apprate dialog style (minSdk is 21, so always the Lollipop one). */
	static AlertDialog.Builder getDialogBuilder(Context context) {
		return new AlertDialog.Builder(context, R.style.CustomLollipopDialogStyle);
	}
}
