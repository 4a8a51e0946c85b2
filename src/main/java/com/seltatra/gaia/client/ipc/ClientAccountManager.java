/*
 * Carries a guest app's account-manager calls to the supervisor's "account" service, adding as
 * first argument the virtual user id that ClientEnvironment reports at call time. Methods with a
 * return value hand back the service's answer directly. Methods that take an
 * IAccountManagerResponse pass only its binder, so the service replies later through that callback
 * and the local call returns nothing. No method rethrows a RemoteException: each passes it to
 * ClientEnvironment.handleRemoteError, and the value-returning ones return what that call gives
 * back.
 */
package com.seltatra.gaia.client.ipc;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.server.interfaces.IAccountService;

/**
 * The guest's AccountManager calls, answered by the supervisor's "account" service for the
 * virtual user this process runs in.
 */
public class ClientAccountManager {
    /**
     * One shared instance, so its single ServiceFetcher reuses the looked-up interface across all
     * calls while the supervisor's binder stays alive.
     */
    private static final ClientAccountManager INSTANCE = new ClientAccountManager();
    /**
     * Wraps the binder returned for "account" in an IAccountService proxy.
     */
    private final ServiceFetcher<IAccountService> service = new ServiceFetcher<>("account", IAccountService.class,
            new ServiceFetcher.BinderAdapter() {
                @Override
                public IInterface adapt(IBinder binder) {
                    return IAccountService.Stub.asInterface(binder);
                }
            });

    public static ClientAccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * Read on every call rather than stored, so each request carries whatever virtual user
     * ClientEnvironment holds at that moment.
     */
    private static int vuserId() {
        return ClientEnvironment.get().getVuserId();
    }

    public String getPreviousName(Account account) {
        try {
            return service.get().getPreviousName(vuserId(), account);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * response must not be null: asBinder() would throw a NullPointerException before any IPC, and
     * only RemoteException is caught. The new name reaches the caller through response, not a
     * return value.
     */
    public void renameAccount(IAccountManagerResponse response, Account accountToRename, String newName) {
        try {
            service.get().renameAccount(vuserId(), response.asBinder(), accountToRename, newName);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType) {
        try {
            service.get().getAuthTokenLabel(vuserId(), response.asBinder(), accountType, authTokenType);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * On a RemoteException the boolean returned is whatever handleRemoteError produces, not a
     * value from the service.
     */
    public boolean accountAuthenticated(Account account) {
        try {
            return service.get().accountAuthenticated(vuserId(), account);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * options and expectActivityLaunch go to the service unchanged; the outcome arrives through
     * response.
     */
    public void confirmCredentials(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) {
        try {
            service.get().confirmCredentials(vuserId(), response.asBinder(), account, options, expectActivityLaunch);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    public void editProperties(IAccountManagerResponse response, String authTokenType, boolean expectActivityLaunch) {
        try {
            service.get().editProperties(vuserId(), response.asBinder(), authTokenType, expectActivityLaunch);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * loginOptions is the last argument here but passes through unchanged like the rest.
     */
    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle loginOptions) {
        try {
            service.get().updateCredentials(vuserId(), response.asBinder(), account, authTokenType, expectActivityLaunch, loginOptions);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * requiredFeatures and options are forwarded as given, null included; the service performs the
     * add and answers through response.
     */
    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) {
        try {
            service.get().addAccount(vuserId(), response.asBinder(), accountType, authTokenType, requiredFeatures, expectActivityLaunch, options);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Asynchronous form: the token arrives in the response callback, whereas peekAuthToken returns
     * one directly.
     */
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) {
        try {
            service.get().getAuthToken(vuserId(), response.asBinder(), account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Synchronous and fire-and-forget: nothing comes back, and a failed call only reaches
     * handleRemoteError.
     */
    public void setUserData(Account account, String key, String value) {
        try {
            service.get().setUserData(vuserId(), account, key, value);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    public void clearPassword(Account account) {
        try {
            service.get().clearPassword(vuserId(), account);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    public void setPassword(Account account, String password) {
        try {
            service.get().setPassword(vuserId(), account, password);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    public void setAuthToken(Account account, String authTokenType, String authToken) {
        try {
            service.get().setAuthToken(vuserId(), account, authTokenType, authToken);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * The token is the call's return value, not delivered through a callback.
     */
    public String peekAuthToken(Account account, String authTokenType) {
        try {
            return service.get().peekAuthToken(vuserId(), account, authTokenType);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Takes an account type, not an Account, yet is still confined to the current virtual user by
     * vuserId().
     */
    public void invalidateAuthToken(String accountType, String authToken) {
        try {
            service.get().invalidateAuthToken(vuserId(), accountType, authToken);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Direct counterpart of removeAccount: success comes back as the return value instead of
     * through a response binder.
     */
    public boolean removeAccountExplicitly(Account account) {
        try {
            return service.get().removeAccountExplicitly(vuserId(), account);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Completion, and any need to launch an activity, is reported through response.
     */
    public void removeAccount(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) {
        try {
            service.get().removeAccount(vuserId(), response.asBinder(), account, expectActivityLaunch);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Returns the service's success flag; password and extras are passed as given.
     */
    public boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        try {
            return service.get().addAccountExplicitly(vuserId(), account, password, extras);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Asks for one account of the type having all listed features; the choice is delivered through
     * response.
     */
    public void getAccountByTypeAndFeatures(IAccountManagerResponse response, String accountType, String[] features) {
        try {
            service.get().getAccountByTypeAndFeatures(vuserId(), response.asBinder(), accountType, features);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Same inputs as getAccountByTypeAndFeatures, but the service reports every matching account
     * through response.
     */
    public void getAccountsByFeatures(IAccountManagerResponse response, String accountType, String[] features) {
        try {
            service.get().getAccountsByFeatures(vuserId(), response.asBinder(), accountType, features);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Whether the account has the features is reported through response, not returned.
     */
    public void hasFeatures(IAccountManagerResponse response, Account account, String[] features) {
        try {
            service.get().hasFeatures(vuserId(), response.asBinder(), account, features);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * accountType is forwarded as given; the array comes only from the current virtual user's
     * accounts held by the service.
     */
    public Account[] getAccounts(String accountType) {
        try {
            return service.get().getAccounts(vuserId(), accountType);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Only the virtual user id is sent, so the authenticators listed are those the service knows
     * for that user.
     */
    public AuthenticatorDescription[] getAuthenticatorTypes() {
        try {
            return service.get().getAuthenticatorTypes(vuserId());
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Synchronous read of one user-data value; key is passed unchanged.
     */
    public String getUserData(Account account, String key) {
        try {
            return service.get().getUserData(vuserId(), account, key);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Returns the stored password from the service for the current virtual user.
     */
    public String getPassword(Account account) {
        try {
            return service.get().getPassword(vuserId(), account);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }
}
