/*
 * ButterKnife binding for PaletteFragment: it assigns the seek bar and favorites button from the
 * inflated view and nulls them on unbind, after which a second unbind throws.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PaletteFragment_ViewBinding implements Unbinder {
  private PaletteFragment target;

  public PaletteFragment_ViewBinding(PaletteFragment target, View source) {
    this.target = target;

    // Throws if the view id is missing or of another type, naming the field in the message.
    target.mBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar, "field 'mBrightnessSeekBar'", SeekBar.class);
    target.add_to_favorites = Utils.findRequiredViewAsType(source, R.id.add_to_favorites, "field 'add_to_favorites'", Button.class);
  }

  @Override
  public void unbind() {
    PaletteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBrightnessSeekBar = null;
    target.add_to_favorites = null;
  }
}
