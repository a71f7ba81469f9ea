/*
 * Guides the user through joining the phone's Wi-Fi to a device access point, then hands off to
 * the host activity to start provisioning. onCreate records the host as either
 * WifiDiscoveryActivity or CameraDiscoveryActivity, and later steps call whichever of the two
 * references is non-null. On each onResume the fragment reads the current SSID. Manual SSID input
 * or a matching access point reveals the continue button; otherwise the host is flagged as waiting
 * and, from the second such resume on, a popup offers the Wi-Fi settings. Pressing continue greys
 * the button and calls the host's startProvisioningAccessPoint, and onDestroy dismisses the popup
 * and releases any wake lock.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.util.InternetUtils;
import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;

public class WifiDiscoveryAccessPointConnectionFragment extends Fragment {
    public static int LAYOUT_ID = R.layout.fragment_wifi_discovery_select_access_point;
    WifiDiscoveryActivity parentActivity;
    CameraDiscoveryActivity parentCameraActivity;
    @BindView(R.id.alternative_mode_desc) TextView alternative_mode_desc;
    @BindView(R.id.change_wifi_aps) TextView change_wifi_aps;
    @BindView(R.id.select_awox_access_point_image_view) ImageView select_awox_access_point_image_view;
    @BindView(R.id.wifi_access_point_continue) Button wifi_discovery_continue;
    @BindView(R.id.discovering_access_point_layout) LinearLayout discovering_access_point_layout;
    @BindView(R.id.access_point_progress_bar) ProgressBar access_point_progress_bar;
    @BindView(R.id.alternative_mode_wait_msg) TextView alternative_mode_wait_msg;

    /**
     * Applies the landscape margin dimension to the left and right of the root view, with top and
     * bottom set to 0, and only when that root is a RelativeLayout. The cast requires the
     * container to supply RelativeLayout.LayoutParams, otherwise it throws ClassCastException.
     */
    private void setMargins(Configuration newConfig){
        View v = getView();
        if (v instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
            int margin =(int) getResources().getDimension(R.dimen.margins_landscape);


            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.setMargins(margin,0,margin,0);
            } else {
                params.setMargins(margin,0,margin,0);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-run on rotation so the margins follow the new configuration rather than the one seen
        // when the activity was created.
        setMargins(newConfig);
    }


    /**
     * Stays false until the first resume without the access point connected. While it is true,
     * each such resume shows the popup, and continueProvisioning sets it back to false.
     */
    boolean isResumeFromBackground = false;
    /**
     * Filled from the arguments "camera_flag" and "is_tuya_device"; cameraFlag takes precedence
     * when both are set.
     */
    boolean cameraFlag = false;
    boolean tuyaFlag = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // At most one host reference is set here; the rest of the fragment reads parentActivity
        // first and falls back to parentCameraActivity.
        if(getActivity() instanceof WifiDiscoveryActivity)
            parentActivity = (WifiDiscoveryActivity) getActivity();
        else if (getActivity() instanceof CameraDiscoveryActivity)
            parentCameraActivity = (CameraDiscoveryActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);
        // Binding fills the @BindView fields, so they are null until this runs; onActivityCreated
        // and onResume depend on that order.
        ButterKnife.bind(this, v);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applied once with the current configuration, because onConfigurationChanged only covers
        // later changes.
        setMargins(getResources().getConfiguration());
        Bundle args = getArguments();

        // Without arguments both flags stay false, and the layout's default texts and image are
        // kept.
        if(args!=null) {
            cameraFlag = args.getBoolean("camera_flag");
            tuyaFlag = args.getBoolean("is_tuya_device");
        }
        // For example, camera_flag=true with is_tuya_device=true yields the camera texts and
        // image, since the second check is only an else branch.
        if(cameraFlag){
            alternative_mode_desc.setText(R.string.cam_ap_conf_msg);
            alternative_mode_wait_msg.setText(R.string.cam_ap_conf_msg2);
            select_awox_access_point_image_view.setImageResource(R.drawable.select_chacon_access_point);
        }else if(tuyaFlag){
            alternative_mode_desc.setText(R.string.tuya_access_point_selection_info);
            alternative_mode_wait_msg.setText(R.string.tuya_waiting_for_connexion);
            select_awox_access_point_image_view.setImageResource(R.drawable.select_tuya_access_point);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Undoes the disabled, light-grey state set by continueProvisioning, so returning to this
        // screen lets the user try again.
        wifi_discovery_continue.setEnabled(true);
        wifi_discovery_continue.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The platform reports UTF-8 SSIDs wrapped in double quotes, and removeQuote is applied
        // before the name is matched or stored on the host.
        String ssid = InternetUtils.removeQuote(wifiManager.getConnectionInfo().getSSID());


        // Manual SSID input skips the SSID check entirely and shows continue at once, without
        // storing a target SSID.
        if (parentActivity != null ? parentActivity.isUseManualSSIDInput() : parentCameraActivity.isUseManualSSIDInput()) {
            onConnectionToAwoxAccessPoint();
        }
        else if (parentActivity != null ? InternetUtils.isAwoxDeviceAccessPoint(ssid) : InternetUtils.isFenrofenCameraAccessPoint(ssid)) {
            // The matcher depends on the host: the Wi-Fi host uses isAwoxDeviceAccessPoint and the
            // camera host uses isFenrofenCameraAccessPoint. On a match the SSID becomes the host's
            // target before continue is shown.
            if (parentActivity != null)
                parentActivity.setTargetAwoxAccessPoint(ssid);
            else
                parentCameraActivity.setTargetAwoxAccessPoint(ssid);
            onConnectionToAwoxAccessPoint();
        }
        else {
            // The host's waiting flag is set on every resume without a match, not just the first.
            if (parentActivity != null)
                parentActivity.isWaitingForConnectionToAwoxAccessPoint = true;
            else
                parentCameraActivity.isWaitingForConnectionToAwoxAccessPoint = true;
            // The first resume only arms the popup; it is shown when returning without the access point connected
            if(isResumeFromBackground) {
                // For example, the first unconnected resume only arms the flag. When the user
                // returns from settings still unconnected, this branch hides the waiting views and
                // shows the popup, and Cancel makes them visible again.
                discovering_access_point_layout.setVisibility(View.GONE);
                access_point_progress_bar.setVisibility(View.GONE);
                displayInfoPopup();
            }else{
                isResumeFromBackground = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @OnClick(R.id.change_wifi_aps)
    void openWifiSettings(){
        // The user picks the access point in the system screen, and the next onResume checks the
        // SSID again.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Called from onResume only after a matching SSID or manual input. It swaps the waiting views
     * for the continue button.
     */
    public void onConnectionToAwoxAccessPoint() {
        discovering_access_point_layout.setVisibility(View.GONE);
        access_point_progress_bar.setVisibility(View.GONE);

        wifi_discovery_continue.setVisibility(View.VISIBLE);
    }

    /**
     * Created once in acquireWakeLock and reused for later acquires; onDestroy releases it only if
     * it exists. A partial wake lock keeps the CPU running while the screen may turn off.
     */
    PowerManager.WakeLock wakelock = null;
    private void acquireWakeLock(){
        if(wakelock == null) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        }
        wakelock.acquire();
    }

    @OnClick(R.id.wifi_access_point_continue)
    void continueProvisioning() {
        // Disabling first stops a second tap from starting provisioning twice; onResume enables
        // the button again.
        wifi_discovery_continue.setEnabled(false);
        access_point_progress_bar.setVisibility(View.VISIBLE);
        wifi_discovery_continue.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        if(parentActivity != null)
            parentActivity.startProvisioningAccessPoint();
        else
            parentCameraActivity.startProvisioningAccessPoint();
        // The next unconnected resume then only arms the popup again instead of showing it.
        isResumeFromBackground = false;
    }

    AlertDialog infoPopup;
    private void displayInfoPopup() {
        // The message checks cameraFlag first, then tuyaFlag, and otherwise uses the default
        // not-connected text. Because the dialog is not cancelable, back and outside touches do
        // not close it, so the user must press one of the buttons.
        infoPopup = new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getApplicationContext().getString(cameraFlag ?R.string.not_connected_to_chacon_ap : tuyaFlag ? R.string.not_connected_to_tuya_ap : R.string.not_connected_to_awox_ap))
                .setNegativeButton(getActivity().getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Restores the waiting layout and spinner that onResume hid before showing
                        // the popup.
                        infoPopup.dismiss();
                        discovering_access_point_layout.setVisibility(View.VISIBLE);
                        access_point_progress_bar.setVisibility(View.VISIBLE);

                    }
                })
                .setPositiveButton(getActivity().getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        infoPopup.dismiss();
                        // Coming back from settings triggers onResume again, which re-checks the
                        // connection.
                        openWifiSettings();

                    }
                })
                .setCancelable(false).create();
        infoPopup.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a popup still on screen so it does not outlive the fragment.
        if(infoPopup != null && infoPopup.isShowing())
            infoPopup.dismiss();
        if (wakelock != null)
            wakelock.release();
    }
}
