/*
 * Shows a device picture that alternates between two drawables to imitate a blinking indicator,
 * with a button to confirm it and links to help pages. The host is either a WifiDiscoveryActivity
 * or a CameraDiscoveryActivity; onCreate records which one, and every later step branches on that.
 * onActivityCreated reads the arguments. onResume picks drawables, texts, and either the 500 ms
 * discovery timing or the access-point setup in displayWifiAccessPointReady, then starts
 * blinkingRunnable. That runnable reschedules itself until onPause sets stopBlinking and removes
 * it. The confirm button passes installationFlag to the host's displayCredentialsFragment.
 */
package com.melmelio.smart.control;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;

/**
 * Holds per-screen state that onResume rebuilds and displayWifiAccessPointReady may change later.
 * ButterKnife binds the view fields in onCreateView, so they are null before that.
 */
public class WifiDiscoveryBlinkingFragment extends Fragment
{
    /**
     * Public and not final, so other code can read or reassign the layout that onCreateView
     * inflates.
     */
    public static int LAYOUT_ID = R.layout.fragment_wifi_discovery;
    /**
     * These are how long blinkingRunnable waits, in milliseconds, while each image is shown. 500
     * on plus 500 off gives a 1000 ms cycle in discovery mode; 1500 plus 1500 gives a 3000 ms
     * cycle in access-point mode.
     */
    static final int BLINKING_PATTERN_DISCOVERY_MODE_ON = 500;
    static final int BLINKING_PATTERN_DISCOVERY_MODE_OFF = 500;
    static final int BLINKING_PATTERN_ACCESS_POINT_ON = 1500;
    static final int BLINKING_PATTERN_ACCESS_POINT_OFF = 1500;
    /**
     * Drawable ids for the two frames of blinking_device and press_device; a value of 0 means that
     * view keeps its current image on that tick. onResume sets the press pair to 0, so
     * press_device only blinks once displayWifiAccessPointReady assigns it, which happens for the
     * thermostat alone.
     */
    int deviceBlinkStateOnResource;
    int deviceBlinkStateOffResource;
    int pressDeviceBlinkStateOnResource;
    int pressDeviceBlinkStateOffResource;
    /**
     * True while the on frame is shown. It is not reset in onResume, so after a pause the first
     * tick may switch to either frame.
     */
    boolean isOnState = false;
    /**
     * These are read on every tick, so changing them takes effect from the next tick without
     * restarting the chain.
     */
    int blinkingPatternOnDuration;
    int blinkingPatternOffDuration;
    /**
     * Checked at the end of each tick; once true, the runnable stops posting itself. onResume must
     * clear it before starting a new chain.
     */
    boolean stopBlinking = false;
    @BindView(R.id.blinking_device)
    public ImageView blinking_device;
    @BindView(R.id.press_device)
    public ImageView press_device;
    @BindView(R.id.arrow_next)
    public ImageView arrow_next;
    @BindView(R.id.confirm_blinking)
    public Button confirm_blinking;
    @BindView(R.id.see_help)
    public TextView see_help;
    @BindView(R.id.start_wifi_access_point_mode)
    public TextView start_wifi_access_point_mode;
    @BindView(R.id.wifi_access_point_mode_intro)
    public TextView wifi_access_point_mode_intro;
    @BindView(R.id.deny_blinking_link)
    public TextView deny_blinking_link;
    @BindView(R.id.wifi_discovery_intro)
    public TextView wifi_discovery_intro;
    /**
     * One of these is set in onCreate when the host is one of the two activities. Branches that
     * test only parentWifiActivity for null then use parentCameraActivity without a check, so any
     * other host fails there.
     */
    WifiDiscoveryActivity parentWifiActivity;
    CameraDiscoveryActivity parentCameraActivity;
    Boolean cameraFlag = false;
    /**
     * Value 2 selects access-point mode for the camera host: its title, intro, button text and
     * help pages. It comes from the installation_flag argument, which defaults to 0 when absent,
     * or is set to 2 by displayWifiAccessPointReady. It is handed on to
     * displayCredentialsFragment.
     */
    int installationFlag = 0;

    /**
     * Created in onCreate on the calling thread's looper; it only carries the first tick of each
     * blink chain.
     */
    private Handler mHandler;
    /**
     * One tick swaps to the other frame, then posts itself after the duration of the frame just
     * shown. Example in discovery mode: the off frame is shown and isOnState is false, so the on
     * images are set and delayMillis is 500. 500 ms later the off images return, with another 500
     * ms wait.
     */
    Runnable blinkingRunnable = new Runnable() {
        @Override
        public void run()
        {
            int delayMillis;

            if (isOnState)
            {
                // Leaving the on frame, so wait for the length of the off frame about to be shown.
                delayMillis = blinkingPatternOffDuration;
                if (deviceBlinkStateOffResource > 0)
                {
                    blinking_device.setImageResource(deviceBlinkStateOffResource);
                }
                if (pressDeviceBlinkStateOffResource > 0)
                {
                    press_device.setImageResource(pressDeviceBlinkStateOffResource);
                }
                isOnState = false;
            }
            else
            {
                delayMillis = blinkingPatternOnDuration;
                if (deviceBlinkStateOnResource > 0)
                {
                    blinking_device.setImageResource(deviceBlinkStateOnResource);
                }
                if (pressDeviceBlinkStateOnResource > 0)
                {
                    press_device.setImageResource(pressDeviceBlinkStateOnResource);
                }
                isOnState = true;
            }
            // Skipped once onPause sets the flag, which ends the chain even if a tick was already
            // running. Later ticks go on blinking_device's own queue, not on mHandler.
            if (!stopBlinking)
            {
                blinking_device.postDelayed(this, delayMillis);
            }
        }
    };

    /**
     * Applies the landscape margin dimension to the left and right of the fragment root, and
     * vertical device padding to blinking_device. It needs the view to exist: before onCreateView,
     * getView() is null and the instanceof test skips everything. The cast requires
     * blinking_device's parent to be a LinearLayout.
     */
    private void setMargins(Configuration configuration)
    {
        RelativeLayout.LayoutParams lp;
        LinearLayout.LayoutParams device_params;
        View main_view=getView();
        if (main_view instanceof RelativeLayout) {
            lp = (RelativeLayout.LayoutParams) main_view.getLayoutParams();
            device_params = (LinearLayout.LayoutParams) blinking_device.getLayoutParams();
            int m_landscape_m = (int) getResources().getDimension(R.dimen.margins_landscape);
            int device_padding = (int)getResources().getDimension(R.dimen.device_blinking_padding);
            device_params.setMargins(0, device_padding, 0, device_padding);

            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                lp.setMargins(m_landscape_m, 0, m_landscape_m, 0);
            }
            else
            {
                lp.setMargins(m_landscape_m, 0, m_landscape_m, 0);
            }
        }
    }

    /**
     * This callback reaches the fragment when the host handles a configuration change itself
     * instead of being recreated, so the margins are set again here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMargins(newConfig);
    }

    /**
     * Records the host type before any view work and creates the handler used to start blinking.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof WifiDiscoveryActivity )
        {
            parentWifiActivity = (WifiDiscoveryActivity) getActivity();
        }
        else if (getActivity() instanceof CameraDiscoveryActivity )
        {
            parentCameraActivity = (CameraDiscoveryActivity) getActivity();
        }
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LAYOUT_ID, container, false);

        // Bind views
        ButterKnife.bind(this, view);
        // Clears the host root padding. onResume adds bottom padding back when a snackbar is
        // shown, and onPause clears it again.
        if (parentWifiActivity != null && parentWifiActivity.root_layout != null)
        {
            parentWifiActivity.root_layout.setPadding(0, 0, 0, 0);
        }
        else
        {
            if (parentCameraActivity != null && parentCameraActivity.root_layout != null)
            {
                parentCameraActivity.root_layout.setPadding(0, 0, 0, 0);
            }
        }


        return view;
    }

    /**
     * Runs after onCreateView and before onResume, so setMargins finds the view and
     * installationFlag is read before onResume uses it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Margins for landscape
        Configuration configuration = this.getResources().getConfiguration();
        setMargins(configuration);

        Bundle bundle = this.getArguments();
        // Without arguments, both flags keep their defaults of false and 0, which means discovery
        // mode for the camera host.
        if(bundle!=null) {
            cameraFlag = bundle.getBoolean("camera_flag");
            installationFlag = bundle.getInt("installation_flag");
        }

    }

    /**
     * Rebuilds the whole screen state each time the fragment becomes visible, then starts a fresh
     * blink chain. The Wi-Fi host branches on device type and on its access-point flag; the camera
     * host branches on the selected product name and installationFlag.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Press frames start disabled; only the thermostat access-point path sets them again.
        pressDeviceBlinkStateOnResource = pressDeviceBlinkStateOffResource = 0;

        if(parentWifiActivity!=null)
        {
            if(parentWifiActivity.snackbarIsShown()) {
                // Reset margin bottom depending on snackbar state
                parentWifiActivity.root_layout.setPadding(0,0,0,getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar));
            }
            // Plug, shutter switch and light switch share one setup: the press image enlarged by
            // 1.3, the arrow shown, device-specific blink frames and the reset-state deny text.
            if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.PLUG) {
                wifi_discovery_intro.setText(R.string.wifi_discovery_process_is_device_blinking);
                press_device.setImageResource(R.drawable.plug_press);
                press_device.setScaleX((float) 1.3);
                press_device.setScaleY((float) 1.3);
                press_device.setVisibility(View.VISIBLE);
                arrow_next.setVisibility(View.VISIBLE);
                deviceBlinkStateOffResource = R.drawable.plug_blink_state_off;
                deviceBlinkStateOnResource = R.drawable.plug_blink_state_on;
                deny_blinking_link.setText(R.string.camera_discovery_deny_reset_state);
            } else if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.SHUTTER_SWITCH) {
                wifi_discovery_intro.setText(R.string.wifi_discovery_process_is_device_blinking);
                press_device.setImageResource(R.drawable.shutter_switch_press);
                press_device.setScaleX((float) 1.3);
                press_device.setScaleY((float) 1.3);
                press_device.setVisibility(View.VISIBLE);
                arrow_next.setVisibility(View.VISIBLE);
                deviceBlinkStateOffResource = R.drawable.shutter_switch_state_off;
                deviceBlinkStateOnResource = R.drawable.shutter_switch_state_on;
                deny_blinking_link.setText(R.string.camera_discovery_deny_reset_state);
            } else if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.LIGHT_SWITCH) {
                wifi_discovery_intro.setText(R.string.wifi_discovery_process_is_device_blinking);
                press_device.setImageResource(R.drawable.light_switch_press);
                press_device.setScaleX((float) 1.3);
                press_device.setScaleY((float) 1.3);
                press_device.setVisibility(View.VISIBLE);
                arrow_next.setVisibility(View.VISIBLE);
                deviceBlinkStateOffResource = R.drawable.light_switch_state_off;
                deviceBlinkStateOnResource = R.drawable.light_switch_state_on;
                deny_blinking_link.setText(R.string.camera_discovery_deny_reset_state);
            } else if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.THERMOSTAT) {
                wifi_discovery_intro.setText(R.string.thermostat_discovery_intro);
                press_device.setImageResource(R.drawable.thermostat_press_plus_wifi_on_fr);
                press_device.setVisibility(View.VISIBLE);
                arrow_next.setVisibility(View.VISIBLE);
                deviceBlinkStateOffResource = R.drawable.thermostat_wifi_off_fr;
                deviceBlinkStateOnResource = R.drawable.thermostat_wifi_on_fr;
                deny_blinking_link.setText(R.string.thermostat_deny_wifi_blinking);
            } else {
                deviceBlinkStateOffResource = R.drawable.bulb_blink_state_off;
                deviceBlinkStateOnResource = R.drawable.bulb_blink_state_on;
            }

            // When the host is already in access-point mode, displayWifiAccessPointReady sets the
            // slower timing and the access-point texts; otherwise the 500 ms discovery timing
            // applies.
            if (parentWifiActivity.isWifiAccessPointMode()) {
                parentWifiActivity.setScreenTitle(parentWifiActivity.getResources().getText(R.string.wifi_access_point_mode).toString());
                displayWifiAccessPointReady();
            } else {
                parentWifiActivity.setScreenTitle(parentWifiActivity.getResources().getText(R.string.wifi_discovery).toString());
                blinkingPatternOnDuration = BLINKING_PATTERN_DISCOVERY_MODE_ON;
                blinkingPatternOffDuration = BLINKING_PATTERN_DISCOVERY_MODE_OFF;
            }
        }
        else
        {
            deny_blinking_link.setVisibility(View.INVISIBLE);
        //For camera
            press_device.setVisibility(View.GONE);
            arrow_next.setVisibility(View.GONE);
            // Product names containing these markers get the help link and their own reset frames.
            // Other cameras hide both access-point views, so they cannot switch mode from this
            // screen.
            if (parentCameraActivity.getSelectedProductName().contains("DiOBELL")){
                see_help.setVisibility(View.VISIBLE);
                deviceBlinkStateOffResource = R.drawable.doorbell_reset_blink_off;
                deviceBlinkStateOnResource = R.drawable.doorbell_reset_blink_on;
            }else if (parentCameraActivity.getSelectedProductName().contains("DiOVDP")){
                see_help.setVisibility(View.VISIBLE);
                deviceBlinkStateOffResource = R.drawable.diovdp_reset_blink_off;
                deviceBlinkStateOnResource = R.drawable.diovdp_reset_blink_on;
            } else {
                start_wifi_access_point_mode.setVisibility(View.GONE);
                wifi_access_point_mode_intro.setVisibility(View.GONE);
                deviceBlinkStateOffResource = R.drawable.camera_reset_blink_off;
                deviceBlinkStateOnResource = R.drawable.camera_reset_blink_on;
            }
            if(parentCameraActivity.snackbarIsShown()) {
                // Reset margin bottom depending on snackbar state
                parentCameraActivity.root_layout.setPadding(0,0,0,getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar));
            }
            // For installationFlag 2, the access-point setup below reassigns both frames by
            // product, so it decides the final images.
            if (installationFlag == 2)
            {
                deviceBlinkStateOnResource = R.drawable.camera_reset_blink_on_blue;

                parentCameraActivity.setScreenTitle(parentCameraActivity.getResources().getText(R.string.cam_importmode_ap_btn).toString());
                displayWifiAccessPointReady();
            }
            else
            {
                parentCameraActivity.setScreenTitle(parentCameraActivity.getResources().getText(R.string.wifi_discovery).toString());
                wifi_discovery_intro.setText(R.string.cam_importmode_ez_msg);

                blinkingPatternOnDuration = BLINKING_PATTERN_DISCOVERY_MODE_ON;
                blinkingPatternOffDuration = BLINKING_PATTERN_DISCOVERY_MODE_OFF;
            }
        }

        // Start from the off frame; with isOnState false, the first tick then shows the on frame.
        blinking_device.setImageResource(deviceBlinkStateOffResource);

        confirm_blinking.setText(getButtonString());

        // Appends a space and a closing angle bracket character to the access-point label.
        String startAPString = getResources().getString(R.string.wifi_access_point_mode) + " \u3009";
        start_wifi_access_point_mode.setText(startAPString);

        if(parentWifiActivity!=null) {
            parentWifiActivity.setHelpMenuVisible(false);
        }

        // The flag must be cleared before posting, or the first tick would not reschedule. Posting
        // with 0 delay runs the tick on a later pass of the message loop, after this method has
        // set up the views.
        stopBlinking = false;
        mHandler.postDelayed(blinkingRunnable, 0);
    }
    /**
     * Returns a string resource id for the confirm button. Example: a plug in access-point mode
     * gives the slow red text and in discovery mode the rapid red text; an unlisted type falls
     * back to the blue texts. For the camera host it depends only on whether installationFlag is
     * 2.
     */
    private int getButtonString() {
        if(parentWifiActivity!=null) {
            if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.PLUG ||
                    parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.SHUTTER_SWITCH ||
                    parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.LIGHT_SWITCH) {
                return parentWifiActivity.isWifiAccessPointMode() ?
                        R.string.wifi_discovery_confirm_blinking_slow_red :
                        R.string.wifi_discovery_confirm_blinking_rapid_red;
            } else if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.THERMOSTAT) {
                return parentWifiActivity.isWifiAccessPointMode() ?
                        R.string.thermostat_confirm_ap :
                        R.string.thermostat_confirm_wifi_blinking;
            } else {
                return parentWifiActivity.isWifiAccessPointMode() ?
                        R.string.wifi_discovery_confirm_blinking_slow_blue :
                        R.string.wifi_discovery_confirm_blinking_rapid_blue;
            }
        }
        else
        {
            if(installationFlag==2)
                return R.string.cam_importmode_ap_btn;
            else
                return R.string.cam_importmode_ez_btn;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The flag stops the blink chain, and any queued tick is removed from both queues.
        stopBlinking = true;
        mHandler.removeCallbacks(blinkingRunnable);
        // The first tick was posted through mHandler and later ones through blinking_device, so a
        // pending tick can sit in either.
        blinking_device.removeCallbacks(blinkingRunnable);

        // Reset margin bottom
        if (parentWifiActivity != null && parentWifiActivity.snackbarIsShown()) {
            // Padding is cleared only if a snackbar is shown at pause time.
            parentWifiActivity.root_layout.setPadding(0,0,0,0);
        } else {
            if (parentCameraActivity != null && parentCameraActivity.snackbarIsShown()) {
                parentCameraActivity.root_layout.setPadding(0,0,0,0);
            }
        }
    }

    /**
     * Hands off to the host's credentials step with installationFlag, which is 2 after switching
     * to access-point mode and otherwise the argument value.
     */
    @OnClick(R.id.confirm_blinking)
    void continueDiscovery()
    {

        if(parentWifiActivity!=null) {
            parentWifiActivity.displayCredentialsFragment(installationFlag);
        } else {
            parentCameraActivity.displayCredentialsFragment(installationFlag);

        }
    }

    /**
     * Shares seeHelp, so the deny link opens the same help page as the help link.
     */
    @OnClick(R.id.deny_blinking_link)
    void denyBlinking()
    {
        seeHelp();
    }

    /**
     * Picks a help page from host type, mode and device. The Wi-Fi host has a page for each listed
     * device type in both modes, plus a generic one. The camera host only has pages for the two
     * product markers, so for other products nothing opens. The checks are separate ifs, but
     * onCreate sets at most one host field.
     */
    @OnClick(R.id.see_help)
    void seeHelp()
    {
        if(parentWifiActivity!=null)
        {
            if(parentWifiActivity.isWifiAccessPointMode())
            {
                if(parentWifiActivity.getCurrentDeviceType()== WifiDiscoveryActivity.DEVICE_TYPE.PLUG)
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.PLUG_ACCESS_POINT_MODE);
                }
                else if(parentWifiActivity.getCurrentDeviceType()== WifiDiscoveryActivity.DEVICE_TYPE.LIGHT_SWITCH)
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.SWITCH_LIGHT_ACCESS_POINT_MODE);
                }
                else if(parentWifiActivity.getCurrentDeviceType()== WifiDiscoveryActivity.DEVICE_TYPE.SHUTTER_SWITCH)
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.SWITCH_ACCESS_POINT_MODE);
                }
                else if(parentWifiActivity.getCurrentDeviceType()== WifiDiscoveryActivity.DEVICE_TYPE.THERMOSTAT)
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.THERMOSTAT_ACCESS_POINT_MODE);
                }
                else
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.ACCESS_POINT_MODE);
                }
            }
            else
            {
                if(parentWifiActivity.getCurrentDeviceType()== WifiDiscoveryActivity.DEVICE_TYPE.PLUG)
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.PLUG_DISCOVERY_MODE);
                }
                else if(parentWifiActivity.getCurrentDeviceType()== WifiDiscoveryActivity.DEVICE_TYPE.LIGHT_SWITCH)
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.SWITCH_LIGHT_DISCOVERY_MODE);
                }
                else if(parentWifiActivity.getCurrentDeviceType()== WifiDiscoveryActivity.DEVICE_TYPE.SHUTTER_SWITCH)
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.SWITCH_DISCOVERY_MODE);
                }
                else if(parentWifiActivity.getCurrentDeviceType()== WifiDiscoveryActivity.DEVICE_TYPE.THERMOSTAT)
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.THERMOSTAT_DISCOVERY_MODE);
                }
                else
                {
                    WifiDiscoveryActivity.showHelp(getActivity(), WifiDiscoveryActivity.HelpPage.DISCOVERY_MODE);
                }
            }
        }
        if(parentCameraActivity!=null)
        {
            if (parentCameraActivity.getSelectedProductName()!=null && parentCameraActivity.getSelectedProductName().contains("DiOBELL")){
                // installationFlag 2 selects the access-point page; any other value selects the
                // discovery page.
                if (installationFlag == 2){
                    CameraDiscoveryActivity.showHelp(getActivity(), CameraDiscoveryActivity.HelpPage.DOORBELL_ACCESS_POINT_MODE);
                } else{
                    CameraDiscoveryActivity.showHelp(getActivity(), CameraDiscoveryActivity.HelpPage.DOORBELL_DISCOVERY_MODE);
                }
            }else if (parentCameraActivity.getSelectedProductName()!=null && parentCameraActivity.getSelectedProductName().contains("DiOVDP")){
                if (installationFlag == 2){
                    CameraDiscoveryActivity.showHelp(getActivity(), CameraDiscoveryActivity.HelpPage.DIOVDP_ACCESS_POINT_MODE);
                } else{
                    CameraDiscoveryActivity.showHelp(getActivity(), CameraDiscoveryActivity.HelpPage.DIOVDP_DISCOVERY_MODE);
                }
            }
        }
    }

    /**
     * Switches the flow to access-point mode; it runs both from the link click and from onResume.
     * The running blink chain picks up the new frames and durations on its next tick, so nothing
     * is restarted.
     */
    @OnClick(R.id.start_wifi_access_point_mode)
    void displayWifiAccessPointReady()
    {
        if(parentWifiActivity!=null) {
            parentWifiActivity.setIsWifiAccessPointMode(true);
            // Wi-Fi devices slow to 1500 ms per frame; for example, a plug now shows its on frame
            // for 1500 ms and its off frame for 1500 ms.
            installationFlag = 2;
            blinkingPatternOnDuration = BLINKING_PATTERN_ACCESS_POINT_ON;
            blinkingPatternOffDuration = BLINKING_PATTERN_ACCESS_POINT_OFF;

            if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.PLUG) {
                wifi_discovery_intro.setText(R.string.wifi_discovery_access_point_mode);
                press_device.setImageResource(R.drawable.plug_press_twice);
            } else if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.SHUTTER_SWITCH) {
                wifi_discovery_intro.setText(R.string.wifi_discovery_access_point_mode);
                press_device.setImageResource(R.drawable.shutter_switch_press_twice);
            } else if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.LIGHT_SWITCH){
                wifi_discovery_intro.setText(R.string.wifi_discovery_access_point_mode);
                press_device.setImageResource(R.drawable.light_switch_press_twice);
            } else if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.THERMOSTAT) {
                wifi_discovery_intro.setText(R.string.thermostat_ap_intro);
                press_device.setImageResource(R.drawable.thermostat_press_plus_wifi_on_fr);
                deviceBlinkStateOffResource = R.drawable.thermostat_ap_wifi_off_fr;
                deviceBlinkStateOnResource = R.drawable.thermostat_ap_wifi_on_fr;
                pressDeviceBlinkStateOffResource = R.drawable.thermostat_press_plus_wifi_off_fr;
                pressDeviceBlinkStateOnResource = R.drawable.thermostat_press_plus_wifi_on_fr;
                deny_blinking_link.setText(R.string.thermostat_deny_ap);
                blinkingPatternOnDuration = BLINKING_PATTERN_DISCOVERY_MODE_ON;
                blinkingPatternOffDuration = BLINKING_PATTERN_DISCOVERY_MODE_OFF;
            }
        }
        else
        {
            // Camera hosts keep the 500 ms timing and switch only to blue on frames chosen by
            // product.
            parentCameraActivity.setIsWifiAccessPointMode(true);

            installationFlag = 2;
            blinkingPatternOnDuration = BLINKING_PATTERN_DISCOVERY_MODE_ON;
            blinkingPatternOffDuration = BLINKING_PATTERN_DISCOVERY_MODE_OFF;
            //For Camera
            wifi_discovery_intro.setText(R.string.cam_importmode_ap_msg);
            if (parentCameraActivity.getSelectedProductName()!=null && parentCameraActivity.getSelectedProductName().contains("DiOBELL")){
                deviceBlinkStateOnResource = R.drawable.doorbell_reset_blink_on_blue;
                deviceBlinkStateOffResource = R.drawable.doorbell_reset_blink_off;
            }else if (parentCameraActivity.getSelectedProductName()!=null && parentCameraActivity.getSelectedProductName().contains("DiOVDP")){
                deviceBlinkStateOnResource = R.drawable.diovdp_reset_blink_on_blue;
                deviceBlinkStateOffResource = R.drawable.diovdp_reset_blink_off;
            } else{
                deviceBlinkStateOnResource = R.drawable.camera_reset_blink_on_blue;
                deviceBlinkStateOffResource = R.drawable.camera_reset_blink_off;
            }
        }
        // Hides the access-point intro and link, since that mode is now active.
        wifi_access_point_mode_intro.setVisibility(View.GONE);
        start_wifi_access_point_mode.setVisibility(View.GONE);
        // blinking_device and the intro are hidden and shown again before this method returns, so
        // both end up visible.
        blinking_device.setVisibility(View.GONE);
        wifi_discovery_intro.setVisibility(View.GONE);

        // Recomputed because the mode, and for the camera host installationFlag, has changed.
        confirm_blinking.setText(getButtonString());
        blinking_device.setVisibility(View.VISIBLE);
        wifi_discovery_intro.setVisibility(View.VISIBLE);
    }
}
