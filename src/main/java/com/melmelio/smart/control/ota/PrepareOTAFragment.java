/*
 * Shows the screen that asks the user to put the device in its update state before a firmware
 * update starts. ButterKnife fills the view fields in onCreateView. onActivityCreated then locks
 * the confirm button for two seconds. A confirm click hands control back to the hosting activity
 * so it can show the next fragment, and the help link opens a help page.
 */
package com.melmelio.smart.control.ota;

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

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;

public class PrepareOTAFragment extends Fragment {
    public static int LAYOUT_ID = R.layout.fragment_prepare_ota;

    @BindView(R.id.prepare_ota_msg_intro)
    public TextView prepare_ota_msg_intro;

    @BindView(R.id.see_help)
    public TextView see_help;

    @BindView(R.id.prepare_ota_confirm_state_button)
    public Button prepare_ota_confirm_state_button;

    @BindView(R.id.prepare_ota_device_image)
    public ImageView prepare_ota_device_image;

    /**
     * Stays null unless the host activity is a GenericOTAActivityBase, and in that case a confirm
     * click does nothing.
     */
    GenericOTAActivityBase parentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof GenericOTAActivityBase) {
            parentActivity = (GenericOTAActivityBase) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LAYOUT_ID, container, false);

        // Assigns the @BindView fields and wires the @OnClick methods through
        // PrepareOTAFragment_ViewBinding, so the confirm button field is set before
        // onActivityCreated uses it.
        ButterKnife.bind(this, rootView);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // make "I confirm this state turn for 2 secondes by default"
        prepare_ota_confirm_state_button.setEnabled(false);
        prepare_ota_confirm_state_button.setAlpha(0.5f);
        // Clearing any pending runnable first means a repeated onActivityCreated restarts the
        // two-second wait instead of queuing a second enable.
        prepare_ota_confirm_state_button.removeCallbacks(mEnableButtonRunnable);
        prepare_ota_confirm_state_button.postDelayed(mEnableButtonRunnable, 2000);
    }

    @OnClick(R.id.prepare_ota_confirm_state_button)
    void moveToOTAFragment() {
        if (parentActivity != null) {
            parentActivity.initOTAFragment();
        }
    }

    @OnClick(R.id.see_help)
    void seeHelp() {
        CameraDiscoveryActivity.showHelp(getActivity(), CameraDiscoveryActivity.HelpPage.DOORBELL_UPDATE_STATE);
    }

    private Runnable mEnableButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // The delay can outlive the screen: unbinding nulls the button field and the activity
            // may be finishing, so either case skips re-enabling.
            if (getActivity() != null && !getActivity().isFinishing() && prepare_ota_confirm_state_button != null) {
                prepare_ota_confirm_state_button.setAlpha(1.0f);
                prepare_ota_confirm_state_button.setEnabled(true);
            }
        }
    };
}
