/*
 * Runs a cloned guest's AccountManager calls from the clone's side. GuestHarness installs and
 * launches the guest, and each test idles before it reads a future. The empty shadow keeps the
 * framework's AccountManager code in place of Robolectric's own, so calls go to the "account"
 * service. The tests expect LoginAuthenticatorService to add accounts from a name and password,
 * issue tokens, answer feature checks, refuse logins without a password, and reject a rename onto
 * a name already in use.
 */
package com.seltatra.gaia.guest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.os.Bundle;

import com.example.guest.LoginAuthenticatorService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

/** A clone's own AccountManager calls that its own authenticator answers. */
@Config(shadows = CloneAccountTest.FrameworkAccountManager.class)
public class CloneAccountTest extends GuestHarness {

    /** The framework's AccountManager, which asks the "account" service (Robolectric's keeps accounts itself). */
    @Implements(AccountManager.class)
    public static class FrameworkAccountManager {
    }

    /** The clone's AccountManager, in its process. */
    private AccountManager cloneAccounts() throws Exception {
        // The guest is installed under the name guest and launched before AccountManager.get, so
        // the manager is built on the clone's application context.
        install(GUEST, "guest");
        launch(GUEST);
        // The authenticator lets in only callers with this permission, as the system's account manager has it.
        shadowOf(host).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // The clone's application context gives the AccountManager of the clone's process, not the
        // host's.
        return AccountManager.get(guestApplication());
    }

    @Test
    public void cloneAddsItsAccountThroughItsAuthenticatorAndGetsItsToken() throws Exception {
        AccountManager accounts = cloneAccounts();
        Bundle options = new Bundle();
        options.putString("name", "me");
        options.putString("password", "pw");
        // The options carry the name and password. The answer carries the account name back. A
        // later getAuthToken for token type full is expected to give full:pw, and peekAuthToken
        // then finds that token stored.
        AccountManagerFuture<Bundle> added = accounts.addAccount(LoginAuthenticatorService.TYPE, null, null, options,
                null, null, null);
        // The futures are answered by queued work, so idle runs that work before getResult is
        // read.
        idle();
        assertEquals("me", added.getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
        Account account = new Account("me", LoginAuthenticatorService.TYPE);
        AccountManagerFuture<Bundle> token = accounts.getAuthToken(account, "full", null, (Activity) null, null, null);
        idle();
        assertEquals("full:pw", token.getResult().getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("full:pw", accounts.peekAuthToken(account, "full"));
    }

    @Test
    public void cloneFeatureChecksAreAnsweredByItsAuthenticator() throws Exception {
        AccountManager accounts = cloneAccounts();
        Account me = new Account("me", LoginAuthenticatorService.TYPE);
        // Both accounts have the authenticator's type, but only me gets user data pro set to 1.
        // hasFeatures and getAccountsByTypeAndFeatures are expected to agree: true for me, and a
        // result of me alone.
        accounts.addAccountExplicitly(me, "pw", null);
        accounts.addAccountExplicitly(new Account("you", LoginAuthenticatorService.TYPE), "pw", null);
        accounts.setUserData(me, "pro", "1");
        AccountManagerFuture<Boolean> has = accounts.hasFeatures(me, new String[]{"pro"}, null, null);
        AccountManagerFuture<Account[]> pros = accounts.getAccountsByTypeAndFeatures(LoginAuthenticatorService.TYPE,
                new String[]{"pro"}, null, null);
        idle();
        assertTrue(has.getResult());
        assertArrayEquals(new Account[]{me}, pros.getResult());
    }

    @Test
    public void loginTheAuthenticatorRefusesReachesTheCallersError() throws Exception {
        // An empty options bundle has no password, so the authenticator refuses. getResult then
        // throws AuthenticatorException carrying the authenticator's message.
        AccountManagerFuture<Bundle> added = cloneAccounts().addAccount(LoginAuthenticatorService.TYPE, null, null,
                new Bundle(), null, null, null);
        idle();
        assertEquals("no password", assertThrows(AuthenticatorException.class, added::getResult).getMessage());
    }

    @Test
    public void renameOntoAnExistingNameChangesNothing() throws Exception {
        AccountManager accounts = cloneAccounts();
        Account ann = new Account("ann", LoginAuthenticatorService.TYPE);
        Account bob = new Account("bob", LoginAuthenticatorService.TYPE);
        accounts.addAccountExplicitly(ann, "a", null);
        accounts.addAccountExplicitly(bob, "b", null);
        accounts.setAuthToken(ann, "full", "t");
        // Renaming bob to ann, a name already taken, fails the future with
        // IllegalArgumentException. The checks after it show that both passwords and ann's token
        // are untouched.
        AccountManagerFuture<Account> renamed = accounts.renameAccount(bob, "ann", null, null);
        idle();
        assertThrows(IllegalArgumentException.class, renamed::getResult);
        assertEquals("a", accounts.getPassword(ann));
        assertEquals("t", accounts.peekAuthToken(ann, "full"));
        assertEquals("b", accounts.getPassword(bob));
    }
}
