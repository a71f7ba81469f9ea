/*
 * Shows the prepare step of the shutter calibration flow. When the next button is clicked, it
 * hands control back to the hosting ShutterCalibrationActivity through prepareCalibrationAck,
 * passing the direction flag read from the "prepare_down" argument. It also manages the bottom
 * padding of the activity's root layout: it adds room while a snackbar is shown when resuming and
 * resets the padding to zero on view creation and pause.
 */
package com.melmelio.smart.control.switches;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.smart.control.R;

public class CalibrationPrepareFragment extends Fragment {

    public static int LAYOUT_ID = R.layout.fragment_calibration_prepare;

    @BindView(R.id.next_btn) public Button next_btn;

    ShutterCalibrationActivity parentCalibrationActivity;
    boolean mDownFlag = false;

    public CalibrationPrepareFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, view);

        // The cast assumes the host is a ShutterCalibrationActivity; any other host throws
        // ClassCastException here.
        parentCalibrationActivity = (ShutterCalibrationActivity)getActivity();
        if (parentCalibrationActivity != null && parentCalibrationActivity.root_layout != null) {
            parentCalibrationActivity.root_layout.setPadding(0, 0, 0, 0);
            parentCalibrationActivity.setScreenTitle(getString(R.string.calibration_down_title));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getBoolean returns false when the key is absent, the same result as when no
            // arguments are given at all.
            mDownFlag = bundle.getBoolean("prepare_down");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (parentCalibrationActivity != null && parentCalibrationActivity.snackbarIsShown()) {
            // Bottom padding is raised only while the activity reports a snackbar, and onPause
            // resets it, so the extra room lasts only while this screen is resumed.
            parentCalibrationActivity.root_layout.setPadding(
                    0,
                    0,
                    0,
                    getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar)
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (parentCalibrationActivity != null) {
            parentCalibrationActivity.root_layout.setPadding(0, 0, 0, 0);
        }
    }

    @OnClick(R.id.next_btn)
    void nextBtnClick() {
        if (parentCalibrationActivity != null) {
            parentCalibrationActivity.prepareCalibrationAck(mDownFlag);
        }
    }
}
