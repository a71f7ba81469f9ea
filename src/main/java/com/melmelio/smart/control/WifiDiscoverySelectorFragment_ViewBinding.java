/*
 * Finds a fixed set of LinearLayout views in a fragment's root view, stores them in the fragment's
 * fields, and later releases them. The constructor looks up each field by its layout id through
 * Butter Knife's Utils.findRequiredViewAsType, and unbind sets every field and the stored target
 * back to null. The fragment's fields are usable only between construction and the single allowed
 * unbind call.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class WifiDiscoverySelectorFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled; unbind sets it to null, and that null is how a second unbind
   * is detected.
   */
  private WifiDiscoverySelectorFragment target;

  /**
   * source is the root view searched for every id, so it must already contain the whole layout; a
   * missing id or a view that is not a LinearLayout stops construction with an exception.
   */
  public WifiDiscoverySelectorFragment_ViewBinding(WifiDiscoverySelectorFragment target,
      View source) {
    this.target = target;

    // The quoted text names the field only in the error message raised when the lookup fails; it
    // has no effect on the search itself.
    target.categories = Utils.findRequiredViewAsType(source, R.id.categories, "field 'categories'", LinearLayout.class);
    target.category_automation = Utils.findRequiredViewAsType(source, R.id.category_automation, "field 'category_automation'", LinearLayout.class);
    target.category_comfort = Utils.findRequiredViewAsType(source, R.id.category_comfort, "field 'category_comfort'", LinearLayout.class);
    target.category_security = Utils.findRequiredViewAsType(source, R.id.category_security, "field 'category_security'", LinearLayout.class);
    target.category_access_control = Utils.findRequiredViewAsType(source, R.id.category_access_control, "field 'category_access_control'", LinearLayout.class);
    target.devices_automation = Utils.findRequiredViewAsType(source, R.id.devices_automation, "field 'devices_automation'", LinearLayout.class);
    target.add_plug_dio1 = Utils.findRequiredViewAsType(source, R.id.add_plug_dio1, "field 'add_plug_dio1'", LinearLayout.class);
    target.add_shutter_switch_dio1 = Utils.findRequiredViewAsType(source, R.id.add_shutter_switch_dio1, "field 'add_shutter_switch_dio1'", LinearLayout.class);
    target.add_light_switch_dio1 = Utils.findRequiredViewAsType(source, R.id.add_light_switch_dio1, "field 'add_light_switch_dio1'", LinearLayout.class);
    target.category_accessory_dio1 = Utils.findRequiredViewAsType(source, R.id.category_accessory_dio1, "field 'category_accessory_dio1'", LinearLayout.class);
    target.add_accessory_z3 = Utils.findRequiredViewAsType(source, R.id.add_accessory_z3, "field 'add_accessory_z3'", LinearLayout.class);
    target.devices_access_control = Utils.findRequiredViewAsType(source, R.id.devices_access_control, "field 'devices_access_control'", LinearLayout.class);
    target.add_doorbell_b01 = Utils.findRequiredViewAsType(source, R.id.add_doorbell_b01, "field 'add_doorbell_b01'", LinearLayout.class);
    target.add_doorbell_b02 = Utils.findRequiredViewAsType(source, R.id.add_doorbell_b02, "field 'add_doorbell_b02'", LinearLayout.class);
    target.add_diovdp_b02 = Utils.findRequiredViewAsType(source, R.id.add_diovdp_b02, "field 'add_diovdp_b02'", LinearLayout.class);
    target.devices_accessory_dio1 = Utils.findRequiredViewAsType(source, R.id.devices_accessory_dio1, "field 'devices_accessory_dio1'", LinearLayout.class);
    target.add_plug_nano_dio1 = Utils.findRequiredViewAsType(source, R.id.add_plug_nano_dio1, "field 'add_plug_nano_dio1'", LinearLayout.class);
    target.add_module_shutter_dio1 = Utils.findRequiredViewAsType(source, R.id.add_module_shutter_dio1, "field 'add_module_shutter_dio1'", LinearLayout.class);
    target.add_module_light_dio1 = Utils.findRequiredViewAsType(source, R.id.add_module_light_dio1, "field 'add_module_light_dio1'", LinearLayout.class);
    target.add_generic_receiver_dio1 = Utils.findRequiredViewAsType(source, R.id.add_generic_receiver_dio1, "field 'add_generic_receiver_dio1'", LinearLayout.class);
    target.add_door_sensor_dio1 = Utils.findRequiredViewAsType(source, R.id.add_door_sensor_dio1, "field 'add_door_sensor_dio1'", LinearLayout.class);
    target.add_generic_emitter_dio1 = Utils.findRequiredViewAsType(source, R.id.add_generic_emitter_dio1, "field 'add_generic_emitter_dio1'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local first so that the field can be cleared before the view
    // fields are reset.
    WifiDiscoverySelectorFragment target = this.target;
    // A second unbind finds the target already null and throws, so each binding can be released
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the view fields means that if resetting the fields fails partway,
    // a later unbind still refuses to run again.
    this.target = null;

    // Setting each field to null drops the fragment's references to the views, so it holds none of
    // them after unbind, and code that reads a field after that gets null.
    target.categories = null;
    target.category_automation = null;
    target.category_comfort = null;
    target.category_security = null;
    target.category_access_control = null;
    target.devices_automation = null;
    target.add_plug_dio1 = null;
    target.add_shutter_switch_dio1 = null;
    target.add_light_switch_dio1 = null;
    target.category_accessory_dio1 = null;
    target.add_accessory_z3 = null;
    target.devices_access_control = null;
    target.add_doorbell_b01 = null;
    target.add_doorbell_b02 = null;
    target.add_diovdp_b02 = null;
    target.devices_accessory_dio1 = null;
    target.add_plug_nano_dio1 = null;
    target.add_module_shutter_dio1 = null;
    target.add_module_light_dio1 = null;
    target.add_generic_receiver_dio1 = null;
    target.add_door_sensor_dio1 = null;
    target.add_generic_emitter_dio1 = null;
  }
}
