/*
 * Binds TestInstalationFragment's three view fields to an inflated layout and routes confirm
 * clicks to moveToNextFragment; unbind clears both. The findRequired calls throw if an id is
 * missing, so every layout the fragment inflates must contain test_msg, test_confirm and
 * test_image.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class TestInstalationFragment_ViewBinding implements Unbinder {
    private TestInstalationFragment target;

    private View testConfirmView;

    public TestInstalationFragment_ViewBinding(final TestInstalationFragment target, View source) {
        this.target = target;

        target.test_msg = Utils.findRequiredViewAsType(source, R.id.test_msg, "field 'test_msg'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.test_confirm, "field 'test_confirm' and method 'moveToNextFragment'");
        target.test_confirm = Utils.castView(view, R.id.test_confirm, "field 'test_confirm'", Button.class);
        testConfirmView = view;
        // DebouncingOnClickListener ignores further clicks that arrive while an earlier click is
        // still pending.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.moveToNextFragment();
            }
        });
        target.test_image = Utils.findRequiredViewAsType(source, R.id.test_image, "field 'test_image'", ImageView.class);
    }

    @Override
    public void unbind() {
        final TestInstalationFragment target = this.target;
        // A binding can be cleared only once; a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.test_msg = null;
        target.test_confirm = null;
        target.test_image = null;

        // Clearing the listener leaves the button with no reference to the fragment.
        testConfirmView.setOnClickListener(null);
        testConfirmView = null;
    }
}
