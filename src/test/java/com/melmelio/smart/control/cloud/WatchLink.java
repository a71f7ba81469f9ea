/*
 * Acts as a connected Play services client for the code that puts data on a watch. Each call
 * passed to enqueue is scanned by reflection for PutDataRequest fields, which are appended to
 * mPut. The call is then completed at once with a success result of its own type. The connection
 * methods report success and the listener registrations keep nothing, so the code under test never
 * waits for a connection. A test reads mPut after the calls have run.
 */
package com.melmelio.smart.control.cloud;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The phone's link to a paired watch through Play services, which the host lacks: a connected
 * client that takes each Wearable data call, keeps the data item it puts, and answers it at once.
 */
class WatchLink extends GoogleApiClient {

    /**
     * Every request found in enqueued calls, in call order. The test reads it only after the
     * thread making the calls has ended.
     */
    final List<PutDataRequest> mPut = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
        // Only fields declared on the call's own class are scanned, and each PutDataRequest field
        // found there is recorded.
        for (Field field : call.getClass().getDeclaredFields()) {
            if (field.getType() == PutDataRequest.class) {
                field.setAccessible(true);
                try {
                    mPut.add((PutDataRequest) field.get(call));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // The call's own result type, carrying success.
        try {
            // Despite its name, createFailedResult builds the call's result type for any Status.
            // Passing RESULT_SUCCESS gives a success result, and setResult completes the pending
            // result before enqueue returns.
            Method create = call.getClass().getDeclaredMethod("createFailedResult", Status.class);
            create.setAccessible(true);
            call.setResult((R) create.invoke(call, Status.RESULT_SUCCESS));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return call;
    }

    @Override
    public Looper getLooper() {
        // The main looper, where the results of calls are delivered.
        return Looper.getMainLooper();
    }

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        // Every API counts as connected, so the caller never asks for one to be added.
        return true;
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public void connect() {
    }

    @Override
    public ConnectionResult blockingConnect() {
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void reconnect() {
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopAutoManage(FragmentActivity activity) {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        // Callbacks are never kept, so none is ever reported as registered.
        return false;
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return false;
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
