/*
 * Binds the apply_to_group_text view of ScheduleLightFragment's layout into that fragment's field,
 * and clears it on unbind. ButterKnife.bind in the fragment's onCreateView uses this class, and
 * the lookup throws if the id is missing or is not a TextView.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ScheduleLightFragment_ViewBinding implements Unbinder {
    private ScheduleLightFragment target;

    public ScheduleLightFragment_ViewBinding(ScheduleLightFragment target, View source) {
        this.target = target;

        target.apply_to_group_text = Utils.findRequiredViewAsType(source, R.id.apply_to_group_text, "field 'apply_to_group_text'", TextView.class);
    }

    @Override
    public void unbind() {
        ScheduleLightFragment target = this.target;
        // A second unbind of the same binding throws here, because target was already nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.apply_to_group_text = null;
    }
}
