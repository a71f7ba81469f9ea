/*
 * Fills the activity's two view fields from its window's decor view, or from a given view, and
 * clears them again on unbind. Each lookup goes through Utils.findRequiredViewAsType, and the
 * field description string passed to it names the field that is being bound.
 */
package com.melmelio.smart.control.switches;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ShutterCalibrationActivity_ViewBinding implements Unbinder
{
	private ShutterCalibrationActivity target;

	public ShutterCalibrationActivity_ViewBinding(ShutterCalibrationActivity target)
	{
		this(target, target.getWindow().getDecorView());
	}

	public ShutterCalibrationActivity_ViewBinding(ShutterCalibrationActivity target, View source)
	{
		this.target = target;

		target.root_layout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'root_layout'", FrameLayout.class);
		target.fragment_container = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragment_container'", RelativeLayout.class);
	}

	@Override
	public void unbind()
	{
		ShutterCalibrationActivity target = this.target;
		// Clearing target on the first call makes a second unbind throw instead of silently doing
		// nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.root_layout = null;
		target.fragment_container = null;
	}
}
