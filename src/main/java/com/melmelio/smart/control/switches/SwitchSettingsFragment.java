package com.melmelio.smart.control.switches;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.DeviceListenerFragment;

/**
 * Base of the wall switch settings pages. mDeviceController is the switch's controller, set from
 * the SwitchSettingsActivity on attach. Each page listens to it while resumed; the activity
 * connects it on resume, after the pages, so every page gets onConnected.
 */
public abstract class SwitchSettingsFragment extends DeviceListenerFragment {

    protected DeviceController mDeviceController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a SwitchSettingsActivity, or this cast throws.
        mDeviceController = ((SwitchSettingsActivity) context).getDeviceController();
    }

    @Override
    public void onResume() {
        super.onResume();

        mDeviceController.registerDeviceListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mDeviceController.unregisterDeviceListener(this);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }
}
