package com.seltatra.gaia.server.accounts;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.am.BroadcastDispatcher;

/**
 * One request to a guest's account authenticator, made as the system's account service makes it:
 * the authenticator service is bound in its stub process as any guest service bind
 * (BroadcastDispatcher), asked once connected, and unbound once it answered. Its answer, or the
 * intent it asks to start, goes to the caller's response (an error code without an intent as an
 * error, as the system's account service does); with an intent and an activity launch expected,
 * the session stays bound for the answer the started activity gives.
 */
abstract class AuthenticatorSession extends IServiceConnection.Stub {

    private static final String TAG = LogTags.tagOf(AuthenticatorSession.class);

    private final IAccountManagerResponse response;
    private final boolean expectActivityLaunch;

    AuthenticatorSession(IBinder response, boolean expectActivityLaunch) {
        this.response = IAccountManagerResponse.Stub.asInterface(response);
        this.expectActivityLaunch = expectActivityLaunch;
    }

    /** Asks the authenticator, which answers to the given response. */
    abstract void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse answer) throws RemoteException;

    /** The authenticator's result, before it goes to the caller. */
    void onResult(Bundle result) {
    }

    /** Binds the authenticator service for the virtual user; false when there is none to bind. */
    boolean bind(ComponentName authenticator, int vuserId) {
        if (authenticator == null) {
            return false;
        }
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setComponent(authenticator);
        try {
            return BroadcastDispatcher.get().bindService(intent, null, this, vuserId) != 0;
        } catch (RemoteException e) {
            Logger.warn(TAG, e);
            return false;
        }
    }

    private void unbind() {
        try {
            BroadcastDispatcher.get().unbindService(this);
        } catch (RemoteException e) {
            Logger.warn(TAG, e);
        }
    }

    @Override
    public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
        try {
            run(IAccountAuthenticator.Stub.asInterface(service), answer);
        } catch (RemoteException e) {
            answer.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
        }
    }

    /** Before API 26 the connection is called without the dead flag. */
    public void connected(ComponentName name, IBinder service) throws RemoteException {
        connected(name, service, false);
    }

    private final IAccountAuthenticatorResponse.Stub answer = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle result) {
            AuthenticatorSession.this.onResult(result);
            if (!expectActivityLaunch || result == null || !result.containsKey(AccountManager.KEY_INTENT)) {
                unbind();
            }
            try {
                if (result != null && result.getInt(AccountManager.KEY_ERROR_CODE, -1) > 0
                        && !result.containsKey(AccountManager.KEY_INTENT)) {
                    response.onError(result.getInt(AccountManager.KEY_ERROR_CODE),
                            result.getString(AccountManager.KEY_ERROR_MESSAGE));
                } else {
                    response.onResult(result);
                }
            } catch (RemoteException e) {
                Logger.warn(TAG, e);
            }
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            unbind();
            try {
                response.onError(code, message);
            } catch (RemoteException e) {
                Logger.warn(TAG, e);
            }
        }
    };
}
