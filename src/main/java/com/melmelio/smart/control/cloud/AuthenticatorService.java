/*
 * Builds one Authenticator when the service is created and hands its binder to every client that
 * binds.
 */
package com.melmelio.smart.control.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the account authenticator for the system's account manager.
 */
public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so onBind always finds the authenticator set.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
