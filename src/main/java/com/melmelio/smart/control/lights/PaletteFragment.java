/*
 * Shows a light-control screen where a ColorTemperaturePicker and a brightness SeekBar both show
 * and set the state of the device or group returned by getItem(). Device state arrives by several
 * routes: onRead, onWrite and onChange all go through invalidate, while a local broadcast receiver
 * mirrors LIGHT_MODE extras and gateware controller readings. User gestures go out through
 * writeColor, writeTemperature and writeBrightness, either via the activity's BlueFi bridge when
 * mesh is enabled or straight to each controller. The shared mLightMode field (1 color, 0 white)
 * decides which brightness property a write targets, and per-view time stamps kept by ViewUtils
 * keep incoming updates from moving a control the user just released.
 */
package com.melmelio.smart.control.lights;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A simple {@link DeviceControlFragment} subclass.
 */
public class PaletteFragment extends DeviceControlFragment
    implements ColorTemperaturePicker.OnColorTemperatureChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

  public final int LAYOUT_ID = R.layout.fragment_palette;
  /**
   * Opaque white in ARGB, shown when the device has a color property but no last color value is
   * cached.
   */
  private static final int DEFAULT_COLOR = 0xffffffff;
  public static final String PALETTE_EVENT_NAME = "Palette";
  public static final String BRIGHTNESS_EVENT_NAME = "Brightness";

  /**
   * Mode as this fragment currently believes it: taken from light_mode reads, set by non-user
   * picker changes, and set right after every color or temperature write.
   */
  private int mLightMode;

  /**
   * Not bound by ButterKnife; it is looked up in onViewCreated and must be set before
   * onActivityCreated wires its listener.
   */
  ColorTemperaturePicker mColorTemperaturePicker;
  @BindView(R.id.brightness_seekbar) SeekBar mBrightnessSeekBar;
  @BindView(R.id.add_to_favorites) Button add_to_favorites;
  /**
   * Fallback temperature: 0 unless onActivityCreated finds white brightness without white
   * temperature, in which case it is fixed at 100.
   */
  private int mTemperature;

  /**
   * Registered only between onResume and onPause, so it reacts to broadcasts only while the
   * fragment is resumed.
   */
  private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The broadcast device is compared with the item's device, or wrapped in a new DeviceItem to
      // test group membership.
      Device device = intent.getParcelableExtra("DEVICE");
      // Both the device and the group branch require the LIGHT_MODE extra.
      // Groups are only mirrored when they hold exactly one device equal to the broadcast one.
      if (intent.hasExtra("LIGHT_MODE")
          && (getItem() instanceof DeviceItem && ((DeviceItem) getItem()).device.equals(device)
          || getItem().isGroup()
          && ((GroupItem) getItem()).deviceItems.size() == 1
          && ((GroupItem) getItem()).deviceItems.contains(new DeviceItem(device)))) {
        // A LIGHT_MODE of 1 is color mode. Any other value is treated as white mode.
        if (intent.getIntExtra("LIGHT_MODE", 0) == 1) {
          // Skips the update if the user released the seek bar less than 400 ms ago; a release at
          // 10000 ms and a broadcast at 10300 ms give 300, so the user's value stays.
          if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 400) {
            // Falls back to 10 when COLOR_BRIGHTNESS is missing from the intent.
            mBrightnessSeekBar.setProgress(intent.getIntExtra("COLOR_BRIGHTNESS", 10));
          }

          if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 400) {
            mColorTemperaturePicker.setColor(intent.getIntExtra("COLOR", 0));
          }
        } else {
          if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 400) {
            // Falls back to 1 when WHITE_BRIGHTNESS is missing.
            mBrightnessSeekBar.setProgress(intent.getIntExtra("WHITE_BRIGHTNESS", 1));
          }

          if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 400) {
            // -1 marks a missing temperature, and the picker then keeps its current value.
            int temperature = intent.getIntExtra("WHITE_TEMPERATURE", -1);
            if (temperature >= 0) {
              mColorTemperaturePicker.setTemperature(temperature);
            }
          }
        }
      } else if (getItem() instanceof DeviceItem &&
          DeviceUtils.isGatewareDevice(device) &&
              device.equals(((DeviceItem) getItem()).device)) {
        // Only the first controller is inspected; the gateware controller is reached directly or
        // through its BlueFi or mesh wrapper.
        DeviceController controller = getControllers().get(0);
        GatewareController ct6x5 = null;

        if (controller instanceof BluefiController) {
          ct6x5 = ((BluefiController) controller).getGatewareController();
        } else if (controller instanceof MeshController) {
          ct6x5 = ((MeshController) controller).getGatewareController();
        } else if (controller instanceof GatewareController) {
          ct6x5 = (GatewareController) controller;
        } else {
          // Any other controller type leaves both views untouched.
          Log.e(PaletteFragment.class.getSimpleName(),
              "onReceive() HOUSTON wrong controller here : " + controller.getClass().getName());
          return;
        }

        if (mBrightnessSeekBar == null) {
          Log.e(PaletteFragment.class.getSimpleName(), "onReceive() mBrightnessSeekBar SeekBar is null");
          return;
        }
        if (ct6x5 == null) {
          Log.e(PaletteFragment.class.getSimpleName(), "onReceive() controller is null");
          return;
        }

        // This path reads values from the controller rather than the intent and uses a longer 1500
        // ms guard after a user release.
        if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 1500)
          mBrightnessSeekBar.setProgress(ct6x5.readBrightness());

        int light_mode = ct6x5.readLightMode();
        // Mode 0 updates the temperature only for devices that expose white_temperature; any other
        // mode leaves the picker as is.
        if (light_mode == 1) {
          if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 1500)
            mColorTemperaturePicker.setColor(ct6x5.readColor());
        } else if (light_mode == 0 && device.getProperties().contains("white_temperature")) {
          if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 1500)
            mColorTemperaturePicker.setTemperature(ct6x5.readTemperature());
        }
      }
    }
  };

  public PaletteFragment() {
    super();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(LAYOUT_ID, container, false);
    // Binds the seek bar and favorites button only; the picker is found by id in onViewCreated.
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

  /*
   * Get the Views
   */
    mColorTemperaturePicker = (ColorTemperaturePicker) view.findViewById(R.id.color_temperature);
    // Assigns the seek bar again from the same view id already bound by ButterKnife.
    mBrightnessSeekBar = (SeekBar) view.findViewById(R.id.brightness_seekbar);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Needs the views found in onViewCreated, so it must run after onViewCreated.
    mColorTemperaturePicker.setOnColorTemperatureChangeListener(this);
    mBrightnessSeekBar.setOnSeekBarChangeListener(this);
    add_to_favorites.setOnClickListener(this);

    // Gathers the properties of every controlled device, so in a group a selector is enabled if
    // any member supports it; duplicates are harmless since only contains is used.
    List<String> properties = new ArrayList<>();
    for (DeviceController controller : getControllers()) {
      properties.addAll(controller.getDevice().getProperties());
      /*
       * Read current values
       */
      if (controller.isConnected()) {
        // Sends the initial reads only for connected controllers or BlueFi devices reachable over
        // Wi-Fi; other controllers are skipped.
        onConnected(controller);
      } else if (controller.getDevice().isBluefiDevice() && ((BluefiController) controller).isWifiConnected()) {
        onConnected(controller);
      }
    }
    /*
     * Selectors
     */
    if (properties.contains("white_brightness")
        && !properties.contains("white_temperature")) {
      // No white temperature property: use a fixed temperature
      mTemperature = 100;
    }

    // Color devices start at DEFAULT_COLOR until a read or broadcast replaces it.
    if (properties.contains("color")) {
      mColorTemperaturePicker.setColorEnabled(true);
      mColorTemperaturePicker.setColor(DEFAULT_COLOR);
    } else {
      mColorTemperaturePicker.setColorEnabled(false);
    }
    if (properties.contains("white_brightness")) {
      // With white_temperature the second argument is -1; without it the fixed mTemperature of 100
      // is passed.
      if (properties.contains("white_temperature")) {
        mColorTemperaturePicker.setTemperatureEnabled(true, -1);
      } else {
        mColorTemperaturePicker.setTemperatureEnabled(true, mTemperature);
      }
      mColorTemperaturePicker.setTemperature(mTemperature);
    } else {
      mColorTemperaturePicker.setTemperatureEnabled(false, -1);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The filter action is the application class name, so only broadcasts sent with that action
    // arrive here.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
  }

  @Override
  public void onPause() {
    // Unregistered before super.onPause so no broadcast reaches the views once the fragment is no
    // longer resumed.
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);

    super.onPause();
  }

  @Override
  public void onConnected(DeviceController controller) {
    super.onConnected(controller);

    // Requests all five properties whatever the device supports; each reply comes back through
    // onRead and is applied by invalidate.
    controller.read("white_brightness");
    controller.read("white_temperature");
    controller.read("color_brightness");
    controller.read("color");
    controller.read("light_mode");
  }

  @Override
  public void onWrite(DeviceController controller, String property, Object... values) {
    super.onWrite(controller, property, values);

    // Confirmed writes are mirrored into the views too, under the same 400 ms guard.
    invalidate(controller, property, values);
  }

  @Override
  public void onRead(DeviceController controller, String property, Object... values) {
    super.onRead(controller, property, values);

    invalidate(controller, property, values);
  }

  @Override
  public void onChange(DeviceController controller, String property, Object... values) {
    super.onChange(controller, property, values);

    invalidate(controller, property, values);
  }

  @Override
  public void onMtuChanged(int mtu, int status) {
  }

  @Override
  public void onColorChanged(ColorTemperaturePicker view, int color, boolean fromUser) {
    // Restores the thumb, which invalidate removes for an unknown light mode.
    mColorTemperaturePicker.addThumb();

    // Tints the brightness bar with the chosen color so the slider matches the light.
    ColorStateList colorStateList = ColorStateList.valueOf(color);
    AbsSeekBarCompat.setThumbTintList(mBrightnessSeekBar, colorStateList);
    AbsSeekBarCompat.setProgressTintList(mBrightnessSeekBar, colorStateList);

    if (fromUser) {
      // Sends intermediate values only when canWriteProperty allows; the final value is still sent
      // on release in onStopTrackingTouch.
      if (ViewUtils.canWriteProperty(view)) {
        writeColor(color);
      }
    } else {
      // A color change not made by the user marks color mode.
      mLightMode = 1;
    }
  }

  @Override
  public void onStartTrackingTouch(ColorTemperaturePicker view) {

  }

  @Override
  public void onTemperatureChanged(ColorTemperaturePicker view, int temperature, boolean fromUser) {
    mColorTemperaturePicker.addThumb();

    // Converts the temperature to its display color for the tint.
    ColorStateList colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor(temperature));
    AbsSeekBarCompat.setThumbTintList(mBrightnessSeekBar, colorStateList);
    AbsSeekBarCompat.setProgressTintList(mBrightnessSeekBar, colorStateList);

    if (fromUser) {
      if (ViewUtils.canWriteProperty(view)) {
        writeTemperature(temperature);
      }
    } else {
      // A temperature change not made by the user marks white mode.
      mLightMode = 0;
    }
  }

  @Override
  public void onStopTrackingTouch(ColorTemperaturePicker view) {

    // Stamps the release time first so device updates in the next 400 ms (1500 ms on the gateware
    // path) do not snap the picker back.
    ViewUtils.setTime(view, System.currentTimeMillis());
    int color = mColorTemperaturePicker.getColor();
    int temperature = mColorTemperaturePicker.getTemperature();
    // A non-zero color wins; the temperature is sent only when the color is 0 and the temperature
    // is not -1, and otherwise nothing is written or logged.
    if (color != 0) {
      writeColor(color);
      FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent(PALETTE_EVENT_NAME, null);
    } else if (temperature != -1) {
      writeTemperature(temperature);
      FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent(PALETTE_EVENT_NAME, null);
    }
  }

  @Override
  public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
    if (fromUser) {
      if (ViewUtils.canWriteProperty(view)) {
        // Intermediate values go out only when canWriteProperty allows; onStopTrackingTouch always
        // sends the final one.
        writeBrightness(progress);
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar view) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar view) {
    // Stamps the release time, then always writes and logs the final progress.
    ViewUtils.setTime(view, System.currentTimeMillis());
    writeBrightness(mBrightnessSeekBar.getProgress());

    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent(BRIGHTNESS_EVENT_NAME, null);
  }

  @Override
  public void onClick(View v) {

    // Add light mode favorites
    final AppCompatEditText editText = new AppCompatEditText(getActivity());
    editText.setHint(R.string.favorite);

    // The same padding is used on all four sides of the name field.
    final int padding = getResources().getDimensionPixelSize(R.dimen.dialog_edit_text_padding);

    new AlertDialog.Builder(getActivity())
        .setTitle(R.string.favorite_name)
        .setView(editText, padding, padding, padding, padding)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            // The helper is obtained for each save and closed right after the single insert.
            DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

            ContentValues contentValues = new ContentValues();
            // A random UUID keys each favorite, so saving the same settings twice gives two rows.
            contentValues.put("uuid", UUID.randomUUID().toString());
            // An empty name falls back to the hint text.
            contentValues.put("name", editText.length() > 0 ? editText.getText().toString() : editText.getHint().toString());
            // Stores the mode as currently believed, which may be the value set by the last write
            // rather than one reported by the device.
            contentValues.put("lightMode", mLightMode);

            int whiteTemperature = mColorTemperaturePicker.getTemperature();
            int color = mColorTemperaturePicker.getColor();
            int progress = mBrightnessSeekBar.getProgress();

            // A picker temperature of -1 is stored as 0.
            contentValues.put("whiteTemperature", whiteTemperature == -1 ? 0 : whiteTemperature);
            // The single seek bar value is stored as both white and color brightness, since the
            // bar serves whichever mode is active.
            contentValues.put("whiteBrightness", progress);
            contentValues.put("color", color == 0 ? 0 : color);
            contentValues.put("colorBrightness", progress);

            helper.insert("favorites", contentValues);
            helper.close();
          }
        })
        .show();
  }

  /**
   * Applies one property value to the views and ignores unknown properties; values[0] must be an
   * Integer for every handled one. View updates are skipped within 400 ms of the user's last
   * release, but light_mode always updates mLightMode.
   */
  private void invalidate(final DeviceController controller, final String property, final Object... values) {
    if ("white_brightness".equals(property)) {
      /*
       * White Brightness
       */
      if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 400) {
        int value = (Integer) values[0];

        mBrightnessSeekBar.setProgress(value);
      }
    } else if ("white_temperature".equals(property)) {
      /*
       * White Temperature
       */
      if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 400) {
        int value = (Integer) values[0];

        mColorTemperaturePicker.setTemperature(value);
      }
    } else if ("color_brightness".equals(property)) {
      /*
       * Color Brightness
       */
      if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 400) {
        int value = (Integer) values[0];

        mBrightnessSeekBar.setProgress(value);
      }
    } else if ("color".equals(property)) {
      /*
       * Color
       */
      if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 400) {
        int value = (Integer) values[0];

        mColorTemperaturePicker.setColor(value);
      }
    } else if ("light_mode".equals(property)) {
      /*
       * Light Mode
       */
      int value = (Integer) values[0];

      // Replays the controller's cached values for the new mode so the views switch without fresh
      // notifications; a change to 1 with no cached color shows DEFAULT_COLOR.
      mLightMode = value;
      if (value == 0) {
        /*
         * Use last known value
         */
        Object[] last = controller.getValues("white_brightness");
        if (last != null) {
          invalidate(controller, "white_brightness", last);
        }
        last = controller.getValues("white_temperature");
        if (last != null) {
          invalidate(controller, "white_temperature", last);
        } else {
          // With no cached temperature the picker shows mTemperature, 0 or 100 as set in
          // onActivityCreated.
          invalidate(controller, "white_temperature", mTemperature);
        }
      } else if (value == 1) {
        /*
         * Use last known value
         */
        Object[] last = controller.getValues("color_brightness");
        if (last != null) {
          invalidate(controller, "color_brightness", last);
        }
        last = controller.getValues("color");
        if (last != null) {
          invalidate(controller, "color", last);
        } else {
          invalidate(controller, "color", DEFAULT_COLOR);
        }
      } else {
        // Any mode other than 0 or 1 hides the picker thumb; the next picker change restores it.
        removeCursor();
      }
    }
  }

  private void removeCursor() {
    mColorTemperaturePicker.removeThumb();
  }

  /**
   * The bridge path sends color and color brightness through the activity, then treats the
   * non-mesh controllers exactly as the direct path treats every controller.
   */
  private void writeColor(int color) {

    DeviceControlActivity deviceControlActivity = ((DeviceControlActivity) getActivity());
    BluefiController bluefiController = deviceControlActivity.getBluefiBridgeDeviceController();
    if (bluefiController != null && DeviceManager.getInstance().isMeshEnabled()) {
      // Write Color to the BlueFi with means to write back to Mesh Devices
      deviceControlActivity.handleMeshPropertyUpdateViaBluefiDevice("color", color);
      // Write brightness for color mode
      deviceControlActivity.handleMeshPropertyUpdateViaBluefiDevice("color_brightness", mBrightnessSeekBar.getProgress());

      // In case there are multiple devices which grouped with BlueFi plus other standard AwoX devices, write to these non-Mesh devices.
      for (DeviceController controller : getControllers()) {
        if (!DeviceUtils.isMeshDevice(controller.getDevice())) {
          // Only write to non-Mesh devices
          if(mLightMode != 1) {
            controller.write("color_brightness", mBrightnessSeekBar.getProgress());
          }
          if(controller.getDevice().getProperties().contains("color")) {
            controller.write("color", color);
          } else {
            controller.write("light_mode", 1);
          }
        }
      }

    } else {
      // No BlueFi bridge or Mesh disabled: write to every device
      for (DeviceController controller : getControllers()) {
        if(mLightMode != 1) {
          controller.write("color_brightness", mBrightnessSeekBar.getProgress());
        }
        if(controller.getDevice().getProperties().contains("color")) {
          controller.write("color", color);
        } else {
          controller.write("light_mode", 1);
        }
      }
    }
    // ALWAYS ASSUME LIGHT_MODE_COLOR after writing color. no waiting until device provide a notification.
    mLightMode = 1;
  }

  /**
   * Mirrors writeColor for white mode, except that every target gets both the temperature and
   * light_mode 0, whatever its properties.
   */
  private void writeTemperature(int temperature) {

    DeviceControlActivity deviceControlActivity = ((DeviceControlActivity) getActivity());
    BluefiController bluefiController = deviceControlActivity.getBluefiBridgeDeviceController();
    if (bluefiController != null && DeviceManager.getInstance().isMeshEnabled()) {
      // Write White Brightness to the BlueFi with means to write back to Mesh Devices
      deviceControlActivity.handleMeshPropertyUpdateViaBluefiDevice("white_brightness", mBrightnessSeekBar.getProgress());

      // Write White Temperature to the BlueFi with means to write back to Mesh Devices
      deviceControlActivity.handleMeshPropertyUpdateViaBluefiDevice("white_temperature", temperature);

      // In case there are multiple devices which grouped with BlueFi plus other standard AwoX devices, write to these non-Mesh devices.
      for (DeviceController controller : getControllers()) {
        if (!DeviceUtils.isMeshDevice(controller.getDevice())) {
          // Only write to non-Mesh devices
          if (mLightMode != 0) {
            controller.write("white_brightness", mBrightnessSeekBar.getProgress());
          }
          controller.write("white_temperature", temperature);
          controller.write("light_mode", 0);
        }
      }
    } else {
      // No BlueFi bridge or Mesh disabled: write to every device
      for (DeviceController controller : getControllers()) {
        if (mLightMode != 0) {
          controller.write("white_brightness", mBrightnessSeekBar.getProgress());
        }
        controller.write("white_temperature", temperature);
        controller.write("light_mode", 0);
      }
    }
    // ALWAYS ASSUME LIGHT_MODE_WHITE after writing temperature. no waiting until device provide a notification.
    mLightMode = 0;
  }

  /**
   * Picks per device which brightness to write: devices with color and white follow mLightMode,
   * white-only devices always get white_brightness, color-only devices get color_brightness.
   * Unlike the color and temperature writes, it leaves mLightMode unchanged.
   */
  private void writeBrightness(int brightness) {

    DeviceControlActivity deviceControlActivity = ((DeviceControlActivity) getActivity());
    if (deviceControlActivity.getBluefiBridgeDeviceController() != null && DeviceManager.getInstance().isMeshEnabled()) {

      // Write both brightness values through the BlueFi device
      deviceControlActivity.handleMeshPropertyUpdateViaBluefiDevice("color_brightness", brightness);
      deviceControlActivity.handleMeshPropertyUpdateViaBluefiDevice("white_brightness", brightness);
      // In case there are multiple devices which grouped with BlueFi plus other standard AwoX devices, write to these non-Mesh devices.
      for (DeviceController controller : getControllers()) {
        if (!DeviceUtils.isMeshDevice(controller.getDevice())) {
          // Only write to non-Mesh devices
          boolean DeviceHasColor = controller.getDevice().getProperties().contains("color");
          boolean DeviceHasWhiteBrightness = controller.getDevice().getProperties().contains("white_brightness");
          if (DeviceHasColor && DeviceHasWhiteBrightness) {
            // Device support color and white. Obey the light mode selected
            if (mLightMode == 1) {
              controller.write("color_brightness", brightness);
            } else {
              controller.write("white_brightness", brightness);
            }
          } else if (!DeviceHasColor) {
            // Device has white features. Must write white brightness regardless of light mode selection
            controller.write("white_brightness", brightness);
          } else {
            // device has color features. Must write color brightness
            controller.write("color_brightness", brightness);
          }
        }
      }
    } else {
      // No BlueFi bridge or Mesh disabled: write to every device
      for (DeviceController controller : getControllers()) {
        boolean DeviceHasColor = controller.getDevice().getProperties().contains("color");
        boolean DeviceHasWhiteBrightness = controller.getDevice().getProperties().contains("white_brightness");
        if (DeviceHasColor && DeviceHasWhiteBrightness) {
          // Device support color and white. Obey the light mode selected
          if (mLightMode == 1) {
            controller.write("color_brightness", brightness);
          } else {
            controller.write("white_brightness", brightness);
          }
        } else if (!DeviceHasColor) {
          // Device has white features. Must write white brightness regardless of light mode selection
          // Mesh light or plug in color mode: write through the connected mesh controller
          if (mLightMode == 1 && controller.getDevice().isMeshLightOrPlug() && DeviceManager.getInstance().isMeshActivated()) {
            // A white-only mesh light or plug in color mode, with mesh activated, is written
            // through the connected controller addressed by its meshId instead of through its own
            // controller.
            DeviceManager.getInstance().getConnectedController()
                .writeInternal(controller.getDevice().meshId, "white_brightness", new Object[]{brightness});
          } else {
            controller.write("white_brightness", brightness);
          }
        } else {
          // device has color features. Must write color brightness
          controller.write("color_brightness", brightness);
        }
      }
    }
  }
}
