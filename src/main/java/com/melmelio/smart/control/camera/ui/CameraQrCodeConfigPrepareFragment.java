/*
 * Shows a device picture that blinks between on and off drawables, plus buttons for the QR code,
 * easy and hotspot pairing modes. onCreate caches the host and clears its root padding, and
 * onActivityCreated picks the drawable pair from the selected product name. onResume then sets the
 * title, adds bottom padding while a snackbar is shown and starts the blink loop, which onPause
 * stops. The QR code button asks the host for the credentials screen with 0, while the easy and
 * hotspot buttons ask for the blinking-state screen with 1 or 2. The host must be a
 * CameraDiscoveryActivity, since onCreate casts to it.
 */
package com.melmelio.smart.control.camera.ui;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.R;

/**
 * Fragment that displays the QR code configuration preparation step
 * when pairing a camera from {@link com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity}.
 */
public class CameraQrCodeConfigPrepareFragment extends Fragment implements View.OnClickListener {

  private final Handler mHandler = new Handler();
  public static final int LAYOUT_ID = R.layout.dialog_fragment_camera_config_mode_qrcode;
  private Button mQrCodeBtn;
  private ImageView mChoiceModeImage;
  private LinearLayout mParentImage;
  private TextView mEasyBtn;
  private TextView mHotspotBtn;
  private static final String TAG = CameraQrCodeConfigPrepareFragment.class.getSimpleName();

  /**
   * Same press tint as the QR screen's next button; it returns false so the click still reaches
   * onClick.
   */
  private View.OnTouchListener mTouchListener = (view, event) -> {
    if (event.getAction() == ACTION_DOWN) {
      view.getBackground().setColorFilter(ResourcesCompat
        .getColor(getResources(), R.color.flavor_main_color, null), PorterDuff.Mode.MULTIPLY);
    } else if (event.getAction() == ACTION_UP) {
      view.getBackground().setColorFilter(ResourcesCompat
        .getColor(getResources(), R.color.oval_background, null), PorterDuff.Mode.MULTIPLY);
    }
    return false;
  };
  /**
   * Cached in onCreate; onActivityCreated, onPause and onClick dereference it directly, so it must
   * be set by then.
   */
  CameraDiscoveryActivity parentCameraActivity;
  /**
   * Drawable ids for the on and off frames, chosen in onActivityCreated before onResume starts
   * blinkingRunnable.
   */
  int deviceBlinkStateOnResource;
  int deviceBlinkStateOffResource;

  /**
   * In landscape the picture gets 4 px vertical margins and the parent image no top margin. In
   * portrait both use their dimension values all round, apart from the parent's zero bottom
   * margin.
   */
  private void setMargins(Configuration configuration) {
    View view = this.getView();

    // Nothing is adjusted unless the fragment root is a RelativeLayout; mChoiceModeImage and
    // mParentImage must already be found by onCreateView.
    if (view instanceof RelativeLayout) {
      RelativeLayout.LayoutParams layoutParamsCommonFragment = (RelativeLayout.LayoutParams) view.getLayoutParams();
      LinearLayout.LayoutParams layoutParamsChoiceMode = (LinearLayout.LayoutParams) mChoiceModeImage.getLayoutParams();
      LinearLayout.LayoutParams layoutParamsParentImage = (LinearLayout.LayoutParams) mParentImage.getLayoutParams();

      int margins = (int) getResources().getDimension(R.dimen.margins_landscape);
      int padding = (int) getResources().getDimension(R.dimen.device_picto_padding);
      int picto_margins = (int) getResources().getDimension(R.dimen.device_picto_reset_padding);

      if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        layoutParamsCommonFragment.setMargins(margins, 0, margins, 0);
        layoutParamsChoiceMode.setMargins(picto_margins, 4, picto_margins, 4);
        layoutParamsParentImage.setMargins(padding, 0, padding, 0);
      } else {
        layoutParamsCommonFragment.setMargins(margins, 0, margins, 0);
        layoutParamsChoiceMode.setMargins(picto_margins, picto_margins, picto_margins, picto_margins);
        layoutParamsParentImage.setMargins(padding, padding, padding, 0);
      }
    }

  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setMargins(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The cast throws ClassCastException under any other host activity.
    parentCameraActivity = ((CameraDiscoveryActivity) getActivity());

    if (parentCameraActivity != null && parentCameraActivity.root_layout != null)
      parentCameraActivity.root_layout.setPadding(0, 0, 0, 0);

  }


  @Override
  public void onResume() {
    super.onResume();
    // Bottom padding of padding_for_snackbar is added only while the host reports a snackbar;
    // otherwise the zero padding set in onCreate or onPause stays.
    if (parentCameraActivity != null && parentCameraActivity.root_layout != null) {
      if (parentCameraActivity.snackbarIsShown()) {
        int marginInPixels = this.getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar);
        parentCameraActivity.root_layout.setPadding(0, 0, 0, marginInPixels);
      }
    }

    // A null or empty product name falls back to cam_browse_title.
    String selectedProductName = parentCameraActivity.getSelectedProductName();
    String title = TextUtils.isEmpty(selectedProductName) ?
      getString(R.string.cam_browse_title) :
      selectedProductName;

    parentCameraActivity.setScreenTitle(title);
    // Removing any pending run first keeps a single blink chain; without it, each resume would add
    // another loop toggling the same image.
    mChoiceModeImage.removeCallbacks(blinkingRunnable);
    blinkingRunnable.run();
    String productName = parentCameraActivity.getSelectedProductName();

    // Same substring checks as onActivityCreated, and the first match wins. The on-frame set here
    // replaces the frame blinkingRunnable just showed until its next run 500 ms later.
    if (!TextUtils.isEmpty(productName) && productName.contains("DiOBELL"))
      mChoiceModeImage.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_reset_blink_on));
    else if (!TextUtils.isEmpty(productName) && productName.contains("DiOVDP"))
      mChoiceModeImage.setImageDrawable(getResources().getDrawable(R.drawable.diovdp_reset_blink_on));
    else
      mChoiceModeImage.setImageDrawable(getResources().getDrawable(R.drawable.camera_reset_blink_on));

  }

  @Override
  public void onPause() {
    super.onPause();
    if (parentCameraActivity.root_layout != null)
      parentCameraActivity.root_layout.setPadding(0, 0, 0, 0);
    // Stops the blink loop; onResume restarts it.
    mChoiceModeImage.removeCallbacks(blinkingRunnable);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    //Set correct margins
    Configuration configuration = getResources().getConfiguration();
    setMargins(configuration);

    // TextUtils.isEmpty covers null, and contains is case-sensitive, so a name that matches
    // neither substring falls to the camera pair.
    String productName = parentCameraActivity.getSelectedProductName();
    if (!TextUtils.isEmpty(productName) && productName.contains("DiOBELL")) {
      deviceBlinkStateOnResource = R.drawable.doorbell_reset_blink_on;
      deviceBlinkStateOffResource = R.drawable.doorbell_reset_blink_off;
    } else if (!TextUtils.isEmpty(productName) && productName.contains("DiOVDP")) {
      deviceBlinkStateOnResource = R.drawable.diovdp_reset_blink_on;
      deviceBlinkStateOffResource = R.drawable.diovdp_reset_blink_off;
    } else {
      deviceBlinkStateOnResource = R.drawable.camera_reset_blink_on;
      deviceBlinkStateOffResource = R.drawable.camera_reset_blink_off;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Views are found here, so setMargins in onActivityCreated and the blink in onResume can use
    // them.
    View layout = inflater.inflate(LAYOUT_ID, container, false);
    mQrCodeBtn = (Button) layout.findViewById(R.id.qr_code_btn);
    mChoiceModeImage = layout.findViewById(R.id.choice_mode_image);
    mParentImage = layout.findViewById(R.id.layout_parent_image);
    mEasyBtn = layout.findViewById(R.id.start_easy_pairing_mode);
    mHotspotBtn = layout.findViewById(R.id.start_hotspot_pairing_mode);

    mQrCodeBtn.setOnTouchListener(mTouchListener);
    mQrCodeBtn.setOnClickListener(this);
    mEasyBtn.setOnClickListener(this);
    mHotspotBtn.setOnClickListener(this);
    return layout;
  }

  /**
   * Unlike onResume, this also clears the bottom padding when no snackbar is shown, so a call
   * after the snackbar closes removes the extra space.
   */
  public void setPadding() {
    if (parentCameraActivity != null && parentCameraActivity.root_layout != null) {
      if (parentCameraActivity.snackbarIsShown()) {
        int marginInPixels = this.getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar);
        parentCameraActivity.root_layout.setPadding(0, 0, 0, marginInPixels);
      } else
        parentCameraActivity.root_layout.setPadding(0, 0, 0, 0);
    }
  }

  /**
   * With each frame lasting 500 ms, one on-off cycle takes 1000 ms.
   */
  static final int BLINKING_DURATION_ON_CAMERA = 500; // ms
  static final int BLINKING_DURATION_OFF_CAMERA = 500; // ms

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Remove all Handler callbacks and messages upon destruction.
    mHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Tracks the frame on screen; each blinkingRunnable run flips it, and it keeps its value across
   * pause and resume.
   */
  boolean isOnState = false;

  // Force device reset led turn on/off animation.
  Runnable blinkingRunnable = new Runnable() {
    @Override
    public void run() {

      // Starting from false, the first run shows the on frame.
      if (isOnState) {
        mChoiceModeImage.setImageResource(deviceBlinkStateOffResource);
        isOnState = false;
      } else {
        mChoiceModeImage.setImageResource(deviceBlinkStateOnResource);
        isOnState = true;
      }
      // Re-posts itself on the image view, so the loop only ends through removeCallbacks on that
      // same view.
      mChoiceModeImage.postDelayed(this, BLINKING_DURATION_ON_CAMERA);
    }
  };

  @Override
  public void onClick(View view) {
    if (view == mQrCodeBtn) {
      parentCameraActivity.displayCredentialsFragment(0);
    } else if (view == mEasyBtn || view == mHotspotBtn) {
      // Hotspot passes 2 and easy passes 1 to the host.
      parentCameraActivity.displayBlinkingStateFragment((view == mHotspotBtn) ? 2 : 1);
    }
  }
}
