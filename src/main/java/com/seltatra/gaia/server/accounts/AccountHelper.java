/*
 * Answers IAccountService calls from a per-virtual-user map of accounts. Each map is loaded lazily
 * from that user's file and rewritten in full after every change. Direct reads and writes
 * (passwords, user data, tokens, adding, removing, renaming) run under the instance lock against
 * those maps. Requests that need the account type's authenticator look up its service component in
 * authenticatorServices and hand an AuthenticatorSession to start. refresh fills that component
 * map by having the 32/64-bit provider parse each guest authenticator service. Results and errors
 * reach callers through IAccountManagerResponse via answer and error.
 */
package com.seltatra.gaia.server.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseArray;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.VersionedParcelFile;
import com.seltatra.gaia.helper.compat.bit32bit64.ServiceMetaDataProviders.AuthenticatorProvider;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.interfaces.IAccountService;
import com.seltatra.gaia.server.pm.PackageCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "account" service: each virtual user's accounts, with their passwords, user data and auth
 * tokens, kept in the supervisor's files (one per virtual user), and the account types the guest
 * packages' authenticators declare. Requests that need an authenticator run through the guest's
 * authenticator of the account type (AuthenticatorSession), feature checks too.
 */
public class AccountHelper extends IAccountService.Stub {

    private static final String TAG = LogTags.tagOf(AccountHelper.class);

    /**
     * Null until init runs; get and getInstance both return it as is.
     */
    private static AccountHelper sInstance;

    /**
     * Keyed by virtual user id. A user's entry is created the first time accounts() touches that
     * user and is kept for the service's lifetime.
     */
    private final SparseArray<Map<Account, AccountRecord>> users = new SparseArray<>();
    /**
     * Replaced as a whole by refresh under the lock. It holds the types found by the last scan and
     * is shared by all virtual users.
     */
    private AuthenticatorDescription[] authenticators = new AuthenticatorDescription[0];
    /**
     * Maps an account type to the guest service that authenticates it. start reads it to choose
     * the session's target.
     */
    private final Map<String, ComponentName> authenticatorServices = new HashMap<>();

    public static void init() {
        sInstance = new AccountHelper();
    }

    public static AccountHelper get() {
        return sInstance;
    }

    public static AccountHelper getInstance() {
        return sInstance;
    }

    /**
     * Reads again the account types the installed guests' authenticators declare.
     */
    public void refresh(String packageName) {
        // The packageName argument is not used. Every refresh rescans all guest services that
        // answer the authenticator intent.
        List<AuthenticatorDescription> found = new ArrayList<>();
        Map<String, ComponentName> services = new HashMap<>();
        for (ResolveInfo ri : PackageCenter.get().queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT), null, 0, 0)) {
            Bundle extras = new Bundle();
            extras.putParcelable(AuthenticatorProvider.SERVICE_INFO_KEY, ri.serviceInfo);
            extras.putString(AuthenticatorProvider.APK_PATH_KEY, ri.serviceInfo.applicationInfo.sourceDir);
            // Parsing runs in the provider's md_parseAuthenticator handler through LOCAL_URI. A
            // null result or a result code other than 0 drops that service from the scan.
            Bundle result = ClientEnvironment.get().getContext().getContentResolver()
                    .call(Gaia32bit64bitProvider.LOCAL_URI, "md_parseAuthenticator", null, extras);
            if (result != null && result.getInt(AuthenticatorProvider.RESULT_KEY, -1) == 0) {
                AuthenticatorDescription desc = result.getParcelable(AuthenticatorProvider.AUTH_DESC_KEY);
                found.add(desc);
                // Keyed by the parsed type, so if two services declare the same type, the one
                // listed later replaces the earlier.
                services.put(desc.type, new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name));
            }
        }
        // Both collections are built outside the lock, where the provider calls happen, then
        // swapped in together. Readers that take the lock therefore see either the old pair or the
        // new pair.
        synchronized (this) {
            authenticators = found.toArray(new AuthenticatorDescription[found.size()]);
            authenticatorServices.clear();
            authenticatorServices.putAll(services);
        }
    }

    public void refreshAccounts(String packageName) {
        refresh(packageName);
    }

    /**
     * Per-account state. previousName is set only by renameAccount, and setting a password empties
     * authTokens.
     */
    private static class AccountRecord {
        String password;
        String previousName;
        final Map<String, String> userData = new HashMap<>();
        final Map<String, String> authTokens = new HashMap<>();
    }

    /**
     * A virtual user's accounts are stored as a count, then per account: the account, password,
     * previous name, user data and auth tokens.
     */
    private static class AccountsFile extends VersionedParcelFile<Map<Account, AccountRecord>> {
        AccountsFile(int vuserId) {
            super(AppPathProvider.accountsPath(vuserId));
        }

        @Override
        public int getCurrentVersion() {
            return 1;
        }

        @Override
        public void writeTo(Map<Account, AccountRecord> accounts, Parcel dest) {
            // Writes a count and then, per entry in map order, the account, password, previous
            // name, user data and tokens. readFrom must read them back in the same order.
            dest.writeInt(accounts.size());
            for (Map.Entry<Account, AccountRecord> e : accounts.entrySet()) {
                e.getKey().writeToParcel(dest, 0);
                dest.writeString(e.getValue().password);
                dest.writeString(e.getValue().previousName);
                dest.writeMap(e.getValue().userData);
                dest.writeMap(e.getValue().authTokens);
            }
        }

        @Override
        public Map<Account, AccountRecord> readFrom(Parcel in) {
            Map<Account, AccountRecord> accounts = new LinkedHashMap<>();
            // The count written first drives the loop, so a count of 0 gives an empty map. The
            // result is a LinkedHashMap, which keeps the saved order.
            for (int n = in.readInt(); n > 0; n--) {
                Account account = Account.CREATOR.createFromParcel(in);
                AccountRecord r = new AccountRecord();
                r.password = in.readString();
                r.previousName = in.readString();
                // A null loader is enough here because the maps hold only Strings.
                in.readMap(r.userData, null);
                in.readMap(r.authTokens, null);
                accounts.put(account, r);
            }
            return accounts;
        }

        @Override
        public boolean onVersionConflict(int fileVersion, int currentVersion) {
            return false;
        }
    }

    /**
     * Every caller holds the instance lock, and the SparseArray and per-user maps rely on that
     * lock.
     */
    private Map<Account, AccountRecord> accounts(int vuserId) {
        Map<Account, AccountRecord> map = users.get(vuserId);
        if (map == null) {
            // The file is read only on a user's first access. If read gives null, the user starts
            // with an empty map, which is cached so the file is not read again.
            map = new AccountsFile(vuserId).read();
            if (map == null) {
                map = new LinkedHashMap<>();
            }
            users.put(vuserId, map);
        }
        return map;
    }

    private void save(int vuserId) {
        // Rewrites the user's whole account map, so each change costs one full file write.
        new AccountsFile(vuserId).write(accounts(vuserId));
    }

    private AccountRecord record(int vuserId, Account account) {
        // A null account gives null, so callers treat it like a missing account.
        return account == null ? null : accounts(vuserId).get(account);
    }

    private static void answer(IBinder response, Bundle result) {
        if (result == null) {
            // A null result stands for a session that could not be started and is reported as an
            // unsupported-operation error.
            error(response, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no authenticator session in the virtual environment");
            return;
        }
        try {
            // A RemoteException from the caller's response binder is only logged.
            IAccountManagerResponse.Stub.asInterface(response).onResult(result);
        } catch (RemoteException e) {
            Logger.warn(TAG, e);
        }
    }

    private static void error(IBinder response, int code, String message) {
        try {
            IAccountManagerResponse.Stub.asInterface(response).onError(code, message);
        } catch (RemoteException e) {
            Logger.warn(TAG, e);
        }
    }

    /**
     * Runs the session on the guest's authenticator of the account type for the virtual user; with
     * none, the caller is answered with an error.
     */
    private void start(AuthenticatorSession session, String accountType, int vuserId, IBinder response) {
        ComponentName service;
        synchronized (this) {
            // Read under the lock because refresh may replace the map's contents at the same time.
            service = authenticatorServices.get(accountType);
        }
        // When bind returns false, the caller gets the unsupported-operation error through
        // answer(response, null).
        if (!session.bind(service, vuserId)) {
            answer(response, null);
        }
    }

    private static Bundle accountBundle(Account account) {
        Bundle b = new Bundle();
        b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        b.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return b;
    }

    @Override
    public synchronized String getPreviousName(int vuserId, Account account) {
        AccountRecord r = record(vuserId, account);
        return r == null ? null : r.previousName;
    }

    /** An account of the new name is left as it is: the rename fails, as that of a missing account. */
    @Override
    public void renameAccount(int vuserId, IBinder response, Account accountToRename, String newName) {
        Account renamed = new Account(newName, accountToRename.type);
        AccountRecord r;
        synchronized (this) {
            // The record moves only when the old account exists and no account has the new name
            // with the same type. It keeps its password, user data and tokens under the new key.
            r = accounts(vuserId).containsKey(renamed) ? null : accounts(vuserId).remove(accountToRename);
            if (r != null) {
                // Keeps the old name so getPreviousName can report it for the renamed account.
                r.previousName = accountToRename.name;
                accounts(vuserId).put(renamed, r);
                save(vuserId);
            }
        }
        // r is null in both failure cases, and the response is sent only after the lock is
        // released.
        if (r == null) {
            error(response, AccountManager.ERROR_CODE_BAD_ARGUMENTS, "no such account, or the new name is taken");
        } else {
            answer(response, accountBundle(renamed));
        }
    }

    @Override
    public void getAuthTokenLabel(int vuserId, IBinder response, String accountType, final String authTokenType) {
        // A label request never expects an activity launch, so the session is built with false.
        start(new AuthenticatorSession(response, false) {
            @Override
            void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse answer) throws RemoteException {
                authenticator.getAuthTokenLabel(answer, authTokenType);
            }
        }, accountType, vuserId, response);
    }

    @Override
    public synchronized boolean accountAuthenticated(int vuserId, Account account) {
        return record(vuserId, account) != null;
    }

    @Override
    public void confirmCredentials(int vuserId, IBinder response, final Account account, final Bundle options,
                                   boolean expectActivityLaunch) {
        start(new AuthenticatorSession(response, expectActivityLaunch) {
            @Override
            void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse answer) throws RemoteException {
                authenticator.confirmCredentials(answer, account, options);
            }
        }, account.type, vuserId, response);
    }

    @Override
    public void editProperties(int vuserId, IBinder response, final String accountType, boolean expectActivityLaunch) {
        start(new AuthenticatorSession(response, expectActivityLaunch) {
            @Override
            void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse answer) throws RemoteException {
                authenticator.editProperties(answer, accountType);
            }
        }, accountType, vuserId, response);
    }

    @Override
    public void updateCredentials(int vuserId, IBinder response, final Account account, final String authTokenType,
                                  boolean expectActivityLaunch, final Bundle loginOptions) {
        start(new AuthenticatorSession(response, expectActivityLaunch) {
            @Override
            void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse answer) throws RemoteException {
                authenticator.updateCredentials(answer, account, authTokenType, loginOptions);
            }
        }, account.type, vuserId, response);
    }

    @Override
    public void addAccount(int vuserId, IBinder response, final String accountType, final String authTokenType,
                           final String[] requiredFeatures, boolean expectActivityLaunch, final Bundle options) {
        start(new AuthenticatorSession(response, expectActivityLaunch) {
            @Override
            void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse answer) throws RemoteException {
                authenticator.addAccount(answer, accountType, authTokenType, requiredFeatures, options);
            }
        }, accountType, vuserId, response);
    }

    /**
     * A token set earlier is answered at once; otherwise the authenticator is asked, and the token
     * it gives is kept.
     */
    @Override
    public void getAuthToken(final int vuserId, IBinder response, final Account account, final String authTokenType,
                             boolean notifyOnAuthFailure, boolean expectActivityLaunch, final Bundle options) {
        String token = peekAuthToken(vuserId, account, authTokenType);
        if (token != null) {
            // The cached answer carries the account's name and type plus KEY_AUTHTOKEN, with no
            // authenticator call.
            Bundle result = accountBundle(account);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            answer(response, result);
            return;
        }
        start(new AuthenticatorSession(response, expectActivityLaunch) {
            @Override
            void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse answer) throws RemoteException {
                authenticator.getAuthToken(answer, account, authTokenType, options);
            }

            @Override
            void onResult(Bundle result) {
                // Only a result that holds KEY_AUTHTOKEN is stored, under the requested token
                // type. setPassword and invalidateAuthToken drop it again.
                if (result != null && result.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                    setAuthToken(vuserId, account, authTokenType, result.getString(AccountManager.KEY_AUTHTOKEN));
                }
            }
        }, account.type, vuserId, response);
    }

    @Override
    public synchronized void setUserData(int vuserId, Account account, String key, String value) {
        AccountRecord r = record(vuserId, account);
        // A call for a missing or null account changes nothing and writes nothing.
        if (r != null) {
            r.userData.put(key, value);
            save(vuserId);
        }
    }

    @Override
    public void clearPassword(int vuserId, Account account) {
        // Goes through setPassword, so clearing the password also drops all of the account's
        // tokens.
        setPassword(vuserId, account, null);
    }

    @Override
    public synchronized void setPassword(int vuserId, Account account, String password) {
        AccountRecord r = record(vuserId, account);
        if (r != null) {
            r.password = password;
            // Changing the password empties the token cache, so later getAuthToken calls go back
            // to the authenticator.
            r.authTokens.clear();
            save(vuserId);
        }
    }

    @Override
    public synchronized void setAuthToken(int vuserId, Account account, String authTokenType, String authToken) {
        AccountRecord r = record(vuserId, account);
        if (r != null) {
            r.authTokens.put(authTokenType, authToken);
            save(vuserId);
        }
    }

    @Override
    public synchronized String peekAuthToken(int vuserId, Account account, String authTokenType) {
        AccountRecord r = record(vuserId, account);
        return r == null ? null : r.authTokens.get(authTokenType);
    }

    @Override
    public synchronized void invalidateAuthToken(int vuserId, String accountType, String authToken) {
        for (Map.Entry<Account, AccountRecord> e : accounts(vuserId).entrySet()) {
            if (e.getKey().type.equals(accountType)) {
                // Removing through the values view removes only the first entry equal to
                // authToken. If one account stores the same token under two types, one of them
                // remains.
                e.getValue().authTokens.values().remove(authToken);
            }
        }
        // The file is written even when no token matched.
        save(vuserId);
    }

    @Override
    public synchronized boolean removeAccountExplicitly(int vuserId, Account account) {
        // A null or missing account returns false without writing the file.
        if (account == null || accounts(vuserId).remove(account) == null) {
            return false;
        }
        save(vuserId);
        return true;
    }

    @Override
    public void removeAccount(int vuserId, IBinder response, Account account, boolean expectActivityLaunch) {
        Bundle result = new Bundle();
        // Removal does not ask the authenticator. KEY_BOOLEAN_RESULT tells whether an account was
        // actually removed.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, removeAccountExplicitly(vuserId, account));
        answer(response, result);
    }

    @Override
    public synchronized boolean addAccountExplicitly(int vuserId, Account account, String password, Bundle extras) {
        // A duplicate returns false and leaves the existing record, with its password and data,
        // unchanged.
        if (account == null || accounts(vuserId).containsKey(account)) {
            return false;
        }
        AccountRecord r = new AccountRecord();
        r.password = password;
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Each extra is stored as a String. Bundle.getString returns null for a value of
                // another type, so such a key is kept with a null value.
                r.userData.put(key, extras.getString(key));
            }
        }
        accounts(vuserId).put(account, r);
        save(vuserId);
        return true;
    }

    /**
     * Without features to check, the accounts of the type are the answer; with features, those of
     * them the type's authenticator says have them.
     */
    @Override
    public void getAccountByTypeAndFeatures(int vuserId, IBinder response, String accountType, String[] features) {
        byFeatures(vuserId, response, accountType, features, true);
    }

    @Override
    public void getAccountsByFeatures(int vuserId, IBinder response, String accountType, String[] features) {
        byFeatures(vuserId, response, accountType, features, false);
    }

    /** The accounts found: one account alone (or none), or all of them. */
    private static Bundle found(List<Account> found, boolean one) {
        if (one) {
            // In the one-account form, exactly one match gives its name and type. Zero or several
            // matches give an empty Bundle.
            return found.size() == 1 ? accountBundle(found.get(0)) : new Bundle();
        }
        Bundle result = new Bundle();
        result.putParcelableArray(AccountManager.KEY_ACCOUNTS, found.toArray(new Account[found.size()]));
        return result;
    }

    /** The authenticator is asked of each account of the type in turn, in one session. */
    private void byFeatures(int vuserId, IBinder response, String accountType, final String[] features, final boolean one) {
        final Account[] accounts = getAccounts(vuserId, accountType);
        // With no features, or no accounts of the type, no authenticator is needed. For example,
        // null features and two accounts answer both accounts directly.
        if (features == null || features.length == 0 || accounts.length == 0) {
            answer(response, found(Arrays.asList(accounts), one));
            return;
        }
        start(new AuthenticatorSession(response, false) {
            @Override
            void run(final IAccountAuthenticator authenticator, final IAccountAuthenticatorResponse answer) throws RemoteException {
                authenticator.hasFeatures(new IAccountAuthenticatorResponse.Stub() {
                    // yes collects the accounts that passed. next is the index of the account
                    // whose answer is awaited.
                    private final List<Account> yes = new ArrayList<>();
                    private int next;

                    @Override
                    public void onResult(Bundle result) throws RemoteException {
                        if (result != null && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                            yes.add(accounts[next]);
                        }
                        // Each answer triggers the question for the next account, so the checks
                        // run one after another. With three accounts answering true, false, true,
                        // the final answer holds the first and third.
                        if (++next < accounts.length) {
                            authenticator.hasFeatures(this, accounts[next], features);
                        } else {
                            answer.onResult(found(yes, one));
                        }
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int code, String message) throws RemoteException {
                        // An error from the authenticator ends the whole check and goes to the
                        // caller. Accounts already confirmed are not reported.
                        answer.onError(code, message);
                    }
                }, accounts[0], features);
            }
        }, accountType, vuserId, response);
    }

    @Override
    public void hasFeatures(int vuserId, IBinder response, final Account account, final String[] features) {
        start(new AuthenticatorSession(response, false) {
            @Override
            void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse answer) throws RemoteException {
                authenticator.hasFeatures(answer, account, features);
            }
        }, account.type, vuserId, response);
    }

    @Override
    public synchronized Account[] getAccounts(int vuserId, String accountType) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts(vuserId).keySet()) {
            // A null type matches every account of the user.
            if (accountType == null || accountType.equals(a.type)) {
                list.add(a);
            }
        }
        return list.toArray(new Account[list.size()]);
    }

    @Override
    public synchronized AuthenticatorDescription[] getAuthenticatorTypes(int vuserId) {
        // vuserId is ignored: every virtual user gets the same array instance that refresh stored.
        return authenticators;
    }

    @Override
    public synchronized String getUserData(int vuserId, Account account, String key) {
        AccountRecord r = record(vuserId, account);
        return r == null ? null : r.userData.get(key);
    }

    @Override
    public synchronized String getPassword(int vuserId, Account account) {
        AccountRecord r = record(vuserId, account);
        return r == null ? null : r.password;
    }
}
