/*
 * Final screen of the install wizard. It picks the congratulations message and shows or hides a
 * test button and an extra layout, based on the device held by the hosting DeviceWizardActivity.
 * It also logs an "Install" analytics event with the model name and the install mode. The test
 * button starts TestIntalationActivity with request code 8; a RESULT_OK reply hides the button
 * and, two seconds later, advances the wizard through nextButtonCallback. The help text opens a
 * themed dialog with a WebView that loads a help URL taken from resources.
 */
package com.melmelio.smart.control.installwizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CongratulationsFragment extends Fragment {

    public static final int LAYOUT_ID = R.layout.wizard_congratulations;
    @BindView(R.id.see_help_text) TextView see_help_text;
    @BindView(R.id.congratulations_text) TextView congratulations_text;
    @BindView(R.id.smart_rcu_dio_layout) RelativeLayout smart_rcu_dio_layout;
    @BindView(R.id.diobell_test_button) Button diobell_test_button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this,rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the host is a DeviceWizardActivity; any other host throws ClassCastException.
        if (DeviceUtils.isSwitch(((DeviceWizardActivity) getActivity()).getDevice())) {
            congratulations_text.setText(getString(R.string.wizard_congratulations_controller));
        } else {
            congratulations_text.setText(getString(R.string.wizard_congratulations_device_msg));
        }

        Device device = ((DeviceWizardActivity)getActivity()).getDevice();

        // Case-insensitive substring match, and either keyword shows the button: a model name
        // "DioBell X" lowercases to "diobell x" and matches. modelName must be non-null.
        if(device.modelName.toLowerCase().contains("diobell")){
            diobell_test_button.setVisibility(View.VISIBLE);
        }else if(device.modelName.toLowerCase().contains("diovdp")){
            diobell_test_button.setVisibility(View.VISIBLE);
        }else{
            diobell_test_button.setVisibility(View.GONE);
        }

        // The extra layout appears only for devices that are both Wi-Fi ESP devices and lights.
        if(device.isWifiESPDevice() && device.isLight()) {
             smart_rcu_dio_layout.setVisibility(View.VISIBLE);
        }else{
            smart_rcu_dio_layout.setVisibility(View.GONE);
        }

        Bundle params = new Bundle();
        params.putString("modelName",device.modelName);
        params.putString("mode",((DeviceWizardActivity)getActivity()).getInstallMode());

        // The analytics instance is obtained from the application context held by
        // SingletonApplication, not from this fragment's activity.
        FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("Install",params);
    }

    @OnClick(R.id.diobell_test_button)
    void testDioBell() {
        Intent intent = new Intent(getContext(), TestIntalationActivity.class);
        // Request code 8 is the one matched in onActivityResult.
        startActivityForResult(intent, 8);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the test activity's result is handled; other request codes get just the superclass
        // handling.
        if (requestCode == 8) {
            switch(resultCode) {
                case Activity.RESULT_OK:
                    diobell_test_button.setVisibility(View.GONE);

                    // The delay is posted on the text view, and the runnable re-checks that the
                    // fragment still sits in an unfinished DeviceWizardActivity, because the user
                    // may leave during the 2000 ms.
                    congratulations_text.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && getActivity() instanceof DeviceWizardActivity && !getActivity().isFinishing())
                                ((DeviceWizardActivity)getActivity()).nextButtonCallback();
                        }
                    }, 2000);
                    break;
                // Cancelling leaves the test button visible, so the test can be run again.
                case Activity.RESULT_CANCELED:
                    break;
            }
        }
    }

    @OnClick(R.id.see_help_text)
    void seeHelp(){
        // Dialog using the app theme; no reference to it is kept, so it stays until the user
        // dismisses it or taps outside.
        final Dialog dialog = new Dialog(getContext(), R.style.AppTheme);

        dialog.setContentView(R.layout.dialog_help_wifi_discovery);

        final ProgressBar progressBar =  dialog.findViewById(R.id.progressbar);

        final WebView webView =  dialog.findViewById(R.id.webview_help);
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes the WebView load followed links itself instead of passing
                // them to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner each time a page finishes loading, including pages reached
                // through links.
                progressBar.setVisibility(View.INVISIBLE);
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getResources().getString(R.string.click_here_for_help_url));

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
