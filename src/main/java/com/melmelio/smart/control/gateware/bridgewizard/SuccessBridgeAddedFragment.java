/*
 * Shows the last screen of the bridge wizard, a single congratulations text. ButterKnife binds the
 * text field to the inflated root in onCreateView, so the field is set by the time onViewCreated
 * builds the message.
 */
package com.melmelio.smart.control.gateware.bridgewizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.smart.control.R;

public class SuccessBridgeAddedFragment extends Fragment {

    /**
     * Public, static and non-final, so other code can read or reassign the layout inflated here.
     */
    public static int LAYOUT_ID = R.layout.wizard_congratulations;
    @BindView(R.id.congratulations_text) TextView congratulations_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this,rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title and the message are joined by two line breaks, which leaves a blank line
        // between them.
        String congratz = getString(R.string.wizard_congratulations_device_title) + "\n\n"
                + getString(R.string.wizard_congratulations_device_msg);
        congratulations_text.setText(congratz);

    }
}
