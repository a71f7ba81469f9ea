/*
 * Shows a picture button on a wizard step, plus a welcome title for some devices, and hands taps
 * on the picture to the hosting DeviceWizardActivity's change-photo dialog. onViewCreated looks up
 * the views and onActivityCreated, which runs after it, configures them. This order ensures mImage
 * and mTitle are set before use.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ImageFragment extends Fragment implements View.OnClickListener {

    private FloatingActionButton mImage;
    private TextView mTitle;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mImage = (FloatingActionButton) view.findViewById(R.id.image);
        mTitle = (TextView) view.findViewById(R.id.title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mImage.setOnClickListener(this);

        Device device = ((DeviceWizardActivity) getActivity()).getDevice();
        String commercialName;
        // A remote control gets a title built from the localised remote-control string followed by
        // " Mesh". Every other device uses its commercial name.
        if (DeviceUtils.isRCUDevice(device)) {
            commercialName = getString(R.string.remote_control) + " Mesh" ;
        } else {
            commercialName = DeviceUtils.getCommercialName(device);
        }
        // The welcome title is shown only for Fenrofen devices. For all others the title keeps the
        // visibility set in the layout.
        if(DeviceUtils.isFenrofenDevice(device))
        {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(getString(R.string.wizard_welcome_format, commercialName));
        }
    }

    /**
     * The cast requires a DeviceWizardActivity host, and the dialog itself comes from the
     * activity.
     */
    @Override
    public void onClick(View v) {
        ((DeviceWizardActivity) getActivity()).askChangePhotoDialog();
    }
}
