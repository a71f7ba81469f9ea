/*
 * Lets the user choose between two model names for the device, shown as two mutually exclusive
 * checked text views. The initial choice comes from the activity's shared values under
 * "modelName": "SML-c9" checks Color, and any other value, including a missing key, checks White.
 * Clicks flip both checks and write the chosen name back into the same values for later steps.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;

public class ModelNameFragment extends Fragment implements View.OnClickListener {

    public static int LAYOUT_ID = R.layout.wizard_model_name;

    private CheckedTextView mWhite, mColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWhite = view.findViewById(R.id.white);
        mColor = view.findViewById(R.id.color);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so mWhite and mColor are already found here.
        super.onActivityCreated(savedInstanceState);

        // Calling equals on the literal keeps a missing or null "modelName" from throwing; it
        // simply falls to the White branch without writing any value.
        if ("SML-c9".equals(((DeviceWizardActivity) getActivity()).getValues().getAsString("modelName")))
        {
            mColor.setChecked(true);
            mWhite.setChecked(false);
        }
        else {
            mWhite.setChecked(true);
            mColor.setChecked(false);
        }

        mWhite.setOnClickListener(this);
        mColor.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Views are compared by identity; clicks on any other view change nothing.
        if (v == mWhite)
        {
            mWhite.setChecked(true);
            mColor.setChecked(false);
            ((DeviceWizardActivity) getActivity()).getValues().put("modelName", "SML-w7");
        }
        else if (v == mColor)
        {
            mColor.setChecked(true);
            mWhite.setChecked(false);
            ((DeviceWizardActivity) getActivity()).getValues().put("modelName", "SML-c9");
        }
    }
}
