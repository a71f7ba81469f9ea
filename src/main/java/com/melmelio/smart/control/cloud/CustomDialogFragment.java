/*
 * Builds one e-mail dialog that serves two purposes, password reset or resending the verification
 * link, chosen by a type string stored in the fragment arguments. onCreateDialog sets the title
 * and button text from that type. onStart then replaces the positive button's handler, so an empty
 * or invalid address shows an error and keeps the dialog open. A valid address is handed to the
 * host activity through OnResetPasswordListener or OnResendLinkListener.
 */
package com.melmelio.smart.control.cloud;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melmelio.smart.control.R;
import com.google.android.material.textfield.TextInputLayout;

public class CustomDialogFragment extends DialogFragment implements TextWatcher, DialogInterface.OnClickListener
{
    public interface OnResetPasswordListener
    {
        void onResetPassword(String emailAddress);
    }

    public interface OnResendLinkListener
    {
        void onResendLink(String emailAddress);
    }

    private static final String KEY_EMAIL_ADDRESS = "email_address";
    private static final String KEY_TYPE = "type";

    protected static final String TYPE_RESET_PASSWORD = "reset_password";
    protected static final String TYPE_RESEND_LINK = "resend_link";

    private TextInputLayout mEmailAddress;

    /**
     * The values go into the fragment arguments rather than fields, so the framework can recreate
     * the fragment with them after a configuration change.
     */
    public static CustomDialogFragment instantiate(String emailAddress, String type)
    {
        Bundle args = new Bundle();

        args.putString(KEY_EMAIL_ADDRESS, emailAddress);
        args.putString(KEY_TYPE, type);

        CustomDialogFragment fragment = new CustomDialogFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        String emailAdrress = arguments.getString(KEY_EMAIL_ADDRESS);
        String dialogType = arguments.getString(KEY_TYPE);

        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_reset_password, null);

        mEmailAddress = customView.findViewById(R.id.email_address);
        mEmailAddress.getEditText().append(emailAdrress);

        // Any type other than TYPE_RESET_PASSWORD gets the resend title and an OK button. Both
        // buttons get this class's empty click handler at first, and onStart replaces the positive
        // one.
        return new AlertDialog.Builder(getActivity()).setTitle(dialogType.equals(TYPE_RESET_PASSWORD) ? R.string.reset_password : R.string.resend_link)
                .setView(customView)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(dialogType.equals(TYPE_RESET_PASSWORD) ? R.string.reset : android.R.string.ok, this)
                .create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // super.onStart has already shown the dialog, so getButton returns a real button below;
        // the first afterTextChanged call clears any error left on the field.
        mEmailAddress.getEditText().addTextChangedListener(this);

        afterTextChanged(mEmailAddress.getEditText().getText());

        final AlertDialog alertDialog = (AlertDialog) getDialog();

        // Only the valid branch calls dismiss, so this handler keeps the dialog open while the
        // address is empty or invalid.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String emailAddress = mEmailAddress.getEditText().getText().toString();

                if (emailAddress.isEmpty())
                    mEmailAddress.setError(getString(R.string.email_address_required));
                else if (!Authenticator.isEmailAddressValid(emailAddress))
                    mEmailAddress.setError(getString(R.string.email_address_invalid));
                else
                {
                    String dialogType = getArguments().getString(CustomDialogFragment.KEY_TYPE);

                    if (dialogType.equals(CustomDialogFragment.TYPE_RESET_PASSWORD))
                        ((CustomDialogFragment.OnResetPasswordListener) getActivity()).onResetPassword(emailAddress);
                    else if (dialogType.equals(CustomDialogFragment.TYPE_RESEND_LINK))
                        ((CustomDialogFragment.OnResendLinkListener) getActivity()).onResendLink(emailAddress);

                    alertDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Pairs with the listener added in onStart, so each start and stop cycle leaves exactly
        // one listener attached.
        mEmailAddress.getEditText().removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        mEmailAddress.setError(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Do nothing
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        super.show(manager, tag);
    }
}
