/*
 * Intercepts account-manager calls by method name. Each nested MethodHook reports the name it
 * matches through getMethodName, and its invoke unpacks the positional args array by index and
 * type. Most hooks hand those values to the shared ClientAccountManager singleton, usually after a
 * debug log line, and either return what it gives back or return 0 once the call is handed over.
 * Six hooks (the shared-account, app-permission and copy calls) instead forward the call unchanged
 * with method.invoke on the proxy object and rethrow any failure unchecked through sneakyThrow.
 * The only shared state is the static accountService reference.
 */
package com.seltatra.gaia.client.account.proxy;

import android.accounts.Account;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.hook.base.MethodHook;
import com.seltatra.gaia.client.ipc.ClientAccountManager;
import com.seltatra.gaia.helper.utils.Logger;

import java.lang.reflect.Method;
import java.util.Arrays;

public class AccountMethodHooks {

    /**
     * Fetched once, when AccountMethodHooks is first initialized; a nested hook touching this
     * field triggers that initialization. It is shared by all nested hooks. Because it is
     * package-private and non-final, code in the same package can reassign it.
     */
    static ClientAccountManager accountService = ClientAccountManager.getInstance();

    // Rethrows any throwable unchecked, so invoke needs no throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast is unchecked and does nothing at run time, and any Throwable
        // leaves as is, checked or not. The RuntimeException return type is never produced. It
        // only lets callers write throw sneakyThrow(e), so the compiler treats that branch as
        // ending.
        throw (T) thrown;
    }

    /**
     * Logs accountToRename and userId, then forwards the call unchanged by reflection. Nothing is
     * routed to accountService.
     */
    static class RenameSharedAccountAsUserHook extends MethodHook {

        private static final String TAG = LogTags.forClass(RenameSharedAccountAsUserHook.class);

        @Override
        public String getMethodName() {
            return "renameSharedAccountAsUser";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            // The casts sit inside the try as well. A ClassCastException from a mismatched args
            // layout is therefore rethrown through sneakyThrow just like a failure of the
            // forwarded call.
            try {
                Account accountToRename = (Account) args[0];
                String newName = (String) args[1];
                // Unboxing: a null third argument throws NullPointerException, and a non-Integer
                // throws ClassCastException.
                int userId = (Integer) args[2];
                Logger
                    .d(TAG, "renameSharedAccountAsUser was call, accountToRename:" + accountToRename + "; userId:" + userId);

                // Invokes method on the proxy object with the same args array and returns its
                // result as is. A failure inside the target surfaces from Method.invoke as
                // InvocationTargetException, and that wrapper is what the catch below rethrows.
                return method.invoke(proxy, args);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

    }

    /**
     * Answers from accountService instead of forwarding. The account must be non-null, because
     * toString() is called on it for the log line before the lookup.
     */
    static class GetPreviousNameHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetPreviousNameHook.class);

        @Override
        public String getMethodName() {
            return "getPreviousName";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            Logger.d(TAG, "getPreviousName was call, account:" + account.toString());
            // Whatever accountService returns, null included, goes straight back to the caller.
            return accountService.getPreviousName(account);
        }
    }

    /**
     * Expects args as (response, account, newName) and hands all three, in that order, to
     * accountService.renameAccount.
     */
    static class RenameAccountHook extends MethodHook {

        private static final String TAG = LogTags.forClass(RenameAccountHook.class);

        @Override
        public String getMethodName() {
            return "renameAccount";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account accountToRename = (Account) args[1];
            String newName = (String) args[2];
            Logger
                .d(TAG, "renameAccount was call, accountToRename:" + accountToRename + "; newName:" + newName);
            accountService.renameAccount(response,accountToRename,newName);
            // The hook returns boxed 0 whatever renameAccount did. Anything the caller learns
            // about the rename can only come through the response object handed over.
            return 0;
        }

    }

    /**
     * Forwarded unchanged after logging. Args are (account, userId), and account must be non-null
     * for the toString() in the log.
     */
    static class RemoveSharedAccountAsUserHook extends MethodHook {

        private static final String TAG = LogTags.forClass(RemoveSharedAccountAsUserHook.class);

        @Override
        public String getMethodName() {
            return "removeSharedAccountAsUser";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            try {
                Account account = (Account) args[0];
                int userId = (Integer) args[1];
                Logger
                    .d(TAG, "removeSharedAccountAsUser was call, account:" + account.toString() + "; userId:" + userId);

                return method.invoke(proxy, args);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Takes only a user id at index 0, logs it, forwards the call and returns whatever the
     * forwarded call returns.
     */
    static class GetSharedAccountsAsUserHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetSharedAccountsAsUserHook.class);

        @Override
        public String getMethodName() {
            return "getSharedAccountsAsUser";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            try {
                int userId = (Integer) args[0];
                Logger
                    .d(TAG, "getSharedAccountsAsUser was call, account:; userId:" + userId);
                return method.invoke(proxy,args);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Same pass-through shape as the removal hook: args (account, userId) are logged, then the
     * call is forwarded and its result returned unchanged.
     */
    static class AddSharedAccountAsUserHook extends MethodHook {

        private static final String TAG = LogTags.forClass(AddSharedAccountAsUserHook.class);

        @Override
        public String getMethodName() {
            return "addSharedAccountAsUser";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            try {
                Account account = (Account) args[0];
                int userId = (Integer) args[1];
                Logger
                    .d(TAG, "addSharedAccountAsUser was call, account:" + account.toString()  + "; userId:" + userId);
                return method.invoke(proxy,args);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Args are (response, accountType, authTokenType). The label lookup goes to accountService
     * along with the response, and the hook returns 0 rather than a label.
     */
    static class GetAuthTokenLabelHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetAuthTokenLabelHook.class);

        @Override
        public String getMethodName() {
            return "getAuthTokenLabel";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String authTokenType = (String) args[2];
            Logger
                .d(TAG, "getAuthTokenLabel was call, accountType:" + accountType + "; authTokenType:" + authTokenType);
            accountService.getAuthTokenLabel(response,accountType,authTokenType);
            return 0;
        }

    }

    /**
     * Returns accountService's answer directly, boxed, to the caller. A null account fails at the
     * log line with NullPointerException before any lookup.
     */
    static class AccountAuthenticatedHook extends MethodHook {

        private static final String TAG = LogTags.forClass(AccountAuthenticatedHook.class);

        @Override
        public String getMethodName() {
            return "accountAuthenticated";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            Logger
                .d(TAG, "accountAuthenticated was call, account:" + account.toString() + "; ");
            return accountService.accountAuthenticated(account);
        }

    }

    /**
     * Served by the same accountService.confirmCredentials a plain request would use. Only args 0
     * to 3 are read, so any later entries in the array do not affect the call.
     */
    static class ConfirmCredentialsAsUserHook extends MethodHook {

        private static final String TAG = LogTags.forClass(ConfirmCredentialsAsUserHook.class);

        @Override
        public String getMethodName() {
            return "confirmCredentialsAsUser";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            Bundle options = (Bundle) args[2];
            // Unboxing a null here throws NullPointerException before anything is logged or
            // delegated.
            boolean expectActivityLaunch = (Boolean) args[3];
            Logger.d(TAG,
                "confirmCredentialsAsUser was call, account:" + account.toString()
                    + "; expectActivityLaunch:" + expectActivityLaunch + "; ");
            accountService.confirmCredentials(response,account,options,expectActivityLaunch);
            return 0;
        }

    }

    /**
     * Reads three args and passes them in the same order to accountService.editProperties, then
     * returns 0.
     */
    static class EditPropertiesHook extends MethodHook {

        private static final String TAG = LogTags.forClass(EditPropertiesHook.class);

        @Override
        public String getMethodName() {
            return "editProperties";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String authTokenType = (String) args[1];
            boolean expectActivityLaunch = (Boolean) args[2];
            Logger.d(TAG,
                "editProperties was call, authTokenType:" + authTokenType + "; authTokenType:" + authTokenType + "; "
                    + "expectActivityLaunch:" + expectActivityLaunch + "; ");
            accountService.editProperties(response,authTokenType,expectActivityLaunch);
            return 0;
        }

    }

    /**
     * Delegates a credential update for an account to accountService together with the response
     * callback. The account must be non-null for the log line.
     */
    static class UpdateCredentialsHook extends MethodHook {

        private static final String TAG = LogTags.forClass(UpdateCredentialsHook.class);

        @Override
        public String getMethodName() {
            return "updateCredentials";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String authTokenType = (String) args[2];
            boolean expectActivityLaunch = (Boolean) args[3];
            // expectActivityLaunch sits at index 3 and loginOptions at index 4.
            // accountService.updateCredentials takes them in that same order, so the array maps
            // straight through.
            Bundle loginOptions = (Bundle) args[4];
            Logger.d(TAG,
                "updateCredentials was call, account:" + account.toString() + "; authTokenType:" + authTokenType + "; "
                    + "expectActivityLaunch:" + expectActivityLaunch + "; ");

            accountService.updateCredentials(response,account,authTokenType,expectActivityLaunch,loginOptions);
            return 0;
        }

    }

    /**
     * Reads the same six-slot layout as AddAccountHook and calls the same
     * accountService.addAccount, so both method names behave identically here. Entries past index
     * 5 are ignored.
     */
    static class AddAccountAsUserHook extends MethodHook {

        private static final String TAG = LogTags.forClass(AddAccountAsUserHook.class);

        @Override
        public String getMethodName() {
            return "addAccountAsUser";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String authTokenType = (String) args[2];

            // requiredFeatures may be null: Arrays.toString prints "null" for it, so the log line
            // below does not fail.
            String[] requiredFeatures = (String[]) args[3];
            boolean expectActivityLaunch = (Boolean) args[4];
            Bundle optionsIn = (Bundle) args[5];
            Logger.d(TAG,
                "addAccountAsUser was call, accountType:" + accountType + "; authTokenType:" + authTokenType + "; "
                    + "requiredFeatures:" + Arrays.toString(requiredFeatures) + "; "
                    + "expectActivityLaunch:" + expectActivityLaunch + "; ");
            accountService.addAccount(response,accountType,authTokenType,requiredFeatures,expectActivityLaunch,optionsIn);
            return 0;
        }

    }

    /**
     * The layout (response, accountType, authTokenType, requiredFeatures, expectActivityLaunch,
     * optionsIn) is cast slot by slot. A shifted slot fails with ClassCastException before
     * accountService is reached. With no try here, that exception propagates as is.
     */
    static class AddAccountHook extends MethodHook {

        private static final String TAG = LogTags.forClass(AddAccountHook.class);

        @Override
        public String getMethodName() {
            return "addAccount";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String authTokenType = (String) args[2];
            String[] requiredFeatures = (String[]) args[3];
            boolean expectActivityLaunch = (Boolean) args[4];
            Bundle optionsIn = (Bundle) args[5];

            Logger.d(TAG,
                "addAccount was call, accountType:" + accountType + "; authTokenType:" + authTokenType + "; "
                    + "requiredFeatures:" + Arrays.toString(requiredFeatures) + "; "
                    + "expectActivityLaunch:" + expectActivityLaunch + "; ");
            accountService.addAccount(response,accountType,authTokenType,requiredFeatures,expectActivityLaunch,optionsIn);
            return 0;
        }

    }

    /**
     * Six-slot layout with two booleans back to back: notifyOnAuthFailure at index 3 and
     * expectActivityLaunch at index 4. Swapping them in the call below would still compile but
     * change behaviour, so keep the order aligned with accountService.getAuthToken.
     */
    static class GetAuthTokenHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetAuthTokenHook.class);

        @Override
        public String getMethodName() {
            return "getAuthToken";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String authTokenType = (String) args[2];
            boolean notifyOnAuthFailure = (Boolean) args[3];
            boolean expectActivityLaunch = (Boolean) args[4];
            Bundle optionsIn = (Bundle) args[5];
            Logger.d(TAG,
                "getAuthToken was call, account:" + account.toString() + "; authTokenType:" + authTokenType
                    + "; notifyOnAuthFailure:" + notifyOnAuthFailure + "; expectActivityLaunch:" + expectActivityLaunch);
            accountService.getAuthToken(response,account,authTokenType,notifyOnAuthFailure,expectActivityLaunch,optionsIn);
            return 0;
        }

    }

    /**
     * Forwards the permission update unchanged, but discards what the forwarded call returns and
     * reports boxed 0 instead. The four casts only feed the log; args is passed on as received.
     */
    static class UpdateAppPermissionHook extends MethodHook {

        private static final String TAG = LogTags.forClass(UpdateAppPermissionHook.class);

        @Override
        public String getMethodName() {
            return "updateAppPermission";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            try {
                Account account = (Account) args[0];
                String authTokenType = (String) args[1];
                int uid = (Integer) args[2];
                boolean value = (Boolean) args[3];

                Logger.d(TAG,
                    "updateAppPermission was call, account=" + account.toString()
                        + "; authTokenType=" + authTokenType + "; uid=" + uid + ";val=" + value);
                method.invoke(proxy, args);
                return 0;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

    }

    /**
     * Stores user data through accountService rather than forwarding. Key and value are passed on
     * but kept out of the log, which names only the account.
     */
    static class SetUserDataHook extends MethodHook {

        private static final String TAG = LogTags.forClass(SetUserDataHook.class);

        @Override
        public String getMethodName() {
            return "setUserData";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            String key = (String) args[1];
            String value = (String) args[2];

            Logger
                .d(TAG, "setUserData was call, account=" + account.toString());
            accountService.setUserData(account,key,value);
            return 0;
        }
    }

    /**
     * Routes to accountService.clearPassword and returns boxed 0. The account must be non-null for
     * the log.
     */
    static class ClearPasswordHook extends MethodHook {

        private static final String TAG = LogTags.forClass(ClearPasswordHook.class);

        @Override
        public String getMethodName() {
            return "clearPassword";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            Logger
                .d(TAG, "clearPassword was call, account=" + account.toString());
            accountService.clearPassword(account);
            return 0;
        }
    }

    /**
     * Passes the password to accountService.setPassword. The log line carries only the account,
     * never the password.
     */
    static class SetPasswordHook extends MethodHook {

        private static final String TAG = LogTags.forClass(SetPasswordHook.class);

        @Override
        public String getMethodName() {
            return "setPassword";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            String password = (String) args[1];
            Logger.d(TAG,
                "setPassword was call, account=" + account.toString());

            accountService.setPassword(account,password);
            return 0;
        }
    }

    /**
     * Token type and token go to accountService.setAuthToken. Only the account and token type are
     * logged, not the token itself.
     */
    static class SetAuthTokenHook extends MethodHook {

        private static final String TAG = LogTags.forClass(SetAuthTokenHook.class);

        @Override
        public String getMethodName() {
            return "setAuthToken";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            String authTokenType = (String) args[1];
            String authToken = (String) args[2];
            Logger.d(TAG,
                "setAuthToken was call, account=" + account.toString() + "; authTokenType=" + authTokenType);
            accountService.setAuthToken(account,authTokenType,authToken);
            return 0;
        }
    }

    /**
     * Returns whatever token accountService.peekAuthToken yields, null included, without
     * forwarding to the proxied method.
     */
    static class PeekAuthTokenHook extends MethodHook {

        private static final String TAG = LogTags.forClass(PeekAuthTokenHook.class);

        @Override
        public String getMethodName() {
            return "peekAuthToken";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            String authTokenType = (String) args[1];
            Logger.d(TAG,
                "peekAuthToken was call, account=" + account.toString() + "authTokenType=" + authTokenType);
            return accountService.peekAuthToken(account,authTokenType);
        }
    }

    /**
     * Takes (accountType, authToken) with no Account object, so a null argument only prints as
     * null in the log instead of throwing. Only the type is logged.
     */
    static class InvalidateAuthTokenHook extends MethodHook {

        private static final String TAG = LogTags.forClass(InvalidateAuthTokenHook.class);

        @Override
        public String getMethodName() {
            return "invalidateAuthToken";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            String accountType = (String) args[0];
            String authToken = (String) args[1];
            Logger.d(TAG,
                "invalidateAuthToken was call, accountType=" + accountType);
            accountService.invalidateAuthToken(accountType,authToken);
            return 0;
        }
    }

    /**
     * Pass-through like the shared-account hooks. It reads (response, account, fromUserId,
     * toUserId), logs the account and both user ids, then forwards the untouched args array. The
     * forwarded result is discarded and 0 is returned.
     */
    static class CopyAccountToUserHook extends MethodHook {

        private static final String TAG = LogTags.forClass(CopyAccountToUserHook.class);

        @Override
        public String getMethodName() {
            return "copyAccountToUser";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            try {
                // The response is cast but not passed anywhere by this hook itself; it reaches the
                // target only as part of args.
                IAccountManagerResponse response = (IAccountManagerResponse) args[0];
                Account account = (Account) args[1];
                int fromUserId = (Integer) args[2];
                int toUserId = (Integer) args[3];

                Logger.d(TAG,
                    "copyAccountToUser was call, account=" + account.toString() + ";from=" + fromUserId + "; "
                        + "to=" + toUserId);
                method.invoke(proxy, args);
                return 0;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Returns accountService.removeAccountExplicitly's result directly, after logging the account,
     * which must therefore be non-null.
     */
    static class RemoveAccountExplicitlyHook extends MethodHook {

        private static final String TAG = LogTags.forClass(RemoveAccountExplicitlyHook.class);

        @Override
        public String getMethodName() {
            return "removeAccountExplicitly";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            Logger.d(TAG,
                "removeAccountExplicitly was call, account=" + account.toString());
            return accountService.removeAccountExplicitly(account);
        }
    }

    /**
     * Served by the same accountService.removeAccount call as RemoveAccountHook, with identical
     * argument slots. The two hooks differ only in the matched name and the log tag.
     */
    static class RemoveAccountAsUserHook extends MethodHook {

        private static final String TAG = LogTags.forClass(RemoveAccountAsUserHook.class);

        @Override
        public String getMethodName() {
            return "removeAccountAsUser";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            boolean expectActivityLaunch = (Boolean) args[2];

            Logger.d(TAG,
                "removeAccountAsUser was call, account=" + account.toString() + ";expectActivityLaunch="
                    + expectActivityLaunch);
            accountService.removeAccount(response,account,expectActivityLaunch);
            return 0;
        }
    }

    /**
     * Args are (response, account, expectActivityLaunch). The outcome goes to accountService with
     * the response, and the hook returns 0.
     */
    static class RemoveAccountHook extends MethodHook {

        private static final String TAG = LogTags.forClass(RemoveAccountHook.class);

        @Override
        public String getMethodName() {
            return "removeAccount";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            boolean expectActivityLaunch = (Boolean) args[2];

            Logger.d(TAG,
                "removeAccount was call, account=" + account.toString() + ";expectActivityLaunch="
                    + expectActivityLaunch);
            accountService.removeAccount(response,account,expectActivityLaunch);
            return 0;
        }
    }

    /**
     * Maps onto the same accountService.addAccountExplicitly as AddAccountExplicitlyHook and reads
     * only the first three args. It writes no log line, so a null account is passed on rather than
     * failing here.
     */
    static class AddAccountExplicitlyWithVisibilityHook extends MethodHook {

        private static final String TAG = LogTags.forClass(AddAccountExplicitlyWithVisibilityHook.class);

        @Override
        public String getMethodName() {
            return "addAccountExplicitlyWithVisibility";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            String password = (String) args[1];
            Bundle extras = (Bundle) args[2];

            return accountService.addAccountExplicitly(account,password,extras);
        }
    }

    /**
     * Logs the account and returns accountService.addAccountExplicitly's result directly. A null
     * account throws at the log line.
     */
    static class AddAccountExplicitlyHook extends MethodHook {

        private static final String TAG = LogTags.forClass(AddAccountExplicitlyHook.class);

        @Override
        public String getMethodName() {
            return "addAccountExplicitly";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            String password = (String) args[1];
            Bundle extras = (Bundle) args[2];

            Logger
                .d(TAG, "addAccountExplicitly was call, account=" + account.toString());
            return accountService.addAccountExplicitly(account,password,extras);
        }
    }

    /**
     * Looks up a single account by type and features. features may be null, since Arrays.toString
     * tolerates it. The response goes to accountService and 0 is returned.
     */
    static class GetAccountByTypeAndFeaturesHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetAccountByTypeAndFeaturesHook.class);

        @Override
        public String getMethodName() {
            return "getAccountByTypeAndFeatures";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String[] features = (String[]) args[2];

            Logger.d(TAG,
                "getAccountByFeatures was call, accountType=" + accountType + ";features="
                    + Arrays.toString(features));
            accountService.getAccountByTypeAndFeatures(response,accountType,features);
            return 0;
        }
    }

    /**
     * Plural counterpart of the previous hook, with the same (response, accountType, features)
     * slots, delegating to accountService.getAccountsByFeatures.
     */
    static class GetAccountsByFeaturesHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetAccountsByFeaturesHook.class);

        @Override
        public String getMethodName() {
            return "getAccountsByFeatures";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String[] features = (String[]) args[2];

            Logger
                .d(TAG, "getAccountsByFeatures was call, accountType=" + accountType + ";features="
                    + Arrays.toString(features));
            accountService.getAccountsByFeatures(response,accountType,features);

            return 0;
        }
    }

    /**
     * Feature check for one account. The answer is not the return value, which is fixed at 0. The
     * account must be non-null for the log.
     */
    static class HasFeaturesHook extends MethodHook {

        private static final String TAG = LogTags.forClass(HasFeaturesHook.class);

        @Override
        public String getMethodName() {
            return "hasFeatures";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String[] features = (String[]) args[2];

            Logger.d(TAG,
                "hasFeatures was call, account=" + account.toString() + "features=" + Arrays
                    .toString(features));
            accountService.hasFeatures(response,account,features);
            return 0;
        }
    }

    /**
     * Reads only args[0] as the account type and consults nothing else in the array. The lookup is
     * therefore the same as GetAccountsHook's.
     */
    static class GetAccountsAsUserHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetAccountsAsUserHook.class);

        @Override
        public String getMethodName() {
            return "getAccountsAsUser";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            String accountType = (String) args[0];
            Logger
                .d(TAG, "getAccountsAsUser was call, accountType=" + accountType);
            return accountService.getAccounts(accountType);
        }
    }

    static class GetAccountsByTypeForPackageHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetAccountsByTypeForPackageHook.class);

        @Override
        public String getMethodName() {
            return "getAccountsByTypeForPackage";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {

            String accountType = (String) args[0];
            String packageName = (String) args[1];
            Logger.d(TAG,
                "getAccountsByTypeForPackage was call, packageName=" + packageName + "; type=" + accountType);
            // packageName reaches only the log line. The lookup here is by type alone, identical
            // to getAccounts.
            return accountService.getAccounts(accountType);
        }
    }

    static class GetAccountsForPackageHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetAccountsForPackageHook.class);

        @Override
        public String getMethodName() {
            return "getAccountsForPackage";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            String packageName = (String) args[0];

            Logger.d(TAG,
                "getAccountsForPackage was call, packageName=" + packageName);
            // The (String) cast fixes which getAccounts overload receives the null. The package
            // name read above is only logged.
            return accountService.getAccounts((String) null);
        }
    }

    /**
     * Returns accountService.getAccounts for the type in args[0]. A null type is passed through as
     * null.
     */
    static class GetAccountsHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetAccountsHook.class);

        @Override
        public String getMethodName() {
            return "getAccounts";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            String accountType = (String) args[0];

            Logger.d(TAG,
                "getAccounts was call, accountType=" + accountType);
            return accountService.getAccounts(accountType);
        }
    }

    /**
     * Ignores args entirely and returns accountService.getAuthenticatorTypes().
     */
    static class GetAuthenticatorTypesHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetAuthenticatorTypesHook.class);

        @Override
        public String getMethodName() {
            return "getAuthenticatorTypes";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Logger.d(TAG, "getAuthenticatorTypes was call");
            return accountService.getAuthenticatorTypes();
        }
    }

    /**
     * Returns accountService.getUserData for (account, key). Both appear in the log, so the
     * account must be non-null.
     */
    static class GetUserDataHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetUserDataHook.class);

        @Override
        public String getMethodName() {
            return "getUserData";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            String key = (String) args[1];
            Logger.d(TAG, "getUserData, key:" + key + "; account:" + account.toString());
            return accountService.getUserData(account,key);
        }

    }

    /**
     * Returns the stored password from accountService. Only the account appears in the log, not
     * the returned value.
     */
    static class GetPasswordHook extends MethodHook {

        private static final String TAG = LogTags.forClass(GetPasswordHook.class);

        @Override
        public String getMethodName() {
            return "getPassword";
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            Account account = (Account) args[0];
            Logger
                .d(TAG, "getPassword account=" + account.toString());

            return accountService.getPassword(account);
        }

    }
}
