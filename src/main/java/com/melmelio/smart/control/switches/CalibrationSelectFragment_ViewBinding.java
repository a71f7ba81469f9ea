/*
 * Connects a CalibrationSelectFragment to its inflated layout. The constructor finds the
 * calibration_start view, stores it in the fragment's button field and sends its clicks to
 * startCalibrationDown. unbind undoes both steps and can succeed only once per instance.
 */
package com.melmelio.smart.control.switches;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class CalibrationSelectFragment_ViewBinding implements Unbinder
{
    private CalibrationSelectFragment target;

    private View calibrationStartView;


    public CalibrationSelectFragment_ViewBinding(CalibrationSelectFragment target, View source)
    {
        this.target = target;

        View view;
        // Throws if the layout has no calibration_start view; the description text names the field
        // and method in that error.
        view = Utils.findRequiredView(source, R.id.calibration_start, "field 'calibration_start' and method 'startCalibrationDown'");

        target.calibration_start = Utils.castView(view, R.id.calibration_start, "field 'calibration_start'", Button.class);
        calibrationStartView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {target.startCalibrationDown();}
        });
    }


    @Override
    public void unbind()
    {
        CalibrationSelectFragment target = this.target;
        // A second unbind call fails here because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.calibration_start = null;

        calibrationStartView.setOnClickListener(null);
        calibrationStartView = null;
    }
}
