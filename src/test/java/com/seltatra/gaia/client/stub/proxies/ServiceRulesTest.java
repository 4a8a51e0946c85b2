package com.seltatra.gaia.client.stub.proxies;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.usage.IStorageStatsManager;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.IUserManager;
import android.os.Process;
import android.os.UserHandle;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.stub.proxies.storage.StorageHook;
import com.seltatra.gaia.client.stub.proxies.syscall.SyscallHook;
import com.seltatra.gaia.client.stub.proxies.user.UserManagerHook;
import com.seltatra.gaia.naked.victims.android.os.ServiceManagerN;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.os.GaiaUserHandle;

import libcore.io.Libcore;
import libcore.io.Os;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules the service hooks carry, each on a framework service the hook installs on (served by a
 * stand-in that records what it was called with), in a guest process of virtual user 2.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    private static final String GUEST = "com.guest.app";
    private static final int VUID = GaiaUserHandle.getVuid(2, 10077);
    private final Map<String, Object[]> calls = new HashMap<>();
    private Application app;

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    calls.put(method.getName(), args);
                    Class<?> r = method.getReturnType();
                    return r == int.class ? 0 : r == boolean.class ? false : null;
                }));
    }

    private <T extends IInterface> T hooked(String name, Class<T> type, SystemServiceHook hook) throws Exception {
        ShadowServiceManager.addBinderService(name, type, recorder(type));
        hook.install();
        IBinder binder = ServiceManagerN.G.sCache.get().get(name);
        return type.cast(binder.queryLocalInterface(type.getName()));
    }

    @Before
    public void enterTheGuestProcess() {
        app = RuntimeEnvironment.getApplication();
        ClientEnvironment.get().init(app, app.getPackageName() + ClientEnvironment.GUEST_PROCESS_PREFIX + 3);
        ClientEnvironment.get().attachProcess(GUEST, GUEST, VUID, 3);
    }

    @Test
    public void guestPackageAndUidBecomeTheHosts() throws Exception {
        IStorageStatsManager stats = hooked("storagestats", IStorageStatsManager.class, new StorageHook());
        stats.queryStatsForUid(null, VUID, GUEST);
        assertEquals(Process.myUid(), calls.get("queryStatsForUid")[1]);
        assertEquals(app.getPackageName(), calls.get("queryStatsForUid")[2]);
        stats.queryStatsForUid(null, 1000, "com.other.app");
        assertEquals(1000, calls.get("queryStatsForUid")[1]);
        assertEquals("com.other.app", calls.get("queryStatsForUid")[2]);
    }

    @Test
    public void guestVirtualUserBecomesTheHostsUser() throws Exception {
        IUserManager users = hooked("user", IUserManager.class, new UserManagerHook());
        users.getUserInfo(2);
        assertEquals(UserHandle.myUserId(), calls.get("getUserInfo")[0]);
        users.getUserInfo(7);
        assertEquals(7, calls.get("getUserInfo")[0]);
    }

    @Test
    public void pathsIntoTheGuestsDataGoToItsSandbox() throws Exception {
        ApplicationInfo sandbox = new ApplicationInfo();
        sandbox.packageName = GUEST;
        AppPathProvider.fixApplicationInfo(sandbox, 2);
        Os real = Libcore.os;
        Libcore.os = recorder(Os.class);
        try {
            new SyscallHook().install();
            Libcore.os.stat("/data/user/0/" + GUEST + "/files/a");
            assertEquals(sandbox.dataDir + "/files/a", calls.get("stat")[0]);
            Libcore.os.rename("/data/data/" + GUEST, "/data/data/" + GUEST + "2/x");
            assertEquals(sandbox.dataDir, calls.get("rename")[0]);
            assertEquals("/data/data/" + GUEST + "2/x", calls.get("rename")[1]);
        } finally {
            Libcore.os = real;
        }
    }

    /** The environment is one per JVM: back to the host process the app starts as. */
    @After
    public void leaveTheGuestProcess() {
        ClientEnvironment.get().attachProcess(null, null, 0, -1);
        ReflectionHelpers.setField(ClientEnvironment.get(), "stubIndex", -1);
    }
}
