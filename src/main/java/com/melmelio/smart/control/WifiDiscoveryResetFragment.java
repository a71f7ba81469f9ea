/*
 * Shows the reset instructions for the device being added and hands the user's choice back to the
 * parent activity. onCreate records which discovery activity hosts the fragment, onCreateView
 * binds the views, and onResume fills them from that parent's current Wi-Fi device type or
 * selected camera product name. The confirm button moves the parent to its next step, while the
 * deny link and help text open a help page. If the host is neither activity, both parent fields
 * stay null, so onResume and every click handler do nothing.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;

/**
 * Reset step shared by WifiDiscoveryActivity and CameraDiscoveryActivity: shows how to reset the
 * device (the Wi-Fi device type, or the camera product), and goes on once the user confirms. At
 * most one of parentWifiActivity and parentCameraActivity is set.
 */
public class WifiDiscoveryResetFragment extends Fragment {

    /**
     * Public and not final, so its value is read when onCreateView runs.
     */
    public static int LAYOUT_ID = R.layout.fragment_wifi_discovery_reset;

    /**
     * These views stay null until ButterKnife.bind in onCreateView fills them, so onResume must
     * not run earlier.
     */
    @BindView(R.id.wifi_discovery_reset_intro)
    public TextView wifi_discovery_reset_intro;
    @BindView(R.id.see_help)
    public TextView see_help;
    @BindView(R.id.confirm_reset_state_button)
    public Button confirm_reset_state_button;
    @BindView(R.id.deny_reset_state_link)
    public TextView deny_reset_state_link;
    @BindView(R.id.press_device)
    public ImageView press_device;
    @BindView(R.id.arrow_next)
    public ImageView arrow_next;
    @BindView(R.id.reset_device_image)
    public ImageView reset_device_image;
    @BindView(R.id.wifi_discovery_reset_note)
    public TextView wifi_discovery_reset_note;

    /**
     * Set once in onCreate and never changed afterwards; every later method branches on which of
     * the two is non-null.
     */
    WifiDiscoveryActivity parentWifiActivity;
    CameraDiscoveryActivity parentCameraActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof WifiDiscoveryActivity) {
            parentWifiActivity = (WifiDiscoveryActivity) getActivity();
        } else if (getActivity() instanceof CameraDiscoveryActivity) {
            parentCameraActivity = (CameraDiscoveryActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Binding also wires the @OnClick methods below to their views.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are refilled on every resume, so returning to this screen shows the parent's
        // current device type.
        if (parentWifiActivity != null) {
            WifiDiscoveryActivity.DEVICE_TYPE deviceType = parentWifiActivity.getCurrentDeviceType();
            // Both images are made visible first because only the fallback branch hides them, and
            // a view reused across resumes could still be hidden from an earlier pass.
            press_device.setVisibility(View.VISIBLE);
            arrow_next.setVisibility(View.VISIBLE);
            // Any other type, including null, falls through to the light branch below.
            if (deviceType == WifiDiscoveryActivity.DEVICE_TYPE.PLUG) {
                wifi_discovery_reset_intro.setText(R.string.wifi_discovery_reset_intro_plug);
                press_device.setImageResource(R.drawable.plug_press);
                reset_device_image.setImageResource(R.drawable.plug_blink_state_on);
            } else if (deviceType == WifiDiscoveryActivity.DEVICE_TYPE.SHUTTER_SWITCH) {
                wifi_discovery_reset_intro.setText(R.string.wifi_discovery_reset_intro_switch);
                press_device.setImageResource(R.drawable.shutter_switch_press);
                reset_device_image.setImageResource(R.drawable.shutter_switch_state_on);
            } else if (deviceType == WifiDiscoveryActivity.DEVICE_TYPE.LIGHT_SWITCH) {
                wifi_discovery_reset_intro.setText(R.string.wifi_discovery_reset_intro_switch);
                press_device.setImageResource(R.drawable.light_switch_press);
                reset_device_image.setImageResource(R.drawable.light_switch_state_on);
            } else if (deviceType == WifiDiscoveryActivity.DEVICE_TYPE.THERMOSTAT) {
                wifi_discovery_reset_intro.setText(R.string.wifi_discovery_reset_intro_thermostat);
                press_device.setImageResource(R.drawable.thermostat_press_plus_wifi_on_fr);
                reset_device_image.setImageResource(R.drawable.thermostat_wifi_on_fr);
            } else {
                // A light: reset by switching it, no button to press.
                wifi_discovery_reset_intro.setText(R.string.wifi_discovery_reset_intro_device);
                press_device.setVisibility(View.GONE);
                arrow_next.setVisibility(View.GONE);
                reset_device_image.setImageResource(R.drawable.bulb_blink_state_on);
            }
            see_help.setVisibility(View.VISIBLE);
            parentWifiActivity.checkSnackbarPosition();
        } else if (parentCameraActivity != null) {
            // A null product name falls to the generic camera picture. Matching is a
            // case-sensitive substring test, and "DiOBELL" is checked first, so a name containing
            // both markers counts as a doorbell.
            String productName = parentCameraActivity.getSelectedProductName();
            // Camera products get no button-press picture or arrow.
            press_device.setVisibility(View.GONE);
            arrow_next.setVisibility(View.GONE);
            wifi_discovery_reset_intro.setText(R.string.wifi_discovery_reset_intro_camera);
            // Only doorbell and DiOVDP products have a reset help page.
            if (productName != null && productName.contains("DiOBELL")) {
                reset_device_image.setImageResource(R.drawable.doorbell_reset_blink_on);
                see_help.setVisibility(View.VISIBLE);
            } else if (productName != null && productName.contains("DiOVDP")) {
                reset_device_image.setImageResource(R.drawable.diovdp_reset_blink_on);
                see_help.setVisibility(View.VISIBLE);
            } else {
                reset_device_image.setImageResource(R.drawable.camera_reset_blink_on);
                see_help.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Confirm leads to the blinking-state screen for Wi-Fi devices and to the QR-code
     * configuration mode for cameras.
     */
    @OnClick(R.id.confirm_reset_state_button)
    void moveToBlinkingStateFragment() {
        if (parentWifiActivity != null) {
            parentWifiActivity.displayBlinkingStateFragment();
        } else if (parentCameraActivity != null) {
            parentCameraActivity.initCameraConfigModeFragmentQrCode();
        }
    }

    /**
     * The device does not reset: the help page shows how.
     */
    @OnClick(R.id.deny_reset_state_link)
    void denyResetState() {
        // Uses the same help page as the help link.
        seeHelp();
    }

    /**
     * For camera products other than DiOBELL and DiOVDP this does nothing; onResume hides see_help
     * for them, but the deny link still reaches here.
     */
    @OnClick(R.id.see_help)
    void seeHelp() {
        if (parentWifiActivity != null) {
            // The parent activity chooses the help page for its current device type.
            WifiDiscoveryActivity.showHelp(getActivity(), parentWifiActivity.getHelpPage());
        } else if (parentCameraActivity != null) {
            String productName = parentCameraActivity.getSelectedProductName();
            if (productName != null && productName.contains("DiOBELL")) {
                CameraDiscoveryActivity.showHelp(getActivity(), CameraDiscoveryActivity.HelpPage.DOORBELL_RESET_STATE);
            } else if (productName != null && productName.contains("DiOVDP")) {
                CameraDiscoveryActivity.showHelp(getActivity(), CameraDiscoveryActivity.HelpPage.DIOVDP_RESET_STATE);
            }
        }
    }
}
