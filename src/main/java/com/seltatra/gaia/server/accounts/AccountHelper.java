package com.seltatra.gaia.server.accounts;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.seltatra.gaia.server.pm.PackageCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The "account" service: the account authenticators the guest packages declare.
 */
public class AccountHelper {

    private static AccountHelper sInstance;

    private List<ResolveInfo> authenticators = new ArrayList<>();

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
     * Rescans the authenticator services of the installed guest packages.
     */
    public synchronized void refresh(String packageName) {
        authenticators = PackageCenter.get().queryIntentServices(new Intent("android.accounts.AccountAuthenticator"), null, 0, 0);
    }

    public void refreshAccounts(String packageName) {
        refresh(packageName);
    }
}
