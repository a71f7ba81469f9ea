/*
 * Shows the calibration start screen inside a ShutterCalibrationActivity and passes the start
 * button's click to that activity as prepareCalibration(true). The fragment keeps a reference to
 * its host from onCreateView. It adjusts the host's root_layout bottom padding: zero when the view
 * is created and on pause, and the snackbar padding on resume while a snackbar is showing. Resume
 * also sets the screen title.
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

public class CalibrationSelectFragment extends Fragment
{
    /**
     * Public, static and not final, so any code can change which layout onCreateView inflates.
     */
    public static int LAYOUT_ID = R.layout.fragment_calibration_select;

    ShutterCalibrationActivity parentCalibrationActivity;

    @BindView(R.id.calibration_start)
    public Button calibration_start;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);

        // The cast assumes the host is a ShutterCalibrationActivity; any other host throws
        // ClassCastException here, while a detached fragment gets null, hence the checks.
        parentCalibrationActivity = (ShutterCalibrationActivity) getActivity();
        if (parentCalibrationActivity !=null)
            if (parentCalibrationActivity.root_layout != null)
                parentCalibrationActivity.root_layout.setPadding(0,0,0,0);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if (parentCalibrationActivity !=null)
        {
            // The padding is reapplied on each resume because onPause resets it to zero.
            if (parentCalibrationActivity.snackbarIsShown())
                parentCalibrationActivity.root_layout.setPadding(0,0,0,getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar));

            parentCalibrationActivity.setScreenTitle(getString(R.string.item_calibration_title));
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        if (parentCalibrationActivity !=null)
            parentCalibrationActivity.root_layout.setPadding(0,0,0,0);
    }


    /**
     * Called through the generated view binding on clicks; it does nothing if no host was found,
     * since the reference is set only in onCreateView.
     */
    @OnClick(R.id.calibration_start)
    void startCalibrationDown()
    {
        if (parentCalibrationActivity !=null)
            parentCalibrationActivity.prepareCalibration(true);
    }
}
