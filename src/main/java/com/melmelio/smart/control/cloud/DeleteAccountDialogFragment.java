/*
 * Asks the user to confirm deleting the account, wording the message by whether any mesh devices
 * are counted, and reports a confirmation to the host activity through OnDeleteAccountListener.
 */
package com.melmelio.smart.control.cloud;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.R;

public class DeleteAccountDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{
    public interface OnDeleteAccountListener
    {
        void onDeleteAccount();
    }

    public static DeleteAccountDialogFragment instantiate()
    {
        return new DeleteAccountDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A count of zero selects the no-mesh-devices message; any other count selects the
        // mesh-devices message.
        int messageId = MeshUtils.getMeshDevicesCount(getContext(), true) == 0 ? R.string.delete_account_no_mesh_devices : R.string.delete_account_mesh_devices;

        return new AlertDialog.Builder(getActivity()).setMessage(messageId)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(R.string.delete, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the delete button reaches the host, and cancel just closes the dialog; the host
        // activity must implement OnDeleteAccountListener.
        if (which == AlertDialog.BUTTON_POSITIVE) ((OnDeleteAccountListener) getActivity()).onDeleteAccount();
    }
}
