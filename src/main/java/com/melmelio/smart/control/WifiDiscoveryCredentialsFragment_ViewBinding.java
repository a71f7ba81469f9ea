/*
 * Binds the eleven widgets of WifiDiscoveryCredentialsFragment's layout to its public fields and
 * routes clicks on change_wifi_aps and wifi_discovery_continue to openWifiSettings and
 * continueDiscovery. Every lookup is made in source, so the layout must already be inflated; the
 * fragment binds in onCreateView. unbind nulls the fields and removes both listeners, and it can
 * run only once.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WifiDiscoveryCredentialsFragment_ViewBinding implements Unbinder {
    /**
     * Non-null while bound. unbind clears it first and treats null as a second, rejected call.
     */
    private WifiDiscoveryCredentialsFragment target;

    /**
     * These keep the two clickable views so unbind can remove their listeners independently of the
     * fragment's fields.
     */
    private View view7f0900d2;
    private View view7f090439;

    public WifiDiscoveryCredentialsFragment_ViewBinding(final WifiDiscoveryCredentialsFragment target, View source) {
        this.target = target;

        View view;
        // Each required lookup throws IllegalStateException naming the quoted field if the id is
        // missing or the widget has another type, for example if wifi_password were no longer an
        // EditText.
        target.info_message = Utils.findRequiredViewAsType(source, R.id.info_message, "field 'info_message'", TextView.class);
        target.selected_wifi_network = Utils.findRequiredViewAsType(source, R.id.selected_wifi_network, "field 'selected_wifi_network'", TextView.class);
        target.manually_typed_ssid = Utils.findRequiredViewAsType(source, R.id.manually_typed_ssid, "field 'manually_typed_ssid'", TextView.class);
        view = Utils.findRequiredView(source, R.id.change_wifi_aps, "field 'change_wifi_aps' and method 'openWifiSettings'");
        target.change_wifi_aps = Utils.castView(view, R.id.change_wifi_aps, "field 'change_wifi_aps'", TextView.class);
        view7f0900d2 = view;
        // Debounced, so a fast repeated tap opens the Wi-Fi settings screen only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openWifiSettings();
            }
        });
        target.wifi_place_device_near_router = Utils.findRequiredViewAsType(source, R.id.wifi_place_device_near_router, "field 'wifi_place_device_near_router'", TextView.class);
        target.wifi_password = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'wifi_password'", EditText.class);
        view = Utils.findRequiredView(source, R.id.wifi_discovery_continue, "field 'wifi_discovery_continue' and method 'continueDiscovery'");
        target.wifi_discovery_continue = Utils.castView(view, R.id.wifi_discovery_continue, "field 'wifi_discovery_continue'", Button.class);
        view7f090439 = view;
        // The same debounce stops a double tap from starting two checks. continueDiscovery also
        // disables the button itself.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.continueDiscovery();
            }
        });
        target.discovering_access_point_layout = Utils.findRequiredViewAsType(source, R.id.discovering_access_point_layout, "field 'discovering_access_point_layout'", LinearLayout.class);
        target.checking_internet_access = Utils.findRequiredViewAsType(source, R.id.checking_internet_access, "field 'checking_internet_access'", TextView.class);
        target.no_internet_message = Utils.findRequiredViewAsType(source, R.id.no_internet_message, "field 'no_internet_message'", TextView.class);
        target.progress_spinner = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'progress_spinner'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        WifiDiscoveryCredentialsFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.info_message = null;
            target.selected_wifi_network = null;
            target.manually_typed_ssid = null;
            target.change_wifi_aps = null;
            target.wifi_place_device_near_router = null;
            target.wifi_password = null;
            target.wifi_discovery_continue = null;
            target.discovering_access_point_layout = null;
            target.checking_internet_access = null;
            target.no_internet_message = null;
            target.progress_spinner = null;

            // Removing the listeners releases the anonymous classes, which hold the captured
            // fragment.
            view7f0900d2.setOnClickListener(null);
            view7f0900d2 = null;
            view7f090439.setOnClickListener(null);
            view7f090439 = null;
        }
    }
}
