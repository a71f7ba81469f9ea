package com.melmelio.smart.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DIO1_Door_Sensor;
import com.melmelio.core.model.devices.DIO1_Generic_Emitter;
import com.melmelio.core.model.devices.DIO1_Generic_Receiver;
import com.melmelio.core.model.devices.DIO1_Module_Light;
import com.melmelio.core.model.devices.DIO1_Module_Shutter;
import com.melmelio.core.model.devices.DIO1_Plug_Nano;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;
import com.melmelio.smart.control.common.Log;

import java.util.Map;

/**
 * First step of a product that needs no reset first.
 * <ul>
 * <li>In CameraDiscoveryActivity: shows the camera product and goes on to its reset step.</li>
 * <li>In WifiDiscoveryActivity: pairs a radio (DIO1) or Zigbee (Z3) accessory through the bridge
 * whose controller UUID is in the arguments. "Start pairing" puts the bridge in pairing mode; the
 * first new accessory of the chosen type that the scan then finds opens the device wizard.</li>
 * </ul>
 */
public class WifiDiscoveryIntroFragment extends Fragment implements View.OnClickListener, DeviceScanner.OnScanListener {

    public static int LAYOUT_ID = R.layout.fragment_wifi_discovery_intro;
    public static final String ARG_CONTROLLER_UUID = "controller_uuid";

    WifiDiscoveryActivity parentWifiActivity;
    CameraDiscoveryActivity parentCameraActivity;

    ImageView intro_device_image;
    TextView intro_message;
    ProgressBar intro_progress_bar;
    Button intro_continue_button;

    /**
     * UUID of the bridge's controller, in WifiDiscoveryActivity.
     */
    String controllerUuid;
    /**
     * Set once the bridge was put in pairing mode, until an accessory is found.
     */
    boolean isPairing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof WifiDiscoveryActivity) {
            parentWifiActivity = (WifiDiscoveryActivity) getActivity();
        } else if (getActivity() instanceof CameraDiscoveryActivity) {
            parentCameraActivity = (CameraDiscoveryActivity) getActivity();
        }
        Bundle args = getArguments();
        if (args != null) {
            controllerUuid = args.getString(ARG_CONTROLLER_UUID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        intro_device_image = view.findViewById(R.id.intro_device_image);
        intro_message = view.findViewById(R.id.intro_message);
        intro_progress_bar = view.findViewById(R.id.intro_progress_bar);
        intro_continue_button = view.findViewById(R.id.intro_continue_button);
        intro_continue_button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (parentWifiActivity != null) {
            WifiDiscoveryActivity.DEVICE_TYPE deviceType = parentWifiActivity.getCurrentDeviceType();
            String modelName = getModelName(deviceType);
            DeviceDescriptor descriptor = modelName != null ? DeviceDescriptor.getDeviceDescriptor(modelName) : null;
            if (descriptor != null) {
                intro_device_image.setImageResource(descriptor.getCoverResource());
                intro_device_image.setVisibility(View.VISIBLE);
            } else {
                intro_device_image.setVisibility(View.GONE);
            }
            if (isPairing) {
                intro_message.setText(R.string.wifi_discovery_pairing_in_progress);
                intro_progress_bar.setVisibility(View.VISIBLE);
                intro_continue_button.setEnabled(false);
                DeviceScanner.getInstance().registerOnScanListener(this);
            } else {
                intro_message.setText(deviceType == WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_Z3 ?
                        R.string.wifi_discovery_intro_z3 : R.string.wifi_discovery_intro_dio1);
                intro_progress_bar.setVisibility(View.GONE);
                intro_continue_button.setText(R.string.wifi_discovery_start_pairing);
                intro_continue_button.setEnabled(true);
            }
        } else if (parentCameraActivity != null) {
            String productName = parentCameraActivity.getSelectedProductName();
            if (productName != null && productName.contains("DiOBELL")) {
                intro_device_image.setImageResource(productName.contains("B02") ? R.drawable.cover_diobell_b02 : R.drawable.cover_diobell_b01);
            } else if (productName != null && productName.contains("DiOVDP")) {
                intro_device_image.setImageResource(R.drawable.cover_diovdp_b02);
            } else {
                intro_device_image.setImageResource(R.drawable.cover_diocam_fi02);
            }
            intro_message.setText(R.string.wifi_discovery_intro_camera);
            intro_progress_bar.setVisibility(View.GONE);
            intro_continue_button.setText(R.string.next);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceScanner.getInstance().unregisterOnScanListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving while the Zigbee network is open for pairing: close it again.
        if (isPairing && parentWifiActivity != null && parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_Z3) {
            DeviceController bridgeController = getBridgeController();
            if (bridgeController != null) {
                bridgeController.write("z3_pairing", "close");
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (parentCameraActivity != null) {
            parentCameraActivity.initResetStateFragment();
        } else if (parentWifiActivity != null) {
            startPairing();
        }
    }

    /**
     * Puts the bridge in pairing mode: a Zigbee bridge forms its network if needed and opens it, a
     * radio bridge is told the model of the accessory to pair.
     */
    void startPairing() {
        DeviceController bridgeController = getBridgeController();
        if (bridgeController == null) {
            Log.e(getClass().getName(), "startPairing() bridge controller not found : " + controllerUuid);
            intro_message.setText(R.string.popup_out_of_range);
            return;
        }
        WifiDiscoveryActivity.DEVICE_TYPE deviceType = parentWifiActivity.getCurrentDeviceType();
        if (deviceType == WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_Z3) {
            bridgeController.write("z3_pairing", "form");
            bridgeController.write("z3_pairing", "open");
        } else {
            bridgeController.write("dio1_pairing", getModelName(deviceType));
        }
        isPairing = true;
        intro_message.setText(R.string.wifi_discovery_pairing_in_progress);
        intro_progress_bar.setVisibility(View.VISIBLE);
        intro_continue_button.setEnabled(false);
        DeviceScanner.getInstance().registerOnScanListener(this);
    }

    /**
     * Controller of the scanned bridge, or null when it is no longer scanned.
     */
    DeviceController getBridgeController() {
        for (Map.Entry<Device, DeviceController> entry : DeviceManager.getInstance().getScannedDeviceToControllerMap().entrySet()) {
            if (entry.getKey().uuid.equals(controllerUuid)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Model name of the radio accessory of this type; null for a Zigbee accessory, which can be of
     * any model.
     */
    static String getModelName(WifiDiscoveryActivity.DEVICE_TYPE deviceType) {
        if (deviceType == null) {
            return null;
        }
        switch (deviceType) {
            case PLUG_NANO_DIO1:
                return DIO1_Plug_Nano.MODEL_NAME;
            case MODULE_SHUTTER_DIO1:
                return DIO1_Module_Shutter.MODEL_NAME;
            case MODULE_LIGHT_DIO1:
                return DIO1_Module_Light.MODEL_NAME;
            case GENERIC_RECEIVER_DIO1:
                return DIO1_Generic_Receiver.MODEL_NAME;
            case DOOR_SENSOR_DIO1:
                return DIO1_Door_Sensor.MODEL_NAME;
            case GENERIC_EMITTER_DIO1:
                return DIO1_Generic_Emitter.MODEL_NAME;
            default:
                return null;
        }
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        if (!isPairing || parentWifiActivity == null) {
            return;
        }
        WifiDiscoveryActivity.DEVICE_TYPE deviceType = parentWifiActivity.getCurrentDeviceType();
        boolean isExpectedDevice = deviceType == WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_Z3 ?
                device.isZ3Device() :
                device.isDIO1Device() && getModelName(deviceType).equals(device.modelName);
        if (!isExpectedDevice || DevicesDbHelper.isDeviceExist(parentWifiActivity.getDatabaseHelper(), device)) {
            return;
        }
        // The listener stays registered until onPause: the scanner is going through its listeners.
        isPairing = false;
        intro_progress_bar.setVisibility(View.GONE);
        Intent setupIntent = new Intent(getContext(), DeviceWizardActivity.class);
        setupIntent.putExtra(DeviceWizardActivity.EXTRA_DEVICE, device);
        // Started from the activity, which ends the wizard when the device is installed.
        getActivity().startActivityForResult(setupIntent, WifiDiscoveryActivity.REQUEST_CODE_DEVICE_WIZARD);
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }
}
