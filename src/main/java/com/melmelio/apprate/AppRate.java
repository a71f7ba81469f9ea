package com.melmelio.apprate;

import android.app.Activity;
import android.content.Context;

import java.util.Date;

/**
 * "Rate this app" prompt. monitor() counts launches and records the first launch date; the dialog
 * may be shown once the app has been launched setLaunchTimes() times, setInstallDays() days have
 * passed since the first launch, setRemindInterval() days have passed since the last "later", and
 * the user has neither rated nor declined.
 * <p>
 * with() always returns the same instance, so the settings made once (in SmartControlActivity)
 * also apply to later with() calls.
 */
public final class AppRate {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static AppRate singleton;

	private Context context;

	private final DialogOptions options = new DialogOptions();

	private int installDate = 10;

	private int launchTimes = 10;

	private int remindInterval = 1;

	private boolean isDebug = false;

	private AppRate(Context context) {
		this.context = context.getApplicationContext();
	}

	public static AppRate with(Context context) {
		synchronized (AppRate.class) {
			if (singleton == null) {
				singleton = new AppRate(context);
			} else {
				singleton.context = context.getApplicationContext();
			}
		}
		return singleton;
	}

	public AppRate setLaunchTimes(int launchTimes) {
		this.launchTimes = launchTimes;
		return this;
	}

	public AppRate setInstallDays(int installDate) {
		this.installDate = installDate;
		return this;
	}

	public AppRate setRemindInterval(int remindInterval) {
		this.remindInterval = remindInterval;
		return this;
	}

	/** Shows the "remind me later" (neutral) button. */
	public AppRate setShowLaterButton(boolean isShowNeutralButton) {
		options.setShowNeutralButton(isShowNeutralButton);
		return this;
	}

	/** In debug mode showRateDialogIfMeetsConditions() always shows the dialog. */
	public AppRate setDebug(boolean isDebug) {
		this.isDebug = isDebug;
		return this;
	}

	/**
	 * Call once per app launch: the first call records the install date, every call counts one
	 * launch.
	 */
	public void monitor() {
		if (PreferenceHelper.isFirstLaunch(context)) {
			PreferenceHelper.setInstallDate(context);
		}
		PreferenceHelper.setLaunchTimes(context, PreferenceHelper.getLaunchTimes(context) + 1);
	}

	/**
	 * Shows the rate dialog on activity when the conditions are met (or in debug mode).
	 *
	 * @return whether the dialog was shown
	 */
	public boolean showRateDialogIfMeetsConditions(Activity activity) {
		boolean isMeetsConditions = isDebug || shouldShowRateDialog();
		if (isMeetsConditions) {
			showRateDialog(activity);
		}
		return isMeetsConditions;
	}

	public void showRateDialog(Activity activity) {
		if (!activity.isFinishing()) {
			DialogManager.create(activity, options).show();
		}
	}

	public boolean shouldShowRateDialog() {
		return PreferenceHelper.getIsAgreeShowDialog(context)
				&& isOverLaunchTimes()
				&& isOverInstallDate()
				&& isOverRemindDate();
	}

	private boolean isOverLaunchTimes() {
		return PreferenceHelper.getLaunchTimes(context) >= launchTimes;
	}

	private boolean isOverInstallDate() {
		return isOverDate(PreferenceHelper.getInstallDate(context), installDate);
	}

	private boolean isOverRemindDate() {
		return isOverDate(PreferenceHelper.getRemindInterval(context), remindInterval);
	}

	private static boolean isOverDate(long targetDate, int threshold) {
		return new Date().getTime() - targetDate >= threshold * DAY_MILLIS;
	}
}
