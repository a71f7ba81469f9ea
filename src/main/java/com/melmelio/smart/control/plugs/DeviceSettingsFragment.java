/*
 * Settings screen for a device, with one child-lock row whose switch mirrors the device's
 * thermostat_child_lock property. The row is shown and wired only when the bound DeviceItem's
 * device lists that property. Its value is requested at creation and again whenever a local
 * broadcast names the same device. Answers to reads and writes both arrive through onRead and
 * onWrite, which set the switch, while a click on the row writes the opposite of the switch's
 * state to the first controller. The broadcast receiver is registered in onResume and unregistered
 * in onPause, so refreshes happen only while the screen is resumed.
 */
package com.melmelio.smart.control.plugs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;

import java.util.ArrayList;

public class DeviceSettingsFragment extends DeviceControlFragment implements View.OnClickListener {

    public static int LAYOUT_ID = R.layout.fragment_device_settings;

    private static final String TAG = DeviceSettingsFragment.class.getSimpleName();

    private LinearLayout mChildlockLayout;
    private SwitchCompat mChildlockSwitch;


    //Receiver
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries a Device in the DEVICE extra; only one that equals this
            // screen's own device and lists the child-lock property triggers a fresh read.
            final Device device = intent.getParcelableExtra("DEVICE");

            // Items that are not a DeviceItem have no device to compare, so the broadcast is
            // ignored.
            if (getItem() instanceof DeviceItem) {

                if (((DeviceItem) getItem()).device.equals(device)) {
                    final DeviceController deviceController = DeviceManager.getInstance().getController(device, false);
                    final ArrayList<String> properties = device.getProperties();

                    // A missing controller or property list skips the read instead of failing.
                    if (deviceController != null && properties != null && properties.contains("thermostat_child_lock")) {
                        deviceController.read("thermostat_child_lock");
                    }
                }
            }
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(LAYOUT_ID, container, false);

        // Views are looked up here rather than in onViewCreated because the visibility setup below
        // needs them at once.
        mChildlockLayout = (LinearLayout) myView.findViewById(R.id.childlock_layout);
        mChildlockSwitch = (SwitchCompat) myView.findViewById(R.id.childlock_switch);

        // Row visibility follows the device's property list: shown and clickable when it contains
        // the child-lock key, hidden when it does not, and left as the layout declares it when the
        // list is null.
        if (getItem() instanceof DeviceItem) {
            ArrayList<String> internProperties = ((DeviceItem) getItem()).device.getProperties();
            DeviceController controller = DeviceManager.getInstance().getController(((DeviceItem) getItem()).device, false);
            if (internProperties != null) {
                if (internProperties.contains("thermostat_child_lock")) {
                    mChildlockLayout.setOnClickListener(this);
                    mChildlockLayout.setVisibility(View.VISIBLE);
                    // Initial state request; the switch is set when onRead returns the value.
                    controller.read("thermostat_child_lock");
                }
                else
                    mChildlockLayout.setVisibility(View.GONE);
            }
        }

        return myView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for intents whose action is the application class name; onPause removes the
        // receiver before calling super, mirroring this registration.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    @Override
    public void onMtuChanged(int mtu, int status) {}

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        Activity activity = getActivity();

        if (activity != null && activity.isFinishing()) {
        }
    }

    @Override
    public void onRead(DeviceController controller, String key, Object... values) {
        super.onRead(controller, key, values);

        Activity activity = getActivity();

        // Updates are skipped once the fragment is detached or its activity is finishing, so late
        // callbacks leave the views alone.
        if (activity != null && !activity.isFinishing()) {
            switch (key) {
                case "thermostat_child_lock":
                    // The device reports child lock as a Boolean in values[0]; unboxing any other
                    // type would throw.
                    boolean isChildlockActive = (boolean) values[0];
                    mChildlockSwitch.setChecked(isChildlockActive);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onWrite(DeviceController controller, String key, Object... values) {
        super.onWrite(controller, key, values);

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {
            switch (key) {
                case "thermostat_child_lock":
                    // The write callback carries the value, and the switch follows it here rather
                    // than on tap.
                    boolean isChildlockActive = (boolean) values[0];
                    mChildlockSwitch.setChecked(isChildlockActive);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View view) {
        // Only the first controller is written to; with no activity or no controllers the click
        // does nothing.
        DeviceController controller = null;

        if (mActivity != null && getControllers() != null && getControllers().size() > 0) {
            controller = getControllers().get(0);
        }

        if (view.getId() == R.id.childlock_layout && controller != null) {
            // Requests the inverse of what the switch shows; the switch itself changes later, when
            // onWrite or onRead delivers the value.
            controller.write("thermostat_child_lock", !mChildlockSwitch.isChecked());
        }

    }
}
