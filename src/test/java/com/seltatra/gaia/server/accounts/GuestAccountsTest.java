/*
 * Runs account calls from inside a simulated clone process, through the hooked account service, to
 * the supervisor. The tests check that the authenticator type comes from the installed clone, and
 * that installing a second clone whose authenticator meta-data is not XML breaks neither the
 * install nor later lookups. They also check that an added account and its password come back
 * after the supervisor is set up again. Each test switches between host and clone with
 * attachProcess, and restarts the supervisor by clearing cached binders and setting up its
 * providers again.
 */
package com.seltatra.gaia.server.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.IAccountManager;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.stub.proxies.account.AccountManagerHook;
import com.seltatra.gaia.guest.GuestHarness;
import com.seltatra.gaia.naked.victims.android.os.ServiceManagerN;
import com.seltatra.gaia.server.GServiceProvider;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.SupervisorTest;
import com.seltatra.gaia.server.pm.AppInstallTest;
import com.seltatra.gaia.shortcut.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A clone's account calls, through the account service hooked in its process, to the supervisor's
 * "account" service.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestAccountsTest {

    private static final String GUEST = "com.example.guest";
    /**
     * The account type asserted as the first authenticator type the clone sees and used for the
     * account the clone adds.
     */
    private static final String TYPE = "com.example.guest.account";

    /** Back in the host process, with a new supervisor for each test. */
    @Before
    @After
    public void hostProcess() throws Exception {
        // Attaching with null package and process names returns the environment to the host, so a
        // clone attached in one test does not carry into the next.
        ClientEnvironment.get().attachProcess(null, null, 0, -1);
        // Reuses SupervisorTest's reset so that the facades fetch binders again from the next
        // supervisor.
        new SupervisorTest().forgetServices();
    }

    /** The supervisor comes up (again, as after a restart) with its providers. */
    private static void startSupervisor() throws Exception {
        // Cached binders are cleared first, so the facades reach these new providers rather than
        // the ones from before the restart.
        new SupervisorTest().forgetServices();
        Robolectric.setupContentProvider(Gaia32bit64bitProvider.class, "com.app.hider.master.vault.dialer._gaia_32bit_64bit_provider");
        Robolectric.setupContentProvider(GServiceProvider.class, GServiceProvider.SERVICE_NAME);
    }

    /** The clone's process (virtual user 0) with its account service hooked. */
    private static IAccountManager inTheClone() {
        ClientEnvironment.get().attachProcess(GUEST, GUEST, 10001, 0);
        // The binder is read from ServiceManager's cache only after the hook is installed, so
        // calls on the returned interface go through whatever the hook put there.
        new AccountManagerHook().install();
        return IAccountManager.Stub.asInterface(ServiceManagerN.G.sCache.get().get("account"));
    }

    @Test
    public void cloneSeesTheAccountTypeOfItsAuthenticator() throws Exception {
        startSupervisor();
        if (AppManager.getInstance().getAppInfo(GUEST, 0) != null) {
            AppManager.getInstance().uninstall(GUEST); // the supervisor outlives a test: its clone goes
        }
        assertTrue(AppManager.getInstance().installPackage(AppInstallTest.guestApk().getPath(), 68).isSuccess());
        // Asks for user 0's authenticator types from inside the clone; the first must be the
        // guest's TYPE.
        assertEquals(TYPE, inTheClone().getAuthenticatorTypes(0)[0].type);
    }

    @Test
    public void cloneWhoseAuthenticatorResourceIsNoXmlInstallsAndTheSupervisorStillWorks() throws Exception {
        startSupervisor();
        if (AppManager.getInstance().getAppInfo(GUEST, 0) != null) {
            AppManager.getInstance().uninstall(GUEST);
        }
        // guest2's authenticator meta-data names a string, not an XML file.
        assertTrue(AppManager.getInstance().installPackage(GuestHarness.apk("guest2").getPath(), 68).isSuccess());
        // The main guest is installed after guest2, so it shows that the supervisor still installs
        // apps once the unusual meta-data has been handled.
        assertTrue(AppManager.getInstance().installPackage(AppInstallTest.guestApk().getPath(), 68).isSuccess());
        // Going back to the host and restarting makes the lookup below run against a supervisor
        // that loaded both clones from stored state.
        hostProcess();
        startSupervisor();
        assertEquals(TYPE, inTheClone().getAuthenticatorTypes(0)[0].type);
        // Removes the second clone by the package name built here, so it is not left over for
        // later tests.
        AppManager.getInstance().uninstall(GUEST + "2");
    }

    @Test
    public void cloneAccountOutlivesASupervisorRestart() throws Exception {
        startSupervisor();
        Account account = new Account("me@example.com", TYPE);
        // The account is added from the clone with the guest's package name as the last argument.
        assertTrue(inTheClone().addAccountExplicitly(account, "pw", null, GUEST));
        // Host, then a new supervisor: what follows only passes if the account outlives that
        // restart.
        hostProcess();
        startSupervisor();
        IAccountManager accounts = inTheClone();
        // The same single account and its password come back through a freshly hooked clone after
        // the restart.
        assertArrayEquals(new Account[]{account}, accounts.getAccountsAsUser(TYPE, 0, GUEST));
        assertEquals("pw", accounts.getPassword(account));
    }
}
