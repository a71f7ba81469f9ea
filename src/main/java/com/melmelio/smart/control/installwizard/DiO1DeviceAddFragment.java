/*
 * Shows four option rows for adding a DiO 1 device inside the device wizard and sends their taps
 * to one click handler. onCreateView inflates the layout and binds the rows. Then onViewCreated
 * gets the hosting DeviceWizardActivity, hides that activity's Next button and registers this
 * fragment as the click listener of each row. The bound fields stay null until ButterKnife.bind
 * has run in onCreateView, so the listener setup has to come after it.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;

public class DiO1DeviceAddFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,  View.OnClickListener{

    /**
     * Names the same layout resource that onCreateView inflates directly.
     */
    public static final int LAYOUT_ID = R.layout.wizard_add_dio1_device;

    /**
     * Set by casting getActivity(), so the host must be a DeviceWizardActivity or onViewCreated
     * throws ClassCastException.
     */
    private DeviceWizardActivity mDeviceWizardActivity;
    Button mNext;

    @BindView(R.id.add_light_using_qr_code)
    LinearLayout add_light_using_qr_code;
    @BindView(R.id.add_light_dio1_color_color)
    LinearLayout add_light_dio1_color_color;
    @BindView(R.id.add_light_dio1_color_white)
    LinearLayout add_light_dio1_color_white;
    @BindView(R.id.add_plug_dio1)
    LinearLayout add_plug_dio1;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.wizard_add_dio1_device, container, false);

        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();

        add_light_using_qr_code.setOnClickListener(this);

        // The Next button belongs to the activity's layout, not this fragment's, so it is looked
        // up through the activity. GONE hides it and also frees its layout space.
        mNext = mDeviceWizardActivity.findViewById(R.id.next);
        mNext.setVisibility(View.GONE);

        add_light_using_qr_code.setOnClickListener(this);
        add_light_dio1_color_color.setOnClickListener(this);
        add_light_dio1_color_white.setOnClickListener(this);
        add_plug_dio1.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stores the inverse of the switch state under pref_setup_wizard in the default shared
     * preferences. A checked switch writes false and an unchecked one writes true. apply() writes
     * asynchronously.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_setup_wizard", !isChecked).apply();
    }

    @Override
    public void onClick(View view_) {
        // Rows are told apart by reference comparison with the bound fields, so a view that is
        // none of the four falls through every branch.
        if (view_ == add_light_using_qr_code)
        {
        }
        else if (view_ == add_light_dio1_color_color)
        {
        }
        else if (view_ == add_light_dio1_color_white)
        {
        }
        else if (view_ == add_plug_dio1)
        {
        }

    }
}
