/*
 * Finds the required apply_to_group_text view in the fragment's layout on construction and sets
 * the fragment's field; unbind nulls that field and drops the target, so a second unbind throws
 * IllegalStateException.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class SchedulePlugFragment_ViewBinding implements Unbinder {
    private SchedulePlugFragment target;

    public SchedulePlugFragment_ViewBinding(SchedulePlugFragment target, View source) {
        this.target = target;

        target.apply_to_group_text = Utils.findRequiredViewAsType(source, R.id.apply_to_group_text, "field 'apply_to_group_text'", TextView.class);
    }

    @Override
    public void unbind() {
        SchedulePlugFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.apply_to_group_text = null;
    }
}
