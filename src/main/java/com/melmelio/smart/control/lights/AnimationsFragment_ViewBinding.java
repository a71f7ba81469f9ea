/*
 * Binds the four annotated view fields of an AnimationsFragment to views found in a given root
 * view, and clears them again on unbind.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

/**
 * Bind the views with the extracted id.
 * This class is used by {@link butterknife.ButterKnife}.
 */
public class AnimationsFragment_ViewBinding implements Unbinder {

    private AnimationsFragment target;

    @UiThread
    public AnimationsFragment_ViewBinding(AnimationsFragment target, View source) {
        this.target = target;

        // Each lookup needs the id to exist with the given type; the quoted field name is used in
        // the error raised when it does not.
        target.smooth_transition_switch = Utils.findRequiredViewAsType(source, R.id.smooth_transition_switch, "field 'smooth_transition_switch'", SwitchCompat.class);
        target.candle_mode_activation = Utils.findRequiredViewAsType(source, R.id.candle_mode_activation, "field 'candle_mode_activation'", Button.class);
        target.sequences_layout = Utils.findRequiredViewAsType(source, R.id.sequences_layout, "field 'sequences_layout'", LinearLayout.class);
        target.list_sequences = Utils.findRequiredViewAsType(source, R.id.list_sequences, "field 'list_sequences'", ListView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        // target is cleared before the fields, so a second unbind finds null and throws instead of
        // clearing twice.
        AnimationsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields releases the fragment's references to the views.
        target.smooth_transition_switch = null;
        target.candle_mode_activation = null;
        target.sequences_layout = null;
        target.list_sequences = null;
    }
}
