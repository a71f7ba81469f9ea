/*
 * Binds the display-name EditText into DisplayNameFragment from a root view and nulls it on
 * unbind. The constructor throws if the view is missing or is not an EditText, and a second unbind
 * throws IllegalStateException.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class DisplayNameFragment_ViewBinding implements Unbinder {
    private DisplayNameFragment target;

    public DisplayNameFragment_ViewBinding(DisplayNameFragment target, View source) {
        this.target = target;

        target.mDisplayName = Utils.findRequiredViewAsType(source, R.id.display_name_text_view, "field 'mDisplayName'", EditText.class);
    }

    @Override
    public void unbind() {
        DisplayNameFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mDisplayName = null;
    }
}
