/*
 * Connects the widgets of the schedule dialog layout to the view fields of a
 * ScheduleDialogFragment, and later releases them. The constructor searches the given root view
 * for each resource id with Utils.findRequiredViewAsType and stores the typed result straight into
 * the fragment's field. Every id here must therefore exist in the inflated layout with a matching
 * view class, or construction throws. unbind sets the same fields back to null and may be called
 * once per binding; a second call throws IllegalStateException.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.widget.CardImageView;

/**
 * Implements ButterKnife's Unbinder, so the binding object can later drop every view reference it
 * set.
 */
public class ScheduleDialogFragment_ViewBinding implements Unbinder {
    /**
     * The bound fragment; it is non-null from construction until unbind, and null afterwards marks
     * the bindings as cleared.
     */
    private ScheduleDialogFragment target;

    /**
     * source is the root of the inflated dialog layout. All lookups happen eagerly here, so a
     * layout missing any of these ids fails at bind time, not when the field is first used.
     */
    public ScheduleDialogFragment_ViewBinding(ScheduleDialogFragment target, View source) {
        this.target = target;

        // The quoted string in each call only names the field in the exception raised when the id
        // is absent or the view has another class.
        target.enable_switch = Utils.findRequiredViewAsType(source, R.id.enable_switch, "field 'enable_switch'", SwitchCompat.class);
        target.layout_start_time = Utils.findRequiredViewAsType(source, R.id.layout_start_time, "field 'layout_start_time'", RelativeLayout.class);
        target.text_start_time = Utils.findRequiredViewAsType(source, R.id.text_start_time, "field 'text_start_time'", TextView.class);
        target.start_time = Utils.findRequiredViewAsType(source, R.id.start_time, "field 'start_time'", TextView.class);
        target.layout_end_time = Utils.findRequiredViewAsType(source, R.id.layout_end_time, "field 'layout_end_time'", RelativeLayout.class);
        target.text_end_time = Utils.findRequiredViewAsType(source, R.id.text_end_time, "field 'text_end_time'", TextView.class);
        target.end_time = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'end_time'", TextView.class);
        // This field's name differs from its id, layout_dawn_duration, as the description string
        // shows.
        target.mLayoutDawnDuration = Utils.findRequiredViewAsType(source, R.id.layout_dawn_duration, "field 'mLayoutDawnDuration'", LinearLayout.class);
        target.text_dawn = Utils.findRequiredViewAsType(source, R.id.text_dawn, "field 'text_dawn'", TextView.class);
        target.dawn_duration = Utils.findRequiredViewAsType(source, R.id.dawn_duration, "field 'dawn_duration'", SeekBar.class);
        target.layout_scheduler_24h = Utils.findRequiredViewAsType(source, R.id.layout_scheduler_24h, "field 'layout_scheduler_24h'", RelativeLayout.class);
        // The 24-hour scheduler must be a PresenceSimulatorScheduler from this package; the lookup
        // checks the view against that class.
        target.scheduler_24h = Utils.findRequiredViewAsType(source, R.id.scheduler_24h, "field 'scheduler_24h'", PresenceSimulatorScheduler.class);
        target.layout_random_scheduler = Utils.findRequiredViewAsType(source, R.id.layout_random_scheduler, "field 'layout_random_scheduler'", RelativeLayout.class);
        target.random_schedule_switch = Utils.findRequiredViewAsType(source, R.id.random_schedule_switch, "field 'random_schedule_switch'", SwitchCompat.class);
        target.layout_turn_on_off = Utils.findRequiredViewAsType(source, R.id.layout_turn_on_off, "field 'layout_turn_on_off'", RelativeLayout.class);
        target.turn_on_off = Utils.findRequiredViewAsType(source, R.id.turn_on_off, "field 'turn_on_off'", SwitchCompat.class);
        target.day_1 = Utils.findRequiredViewAsType(source, R.id.day_1, "field 'day_1'", TextView.class);
        target.day_2 = Utils.findRequiredViewAsType(source, R.id.day_2, "field 'day_2'", TextView.class);
        target.day_3 = Utils.findRequiredViewAsType(source, R.id.day_3, "field 'day_3'", TextView.class);
        target.day_4 = Utils.findRequiredViewAsType(source, R.id.day_4, "field 'day_4'", TextView.class);
        target.day_5 = Utils.findRequiredViewAsType(source, R.id.day_5, "field 'day_5'", TextView.class);
        target.day_6 = Utils.findRequiredViewAsType(source, R.id.day_6, "field 'day_6'", TextView.class);
        target.day_7 = Utils.findRequiredViewAsType(source, R.id.day_7, "field 'day_7'", TextView.class);
        target.layout_schedule_scene = Utils.findRequiredViewAsType(source, R.id.layout_schedule_scene, "field 'layout_schedule_scene'", LinearLayout.class);
        // schedule_color must be a CardImageView from the app's widget package; any other view
        // class under this id makes the lookup throw.
        target.schedule_color = Utils.findRequiredViewAsType(source, R.id.schedule_color, "field 'schedule_color'", CardImageView.class);
        target.schedule_sequence = Utils.findRequiredViewAsType(source, R.id.schedule_sequence, "field 'schedule_sequence'", ImageView.class);
        target.schedule_brightness = Utils.findRequiredViewAsType(source, R.id.schedule_brightness, "field 'schedule_brightness'", SeekBar.class);

        // The shutter section, its open and close seek bars and their percentage labels use the
        // ids shuter_levels, level_open_procent and level_close_procent, which must match the
        // layout exactly.
        target.mLayoutShutters = Utils.findRequiredViewAsType(source, R.id.shuter_levels,
                                            "field 'mLayoutShutters'", LinearLayout.class);
        target.mShutterOpenSeek = Utils.findRequiredViewAsType(source, R.id.level_open_seek,
                "field 'mShutterOpenSeek'", SeekBar.class);
        target.mShutterOpenLevel = Utils.findRequiredViewAsType(source, R.id.level_open_procent,
                "field 'mShutterOpenLevel'", TextView.class);
        target.mShutterCloseSeek = Utils.findRequiredViewAsType(source, R.id.level_close_seek,
                "field 'mShutterCloseSeek'", SeekBar.class);
        target.mShutterCloseLevel = Utils.findRequiredViewAsType(source, R.id.level_close_procent,
                "field 'mShutterCloseLevel'", TextView.class);
        target.at_opening_time = Utils.findRequiredViewAsType(source, R.id.at_opening_time,
                "field 'at_opening_time'", TextView.class);
        target.at_closing_time = Utils.findRequiredViewAsType(source, R.id.at_closing_time,
                "field 'at_closing_time'", TextView.class);
    }

    @Override
    public void unbind() {
        // The target is read into a local before the field is cleared, so the view fields can
        // still be nulled through it.
        ScheduleDialogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any later unbind call on this object hit the guard above.
        this.target = null;

        // Each field set in the constructor is reset here, in the same order, so the fragment
        // holds no views once its view hierarchy is gone. A field added to the constructor needs a
        // matching line here.
        target.enable_switch = null;
        target.layout_start_time = null;
        target.text_start_time = null;
        target.start_time = null;
        target.layout_end_time = null;
        target.text_end_time = null;
        target.end_time = null;
        target.mLayoutDawnDuration = null;
        target.text_dawn = null;
        target.dawn_duration = null;
        target.layout_scheduler_24h = null;
        target.scheduler_24h = null;
        target.layout_random_scheduler = null;
        target.random_schedule_switch = null;
        target.layout_turn_on_off = null;
        target.turn_on_off = null;
        target.day_1 = null;
        target.day_2 = null;
        target.day_3 = null;
        target.day_4 = null;
        target.day_5 = null;
        target.day_6 = null;
        target.day_7 = null;
        target.layout_schedule_scene = null;
        target.schedule_color = null;
        target.schedule_sequence = null;
        target.schedule_brightness = null;
        target.mLayoutShutters = null;
        target.mShutterOpenSeek = null;
        target.mShutterOpenLevel = null;
        target.mShutterCloseSeek = null;
        target.mShutterCloseLevel = null;
        target.at_opening_time = null;
        target.at_closing_time = null;
    }
}
