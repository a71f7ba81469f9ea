/*
 * Lets the user edit the display name of the device being added and keeps the wizard's shared
 * ContentValues in step with each edit. onActivityCreated fills the field from the displayName
 * entry, uses the device's friendly name as the hint and registers the fragment as its
 * TextWatcher. afterTextChanged writes the name back, and onDestroyView removes the watcher. The
 * device type decides whether the field can be edited.
 */
package com.melmelio.smart.control.installwizard;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;

public class DisplayNameFragment extends Fragment implements TextWatcher {

    public static int LAYOUT_ID = R.layout.wizard_display_name;

    @BindView(R.id.display_name_text_view)
    EditText mDisplayName;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DeviceWizardActivity activity = (DeviceWizardActivity) getActivity();

        Device device = activity.getDevice();
        ContentValues values = activity.getValues();

        mDisplayName.setHint(DeviceUtils.getFriendlyName(device));
        mDisplayName.append(values.getAsString("displayName"));
        // The watcher is added after the initial text is appended, so filling the field does not
        // itself trigger afterTextChanged.
        mDisplayName.addTextChangedListener(this);

        // Bluefi, Wi-Fi ESP, Tuya, DIO1 and Z3 devices get an editable field and a gateway device
        // gets a disabled one. Any other device keeps the enabled state set in the layout.
        if(device.isBluefiDevice()||device.isWifiESPDevice()||device.isTuyaDevice()||device.isDIO1Device()||device.isZ3Device())
        {
            mDisplayName.setEnabled(true);
        }
        else if(DeviceUtils.isGatewareDevice(device)) {
            mDisplayName.setEnabled(false);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the watcher together with the view stops edits from reaching the activity's
        // values after the view is gone.
        mDisplayName.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        DeviceWizardActivity activity = (DeviceWizardActivity) getActivity();

        ContentValues values = activity.getValues();
        String text = mDisplayName.getText().toString();

        // An empty field stores the hint instead. For example, deleting every character saves the
        // device's friendly name as displayName.
        values.put("displayName", text.isEmpty() ? mDisplayName.getHint().toString() : text);
    }
}
