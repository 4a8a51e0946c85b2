package com.seltatra.gaia.guest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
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

    @Test
    public void cloneAddsItsAccountThroughItsAuthenticatorAndGetsItsToken() throws Exception {
        install(GUEST, "guest");
        launch(GUEST);
        // The authenticator lets in only callers with this permission, as the system's account manager has it.
        shadowOf(host).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        AccountManager accounts = AccountManager.get(guestApplication());
        Bundle options = new Bundle();
        options.putString("name", "me");
        options.putString("password", "pw");
        AccountManagerFuture<Bundle> added = accounts.addAccount(LoginAuthenticatorService.TYPE, null, null, options,
                null, null, null);
        idle();
        assertEquals("me", added.getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
        Account account = new Account("me", LoginAuthenticatorService.TYPE);
        AccountManagerFuture<Bundle> token = accounts.getAuthToken(account, "full", null, (Activity) null, null, null);
        idle();
        assertEquals("full:pw", token.getResult().getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("full:pw", accounts.peekAuthToken(account, "full"));
    }
}
