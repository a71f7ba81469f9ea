/*
 * Shows a QR code built from Wi-Fi credentials and hands off to a scanner screen for camera
 * pairing. Once the activity exists, onActivityCreated sizes the image, reads "ssid" and "pwd"
 * from the arguments, passes them to the FenrofenUtils singleton and requests a token with this
 * fragment as listener. A token that arrives is stored with its left time and fed into
 * createQRCode, and the resulting bitmap fills mQrImage; a token error shows a toast instead. The
 * next button starts DioScannerActivity with the credentials, token and left time, and an OK
 * result for request 1 finishes the host with OK.
 */
package com.melmelio.smart.control.camera.ui;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.camera.utils.DisplayUtil;

public class CameraQRCodeBitmapFragment extends Fragment
  implements View.OnClickListener, FenrofenUtils.FenrofenTokenListener, FenrofenUtils.FenrofenCreateQRCodeListener {

  private final Handler mHandler = new Handler();
  private Button mNextBtn;
  public ImageView mQrImage;
  public TextView mNoSoundLink;
  public static final int LAYOUT_ID = R.layout.dialog_fragment_qrcode;
  private static final String TAG = CameraQRCodeBitmapFragment.class.getSimpleName();
  private FenrofenUtils mFenrofenUtils;
  private int mLeftTime;
  private String mSSID;
  private String mPwd;
  private String mToken;
  /**
   * Tints the pressed button's background with MULTIPLY, using the main colour on ACTION_DOWN and
   * the oval background colour on ACTION_UP. Returning false leaves the event unconsumed, so the
   * click listener still fires.
   */
  private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
      if (event.getAction() == ACTION_DOWN) {
        view.getBackground().setColorFilter(ResourcesCompat
            .getColor(getResources(), R.color.flavor_main_color, null), PorterDuff.Mode.MULTIPLY);
      } else if (event.getAction() == ACTION_UP) {
        view.getBackground().setColorFilter(ResourcesCompat
            .getColor(getResources(), R.color.oval_background, null), PorterDuff.Mode.MULTIPLY);
      }
      return false;
    }
  };

  /**
   * Sizes mQrImage as a square from SingletonApplication.getWidth(): three quarters of it in
   * portrait, e.g. 1080 gives 1080*3/4 = 810 px; in landscape it is half the width minus 56 dp
   * converted by DisplayUtil. The size follows the current resources' orientation, while the
   * margins follow the passed configuration.
   */
  private void setMargins(Configuration configuration) {
    View view = this.getView();
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mQrImage.getLayoutParams();

    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      layoutParams.height = SingletonApplication.getWidth() * 2 / 4 - DisplayUtil.dip2px(getContext(), 56);
      layoutParams.width = SingletonApplication.getWidth() * 2 / 4 - DisplayUtil.dip2px(getContext(), 56);
    } else {
      layoutParams.height = SingletonApplication.getWidth() * 3 / 4;
      layoutParams.width = SingletonApplication.getWidth() * 3 / 4;
    }
    mQrImage.setLayoutParams(layoutParams);


    // The root's layout params come from its parent and are cast to RelativeLayout.LayoutParams,
    // so margins are only touched when the root is a RelativeLayout.
    if (view instanceof RelativeLayout) {
      RelativeLayout.LayoutParams layoutParamsCommonFragment = (RelativeLayout.LayoutParams) view.getLayoutParams();
      int margins = (int) getResources().getDimension(R.dimen.margins_landscape);

      if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        layoutParamsCommonFragment.setMargins(margins, 0, margins, 0);
      } else {
        layoutParamsCommonFragment.setMargins(margins, 0, margins, 0);
      }
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Runs when the configuration changes while this fragment stays alive, so the image is resized
    // for the new orientation.
    setMargins(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentLayout = inflater.inflate(R.layout.dialog_fragment_qrcode, container, false);
    return fragmentLayout;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mNextBtn = (Button) view.findViewById(R.id.next_btn);
    mQrImage = (ImageView) view.findViewById(R.id.qrcode_image);
    mNoSoundLink = (TextView) view.findViewById(R.id.no_sound_link);
    // The button gets both listeners: touch for the press tint, click for navigation.
    mNextBtn.setOnTouchListener(mTouchListener);
    mNextBtn.setOnClickListener(this);
    mNoSoundLink.setOnClickListener(this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    //Set correct margins
    Configuration configuration = getResources().getConfiguration();
    // setMargins needs mQrImage, which onViewCreated has already assigned by the time this
    // callback runs.
    setMargins(configuration);

    Bundle arguments = getArguments();
    if (arguments != null) {
      mSSID = arguments.getString("ssid");
      mPwd = arguments.getString("pwd");
    }

    mFenrofenUtils = FenrofenUtils.getInstance();
    // Credentials are handed to FenrofenUtils before the token request. With no arguments, both are
    // null.
    mFenrofenUtils.setInfo(mSSID, mPwd, 0, null);

    // Starts the chain that ends in onQRCodeCreateSuccess; each step reports back through this
    // fragment's listener methods.
    postTokenChange();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The null token removes every pending callback and message on this handler.
    mHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onClick(View view) {
    if (view == mNextBtn) {
      // If tapped before onGetTokenSuccess, mToken is null and mLeftTime is 0 in the extras.
      // Request code 1 is the one onActivityResult checks.
      Intent intent = new Intent(getActivity(), DioScannerActivity.class);
      intent.putExtra("import_ssid", mSSID);
      intent.putExtra("import_pwd", mPwd);
      intent.putExtra("import_monitor", false);
      intent.putExtra("import_left_time", mLeftTime);
      intent.putExtra("import_util_mode", 36);
      intent.putExtra("import_token", mToken);
      intent.putExtra("install_mode", "qr");
      startActivityForResult(intent, 1);
    } else if (view == mNoSoundLink) {
      // Only a CameraDiscoveryActivity host can go back to the reset-state screen; under any other
      // host the tap does nothing.
      if (getActivity() instanceof CameraDiscoveryActivity) {
        ((CameraDiscoveryActivity) getActivity()).revertToResetStateFragment();
      }
    }
  }

  @Override
  public void onGetTokenSuccess(String token, int leftTime) {
    // Token and left time are kept for the next button's intent, and the same token builds the QR
    // code with the current SSID and password.
    mToken = token;
    mLeftTime = leftTime;
    mFenrofenUtils.createQRCode(mSSID, mPwd, token, this);
  }

  @Override
  public void onGetTokenError(int what, final String errorMsg) {
    // A detached fragment has no activity to show a toast on, so the error is dropped.
    final Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    // runOnUiThread puts the toast on the main thread, whichever thread delivers the callback.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public void onQRCodeCreateSuccess(Bitmap bitmap) {
    mQrImage.setImageBitmap(bitmap);
  }

  private void postTokenChange() {
    mFenrofenUtils.getToken(2, this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request 1 with RESULT_OK closes the host with RESULT_OK; cancelled or other results
    // leave this screen open.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      getActivity().setResult(Activity.RESULT_OK);
      getActivity().finish();
    }
  }
}
