/*
 * Shows a dialog with the change_photo title string, the wizard_bridge layout as its body and no
 * buttons; instantiate returns a new instance without arguments.
 */
package com.melmelio.smart.control.gateware;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melmelio.smart.control.R;

public class PressLinkDialogFragment extends AppCompatDialogFragment {

    public static PressLinkDialogFragment instantiate() {
        return new PressLinkDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_photo)
                .setView(R.layout.wizard_bridge)
                .create();
    }
}
