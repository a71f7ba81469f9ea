/*
 * Hosts the firmware update flow in one fragment container. onCreate reads the device from the
 * launching intent and shows either a preparation fragment, for models whose name contains
 * "diobell", or the update fragment. The screen stays on and a partial wake lock is held until
 * onDestroy. Back navigation is gated by two flags set through setUpdateInProgress and
 * setDisableBack, with extra diobell-specific handling in onBackPressed.
 */
package com.melmelio.smart.control.ota;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;

public class GenericOTAActivityBase extends ToolbarActivity {
	/**
	 * Public, static and non-final, so the layout can be swapped before setContentView runs.
	 */
	public static int LAYOUT_ID = R.layout.activity_settings;
	
	/**
	 * While either this or mDisableBack is true, onBackPressed does nothing, except in the diobell
	 * restart-finished case.
	 */
	private boolean mUpdateInProgress = false;
	private boolean mDisableBack = false;

	GenericOTAFragmentBase mOTAFragment;
	PrepareOTAFragment mPrepareFragment;
	
	public void setUpdateInProgress(boolean mUpdateInProgress) {
		this.mUpdateInProgress = mUpdateInProgress;
	}
	
	public void setDisableBack(boolean disable) {
		mDisableBack = disable;
	}

	private static final String[] SCANNERS = { "BLE_SCANNER" };
	PowerManager.WakeLock wakelock = null;

	Device mDevice;

	/**
	 * The lock is created once and reused; the single acquire from onCreate is matched by the
	 * release in onDestroy.
	 */
	private void acquireWakeLock() {
		if (wakelock == null) {
			PowerManager nMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakelock = nMgr.newWakeLock(1, getClass().getName()); // PowerManager.PARTIAL_WAKE_LOCK
		}
		wakelock.acquire();
	}

	/**
	 * The same horizontal margin is applied in either orientation. Nothing changes unless the root
	 * is a RelativeLayout whose params are RelativeLayout or FrameLayout params.
	 */
	private void setMargins(Configuration conf) {
		int margins = (int) getResources().getDimension(R.dimen.margins_landscape);
		View rootLayout = findViewById(R.id.root_layout);
		
		if (rootLayout instanceof RelativeLayout) {
			ViewGroup.LayoutParams rootLayoutParams = rootLayout.getLayoutParams();
			
			if (rootLayoutParams instanceof RelativeLayout.LayoutParams) {
				if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((RelativeLayout.LayoutParams) rootLayoutParams).setMargins(margins, 0, margins, 0);
				} else {
					((RelativeLayout.LayoutParams) rootLayoutParams).setMargins(margins, 0, margins, 0);
				}
			} else if (rootLayoutParams instanceof FrameLayout.LayoutParams) {
				if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((FrameLayout.LayoutParams) rootLayoutParams).setMargins(margins, 0, margins, 0);
				} else {
					((FrameLayout.LayoutParams) rootLayoutParams).setMargins(margins, 0, margins, 0);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setMargins(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Both fragments are built up front, so initOTAFragment and initPrepareFragment can show
		// them later without rebuilding; the update fragment receives the whole extras bundle.
		mDevice = bundle.getParcelable("DEVICE");
		mPrepareFragment = new PrepareOTAFragment();
		mOTAFragment = GenericOTAFragmentBase.newInstance(bundle);

		setMargins(getResources().getConfiguration());

		entryPointNeeded = true;
		isOTA = true;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only on a fresh start: after recreation the fragment manager restores the shown fragment
		// itself, so adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			if (mDevice != null) {
				// Diobell models start on the preparation screen with back disabled and no up
				// arrow, while other models go straight to the update fragment.
				if (mDevice.modelName.toLowerCase().contains("diobell")) {
					mDisableBack = true;
					getToolbar().setNavigationIcon(null);
					initPrepareFragment();
				} else {
					initOTAFragment();
				}
			}
		}

		// Keeps the display from sleeping for as long as this activity exists.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		acquireWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (wakelock != null) {
			wakelock.release();
		}
	}

	public void setScreenTitle(String text) {
		getSupportActionBar().setTitle(text);
	}

	public void initOTAFragment() {
		setScreenTitle(getString(R.string.firmware_update));
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The back stack entry lets onBackPressed pop back to the previous fragment.
		// commitAllowingStateLoss still commits after state has been saved, but the change may
		// then be lost if the activity is restored.
		fragmentTransaction.replace(R.id.container, mOTAFragment).addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void initPrepareFragment() {
		setScreenTitle(getString(R.string.firmware_update));
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, mPrepareFragment).addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Reads the count once, then pops that many entries synchronously.
	 */
	public void clearStack() {
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				getSupportFragmentManager().popBackStackImmediate();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Any tag on the toolbar counts as restart finished; for diobell models this closes the
		// screen at once, whatever the other flags say.
		boolean restartFinished = getToolbar() != null && getToolbar().getTag() != null;

		if (restartFinished && mDevice.modelName.toLowerCase().contains("diobell")) {
			finish();
			return;
		}

		if (!mUpdateInProgress && !mDisableBack) {
			super.onBackPressed();
			if (mOTAFragment != null) {
				mOTAFragment.cancelNotif();
			}
			// Popping the last fragment leaves an empty container, so the activity finishes with
			// RESULT_CANCELED. A diobell model that popped back to an earlier fragment gets back
			// disabled again and the up arrow hidden.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				setResult(RESULT_CANCELED);
				finish();
			} else if (mDevice.modelName.toLowerCase().contains("diobell")) {
				mDisableBack = true;
				getToolbar().setNavigationIcon(null);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(LAYOUT_ID);
	}

	@Override
	public String[] onRegisterScanner() {
		return SCANNERS;
	}
}
