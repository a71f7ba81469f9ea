/*
 * Assigns the discovery screen's empty-list text, next-step hint and progress spinner from a root
 * view, and clears them on unbind. The constructor throws if any id is missing or has the wrong
 * type, and a second unbind throws IllegalStateException. The fragment's onResume and
 * startScanTimer use these fields.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class DiscoverMeshLightFragment_ViewBinding implements Unbinder {
    private DiscoverMeshLightFragment target;

    public DiscoverMeshLightFragment_ViewBinding(DiscoverMeshLightFragment target, View source) {
        this.target = target;

        target.no_device_found = Utils.findRequiredViewAsType(source, R.id.no_device_found, "field 'no_device_found'", TextView.class);
        target.next_step_info = Utils.findRequiredViewAsType(source, R.id.next_step_info, "field 'next_step_info'", TextView.class);
        target.progress_spinner = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'progress_spinner'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        DiscoverMeshLightFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.no_device_found = null;
        target.next_step_info = null;
        target.progress_spinner = null;
    }
}
