/*
 * Serves an AbstractAccountAuthenticator through the service's bind so the account manager can
 * call it. addAccount stores a new account with the name and password from its options and reports
 * the account's name and type, or returns an error bundle when no password is given. getAuthToken
 * builds its token from the requested token type and the stored password. hasFeatures looks in the
 * account's user data. The remaining callbacks return null.
 */
package com.example.guest;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The guest's account authenticator: it adds the account its options name, with their password
 * (refused without one), gives a token made of the token type and the password, and says an
 * account has a feature when its user data holds that key.
 */
public class LoginAuthenticatorService extends Service {
    public static final String TYPE = "com.example.guest.account";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new Authenticator; it keeps nothing but the context, so separate
        // instances behave the same.
        return new Authenticator(this).getIBinder();
    }

    static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Shared by addAccount and getAuthToken: the name and type are the keys the account
         * manager reads to identify the account a result is about.
         */
        private static Bundle result(Account account) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            return result;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // With no password option no account is created, and the error code and message are
            // returned instead of a name and type.
            if (options.getString("password") == null) {
                Bundle refused = new Bundle();
                refused.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                refused.putString(AccountManager.KEY_ERROR_MESSAGE, "no password");
                return refused;
            }
            Account account = new Account(options.getString("name"), accountType);
            // The boolean that addAccountExplicitly returns is not checked, so the name-and-type
            // bundle is returned whether or not the account was added.
            AccountManager.get(context).addAccountExplicitly(account, options.getString("password"), null);
            return result(account);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            Bundle result = result(account);
            // Token type, a colon, then the stored password: type "read" with password "pw" gives
            // "read:pw", and a missing password shows as "null".
            result.putString(AccountManager.KEY_AUTHTOKEN, authTokenType + ":" + AccountManager.get(context).getPassword(account));
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Only features[0] is consulted: true when the account's user data has any value under
            // that key. Further requested features are not checked.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                    AccountManager.get(context).getUserData(account, features[0]) != null);
            return result;
        }
    }
}
