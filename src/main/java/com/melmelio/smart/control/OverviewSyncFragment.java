/*
 * Shows the sync page of the introduction, where a log-in link appears only when no cloud session
 * matches an account stored on the device. Each time the fragment starts, it compares the current
 * Parse user's email with the device accounts of one type. If there is no session, it logs in in
 * the background with the first such account's name and stored password, then links the
 * installation to that user. Tapping the link starts the platform flow for adding an account of
 * that type.
 */
package com.melmelio.smart.control;

import android.accounts.Account;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.util.AccountUtils;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class OverviewSyncFragment extends OverviewFragment implements View.OnClickListener {
    private TextView mLogIn;

    /**
     * Stores the three resource ids in the fragment arguments under the keys "image", "title" and
     * "summary".
     */
    public static OverviewSyncFragment instantiate(int image, int title, int summary) {
        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putInt("title", title);
        args.putInt("summary", summary);
        OverviewSyncFragment fragment = new OverviewSyncFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_overview_sync, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLogIn = (TextView) view.findViewById(R.id.log_in);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mLogIn was looked up in onViewCreated, which runs before this method, so it is already
        // set here.
        mLogIn.setPaintFlags(mLogIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mLogIn.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        ParseUser user = ParseUser.getCurrentUser();
        AccountManager accountManager = AccountManager.getInstance(getActivity().getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType("com.chacon.mychacon");
        if (user != null) {
            String name = user.getEmail();
            boolean found = false;
            // The link is hidden only when some account name equals the user's email exactly. If
            // the email is null, no name matches and the link stays visible.
            for (Account account : accounts) {
                if (account.name.equals(name)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                mLogIn.setVisibility(View.GONE);
            } else {
                mLogIn.setVisibility(View.VISIBLE);
            }
        } else if (accounts.length > 0) {
            Account account = accounts[0];
            // The callback runs once the login attempt ends. The logged-out flag is cleared
            // whether or not the login succeeded. On success, the installation record gets a
            // "user" field that points to the logged-in user.
            ParseUser.logInInBackground(account.name, accountManager.getAccountManager().getPassword(account), new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    AccountUtils.mIsLoggedOut = false;
                    if (user != null) {
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        installation.put("user", user);
                        installation.saveInBackground();
                        mLogIn.setVisibility(View.GONE);
                    } else {
                        mLogIn.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            mLogIn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Requests the "oauth2" token type for the same account type, using the activity as
        // context and passing no callback. onStart checks the accounts again when the fragment
        // next starts.
        AccountManager.getInstance(getActivity().getApplicationContext()).getAccountManager().addAccount("com.chacon.mychacon", "oauth2", null, null, getActivity(), null, null);
    }
}
