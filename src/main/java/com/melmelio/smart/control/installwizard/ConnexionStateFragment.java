/*
 * Install wizard step that shows whether the new device can be reached. For devices with a
 * power_state property, it also lets the user toggle power as a test. onCreate takes the hosting
 * DeviceWizardActivity and onViewCreated looks up the views. onActivityCreated then uses the
 * activity's device and controller to pick one of four layouts: Wi-Fi ESP, DIO1 or Z3, waiting on
 * bluetoothConnectionListener, or all indicators hidden. When connected, that listener hides the
 * spinner and reads power_state, so the button drawable's level follows the device. A click flips
 * the drawable level and writes the new state to the controller.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ConnexionStateFragment extends Fragment implements View.OnClickListener  {

    public static int LAYOUT_ID = R.layout.wizard_power_state;
    /**
     * Set in onActivityCreated and used by the listener, onClick and onDestroyView, so none of
     * these may run before it.
     */
    private DeviceController mController;
    private DeviceWizardActivity mDeviceWizardActivity;
    private TextView mTitle;
    private TextView mSummary;
    private FloatingActionButton mPowerState;
    private ProgressBar mProgressBar;
    Button mNext;
    private FloatingActionButton connexionState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = view.findViewById(R.id.title);
        mSummary = view.findViewById(R.id.summary);
        mPowerState = view.findViewById(R.id.power_state);
        mProgressBar = view.findViewById(R.id.progress_bar);
        connexionState =view.findViewById(R.id.connexion_ok);
        // The next button belongs to the activity layout, not to this fragment's view.
        mNext = mDeviceWizardActivity.findViewById(R.id.next);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Device device = ((DeviceWizardActivity) getActivity()).getDevice();
        mController = ((DeviceWizardActivity) getActivity()).getController();
        String commercialName;
        // write the welcome title with the device commercial name
        if (DeviceUtils.isRCUDevice(device))
            commercialName = getString(R.string.remote_control) + " Mesh";
        else
            commercialName = DeviceUtils.getCommercialName(device);

        // getString with a format argument fills the welcome template with the chosen name.
        mTitle.setText(getString(R.string.wizard_welcome_format, commercialName));

        // Switches get a disabled connected icon; every other device gets a clickable power icon
        // whose clicks go to onClick.
        if (DeviceUtils.isSwitch(device)) {
            mPowerState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_connected));
            mPowerState.setEnabled(false);
        } else {
            mPowerState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_power_state));
            mPowerState.setEnabled(true);
            mPowerState.setOnClickListener(this);
        }

        // Wi-Fi ESP devices skip the connection wait and show the connected indicator at once.
        if (mController.getDevice().isWifiESPDevice()) {
            mSummary.setVisibility(View.VISIBLE);
            mPowerState.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            connexionState.setVisibility(View.VISIBLE);
            mSummary.setText(getString(R.string.wizard_power_state_no_button));
        } else {
            // DIO1 and Z3 devices show the power button at once without registering a listener, so
            // its level is never read from the device here.
            if (mController.getDevice().isDIO1Device() || mController.getDevice().isZ3Device()) {
                mSummary.setVisibility(View.VISIBLE);
                mPowerState.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                connexionState.setVisibility(View.GONE);
                mSummary.setText(getString(R.string.wizard_power_state_no_button));
            } else if (mController.getDevice().getProperties().contains("power_state") || DeviceUtils.isSwitch(mController.getDevice()) || mController.getDevice().isSensor() || mController.getDevice().isActuator()) {
                mSummary.setVisibility(View.VISIBLE);
                mPowerState.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mController.registerDeviceListener(bluetoothConnectionListener);
                // If the controller is already connected, onConnected is called directly so the
                // step leaves the waiting state without a new event.
                if (mController.isConnected())
                    bluetoothConnectionListener.onConnected(mController);
                // Sensors replace the summary text with the no-button message.
                if (mController.getDevice().isSensor())
                    mSummary.setText(getString(R.string.wizard_power_state_no_button));
            } else {
                mSummary.setVisibility(View.GONE);
                mPowerState.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters when the device passes the property, switch, sensor or actuator checks.
        if (mController.getDevice().getProperties().contains("power_state") || DeviceUtils.isSwitch(mController.getDevice())
                || mController.getDevice().isSensor() || mController.getDevice().isActuator())
            mController.unregisterDeviceListener(bluetoothConnectionListener);
    }

    private final DeviceController.DeviceListener bluetoothConnectionListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController device) {
            mProgressBar.setVisibility(View.GONE);

            // Bluefi devices show the connected indicator instead of the power button.
            if(mController.getDevice().isBluefiDevice()){
                mPowerState.setVisibility(View.GONE);
                connexionState.setVisibility(View.VISIBLE);
            }else{
                mPowerState.setVisibility(View.VISIBLE);
                // Reads the current state so that onRead can set the button's starting level.
                if (mController.getDevice().getProperties().contains("power_state"))
                    device.read("power_state");
            }
        }

        @Override
        public void onRead(DeviceController device, String property, Object... params) {
            if ("power_state".equals(property)) {
                // The first parameter is cast to Integer and used directly as the drawable level.
                int state = (Integer) params[0];
                mPowerState.getDrawable().setLevel(state);
            }
        }
    };

    // When power state button is clicked
    @Override
    public void onClick(View view) {
        // Toggle the drawable level between ON : 1 and OFF : 0
        int newState = mPowerState.getDrawable().getLevel() == 0 ? 1 : 0;
        // The drawable changes before the write, with no confirmation awaited; level 0 becomes 1,
        // and any nonzero level, such as 2 from a read, becomes 0.
        mPowerState.getDrawable().setLevel(newState);
        mController.write("power_state", newState);
    }

}
