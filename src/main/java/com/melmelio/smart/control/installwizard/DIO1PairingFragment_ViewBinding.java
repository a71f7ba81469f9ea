/*
 * Binds the pairing fragment's wait text, progress bar, Wi-Fi indicator and step label to views
 * found under a given root, and clears those fields again on unbind. The constructor must run
 * before the fragment reads these fields. A second call to unbind finds the target already cleared
 * and throws IllegalStateException.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DIO1PairingFragment_ViewBinding implements Unbinder {
    private DIO1PairingFragment target;

    /**
     * Each lookup is required: ButterKnife's Utils throws if the id is absent from source or the
     * view has another type, and it names the field in the message.
     */
    public DIO1PairingFragment_ViewBinding(DIO1PairingFragment target, View source) {
        this.target = target;

        target.pleaseWaitTextView = Utils.findRequiredViewAsType(source, R.id.please_wait_for_connexion, "field 'pleaseWaitTextView'", TextView.class);
        target.connectingBar = Utils.findRequiredViewAsType(source, R.id.connecting_progress_bar, "field 'connectingBar'", ProgressBar.class);
        target.connectedToWifiIndicator = Utils.findRequiredViewAsType(source, R.id.connected_to_wifi, "field 'connectedToWifiIndicator'", FloatingActionButton.class);
        target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        // The target is copied to a local and the field is nulled first, so the null check marks
        // the binding as spent before the fragment's fields are released.
        DIO1PairingFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pleaseWaitTextView = null;
        target.connectingBar = null;
        target.connectedToWifiIndicator = null;
        target.stepLabelTextView = null;
    }
}
