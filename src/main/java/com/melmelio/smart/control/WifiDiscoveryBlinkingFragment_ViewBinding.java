/*
 * Binds the views of WifiDiscoveryBlinkingFragment's layout onto the fragment's fields and
 * connects four clickable views to its handler methods, then undoes all of it in unbind. The
 * constructor looks up each view in the source hierarchy, casts it to the declared widget type and
 * stores it on the target. The four clickable views are also kept in this object's own fields, so
 * unbind can detach their listeners after the fragment's fields are cleared. unbind works once; a
 * second call throws.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WifiDiscoveryBlinkingFragment_ViewBinding implements Unbinder {
    /**
     * The fragment receiving the views. It becomes null after unbind, which is how a repeated
     * unbind is detected.
     */
    private WifiDiscoveryBlinkingFragment target;

    /**
     * These hold the clickable views here rather than reading them back from the fragment, so
     * their listeners can still be removed after the fragment's fields are nulled.
     */
    private View view7f090348;
    private View view7f0900f7;
    private View view7f090130;
    private View view7f0903a0;

    public WifiDiscoveryBlinkingFragment_ViewBinding(final WifiDiscoveryBlinkingFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws IllegalStateException naming the quoted field when the id
        // is absent or the view has another type, so a layout that drops or retypes a widget fails
        // at bind time.
        target.wifi_discovery_intro = Utils.findRequiredViewAsType(source, R.id.wifi_discovery_intro, "field 'wifi_discovery_intro'", TextView.class);
        // Clickable views are first found untyped, so the same View object can be cast into the
        // field and also kept for listener removal.
        view = Utils.findRequiredView(source, R.id.see_help, "field 'see_help' and method 'seeHelp'");
        target.see_help = Utils.castView(view, R.id.see_help, "field 'see_help'", TextView.class);
        view7f090348 = view;
        // DebouncingOnClickListener drops a click that follows too closely on the previous one, so
        // a quick double tap calls seeHelp once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.seeHelp();
            }
        });
        target.press_device = Utils.findRequiredViewAsType(source, R.id.press_device, "field 'press_device'", ImageView.class);
        target.arrow_next = Utils.findRequiredViewAsType(source, R.id.arrow_next, "field 'arrow_next'", ImageView.class);
        target.blinking_device = Utils.findRequiredViewAsType(source, R.id.blinking_device, "field 'blinking_device'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.confirm_blinking, "field 'confirm_blinking' and method 'continueDiscovery'");
        target.confirm_blinking = Utils.castView(view, R.id.confirm_blinking, "field 'confirm_blinking'", Button.class);
        view7f0900f7 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.continueDiscovery();
            }
        });
        view = Utils.findRequiredView(source, R.id.deny_blinking_link, "field 'deny_blinking_link' and method 'denyBlinking'");
        target.deny_blinking_link = Utils.castView(view, R.id.deny_blinking_link, "field 'deny_blinking_link'", TextView.class);
        view7f090130 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.denyBlinking();
            }
        });
        target.wifi_access_point_mode_intro = Utils.findRequiredViewAsType(source, R.id.wifi_access_point_mode_intro, "field 'wifi_access_point_mode_intro'", TextView.class);
        view = Utils.findRequiredView(source, R.id.start_wifi_access_point_mode, "field 'start_wifi_access_point_mode' and method 'displayWifiAccessPointReady'");
        target.start_wifi_access_point_mode = Utils.castView(view, R.id.start_wifi_access_point_mode, "field 'start_wifi_access_point_mode'", TextView.class);
        view7f0903a0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.displayWifiAccessPointReady();
            }
        });
    }

    @Override
    public void unbind() {
        // Copied to a local before this.target is cleared, so the fragment's fields can still be
        // nulled through it.
        WifiDiscoveryBlinkingFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.wifi_discovery_intro = null;
            target.see_help = null;
            target.press_device = null;
            target.arrow_next = null;
            target.blinking_device = null;
            target.confirm_blinking = null;
            target.deny_blinking_link = null;
            target.wifi_access_point_mode_intro = null;
            target.start_wifi_access_point_mode = null;

            // Clearing each listener releases the anonymous listener, which holds the captured
            // target fragment.
            view7f090348.setOnClickListener(null);
            view7f090348 = null;
            view7f0900f7.setOnClickListener(null);
            view7f0900f7 = null;
            view7f090130.setOnClickListener(null);
            view7f090130 = null;
            view7f0903a0.setOnClickListener(null);
            view7f0903a0 = null;
        }
    }
}
