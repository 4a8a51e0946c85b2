package com.seltatra.gaia.server.interfaces;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.os.Bundle;

// The "account" service (AccountHelper): the accounts of a virtual user. Each response is the
// caller's IAccountManagerResponse binder, answered as the system AccountManager answers it.
interface IAccountService {
    String getPreviousName(int vuserId, in Account account);
    void renameAccount(int vuserId, IBinder response, in Account accountToRename, String newName);
    void getAuthTokenLabel(int vuserId, IBinder response, String accountType, String authTokenType);
    boolean accountAuthenticated(int vuserId, in Account account);
    void confirmCredentials(int vuserId, IBinder response, in Account account, in Bundle options, boolean expectActivityLaunch);
    void editProperties(int vuserId, IBinder response, String authTokenType, boolean expectActivityLaunch);
    void updateCredentials(int vuserId, IBinder response, in Account account, String authTokenType, boolean expectActivityLaunch, in Bundle loginOptions);
    void addAccount(int vuserId, IBinder response, String accountType, String authTokenType, in String[] requiredFeatures, boolean expectActivityLaunch, in Bundle options);
    void getAuthToken(int vuserId, IBinder response, in Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, in Bundle options);
    void setUserData(int vuserId, in Account account, String key, String value);
    void clearPassword(int vuserId, in Account account);
    void setPassword(int vuserId, in Account account, String password);
    void setAuthToken(int vuserId, in Account account, String authTokenType, String authToken);
    String peekAuthToken(int vuserId, in Account account, String authTokenType);
    void invalidateAuthToken(int vuserId, String accountType, String authToken);
    boolean removeAccountExplicitly(int vuserId, in Account account);
    void removeAccount(int vuserId, IBinder response, in Account account, boolean expectActivityLaunch);
    boolean addAccountExplicitly(int vuserId, in Account account, String password, in Bundle extras);
    void getAccountByTypeAndFeatures(int vuserId, IBinder response, String accountType, in String[] features);
    void getAccountsByFeatures(int vuserId, IBinder response, String accountType, in String[] features);
    void hasFeatures(int vuserId, IBinder response, in Account account, in String[] features);
    Account[] getAccounts(int vuserId, String accountType);
    AuthenticatorDescription[] getAuthenticatorTypes(int vuserId);
    String getUserData(int vuserId, in Account account, String key);
    String getPassword(int vuserId, in Account account);
}
