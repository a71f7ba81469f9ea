/*
 * Wires the four option rows of the DiO 1 add screen into the fragment's fields from a root view
 * and releases them on unbind. Each row must exist under the root as a LinearLayout, or the
 * constructor throws. Calling unbind a second time throws IllegalStateException, because the first
 * call clears the target reference.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class DiO1DeviceAddFragment_ViewBinding implements Unbinder {
    private DiO1DeviceAddFragment target;

    public DiO1DeviceAddFragment_ViewBinding(DiO1DeviceAddFragment target, View source) {
        this.target = target;

        target.add_light_using_qr_code = Utils.findRequiredViewAsType(source, R.id.add_light_using_qr_code, "field 'add_light_using_qr_code'", LinearLayout.class);
        target.add_light_dio1_color_color = Utils.findRequiredViewAsType(source, R.id.add_light_dio1_color_color, "field 'add_light_dio1_color_color'", LinearLayout.class);
        target.add_light_dio1_color_white = Utils.findRequiredViewAsType(source, R.id.add_light_dio1_color_white, "field 'add_light_dio1_color_white'", LinearLayout.class);
        target.add_plug_dio1 = Utils.findRequiredViewAsType(source, R.id.add_plug_dio1, "field 'add_plug_dio1'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        DiO1DeviceAddFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping these references means the fragment no longer keeps the old row views
        // reachable.
        target.add_light_using_qr_code = null;
        target.add_light_dio1_color_color = null;
        target.add_light_dio1_color_white = null;
        target.add_plug_dio1 = null;
    }
}
