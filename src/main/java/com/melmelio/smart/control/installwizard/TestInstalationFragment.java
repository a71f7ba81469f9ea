/*
 * One page of the range-test flow. It inflates a layout chosen at construction (the
 * outside-installation layout by default), binds its message, image and confirm button through
 * ButterKnife, and on confirm tells the host activity to move on. For any non-default layout, the
 * confirm button starts disabled at half opacity, and a Runnable posted on the button re-enables
 * it two seconds later. Confirm advances TestIntalationActivity when that is the host; under
 * CameraDiscoveryActivity it opens that activity's QR code fragment.
 */
package com.melmelio.smart.control.installwizard;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;

public class TestInstalationFragment extends Fragment {
    /**
     * Stays null unless the host is a TestIntalationActivity, which moveToNextFragment checks
     * before using it.
     */
    TestIntalationActivity parentActivity;
    private int LAYOUT_ID=R.layout.fragment_test_outside_instalation;

    @BindView(R.id.test_msg)
    public TextView test_msg;


    @BindView(R.id.test_confirm)
    public Button test_confirm;
    @BindView(R.id.test_image)
    public ImageView test_image;

    public TestInstalationFragment() {
    }

    /**
     * The layout id lives only in this field, so a fragment re-created by the framework through
     * the empty constructor gets the default layout.
     */
    public TestInstalationFragment(int layoutId) {
        LAYOUT_ID = layoutId;
    }

    /**
     * When the root view is a RelativeLayout, it gets the margins_landscape dimension on its left
     * and right; other root types are left alone.
     */
    private void setMargins(Configuration newConfig) {
        final View view = getView();
        if (view instanceof RelativeLayout) {
            final RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            final int margins = (int) getResources().getDimension(R.dimen.margins_landscape);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rParams.setMargins(margins, 0, margins, 0);
            } else {
                rParams.setMargins(margins, 0, margins, 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMargins(newConfig);
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof TestIntalationActivity) {
            parentActivity = (TestIntalationActivity) getActivity();
        }
    }
    /**
     * Runs two seconds after being posted, so it first checks that the activity is still present
     * and not finishing and that the button is still bound.
     */
    private Runnable mEnableButtonRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null && !getActivity().isFinishing() && test_confirm != null) {
                test_confirm.setAlpha(1);
                test_confirm.setEnabled(true);
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setMargins(getResources().getConfiguration());
        // Pending callbacks are removed before posting, so a repeated call leaves only one delayed
        // enable queued.
        if (LAYOUT_ID != R.layout.fragment_test_outside_instalation) {
            test_confirm.setEnabled(false);
            test_confirm.setAlpha(0.5f);
            test_confirm.removeCallbacks(mEnableButtonRunnable);
            test_confirm.postDelayed(mEnableButtonRunnable, 2 * 1000);
        }
    }


    @OnClick(R.id.test_confirm)
    void moveToNextFragment(){
        // Routes the confirm click: to the next wizard page, to the camera QR code fragment, or
        // nowhere if the host is neither activity.
        if(parentActivity!=null)
            parentActivity.nextFragment();
        else if(getActivity() instanceof  CameraDiscoveryActivity)
            ((CameraDiscoveryActivity)getActivity()).initCameraQrCodeBitmapFragment();

    }


}
