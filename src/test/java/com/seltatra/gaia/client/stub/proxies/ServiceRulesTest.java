/*
 * Checks, one test each, how the service hooks rewrite a guest's calls before those calls reach a
 * framework service. Each service is a dynamic proxy built by recorder; it stores the arguments of
 * each method's last call in calls and returns any value preset in answers. hooked registers such
 * a proxy with ShadowServiceManager, runs the hook's install, and takes the interface back out of
 * ServiceManager's cache, so test calls pass through the hook. engine points ServiceFetcher at a
 * recorder for one of the supervisor's services. enterTheGuestProcess makes this JVM stub process
 * 3, running com.guest.app as virtual user 2, and leaveTheGuestProcess undoes this for later
 * tests.
 */
package com.seltatra.gaia.client.stub.proxies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.IAccountManager;
import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.IActivityManager;
import android.app.usage.IStorageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ParceledListSlice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.IUserManager;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import com.seltatra.gaia.client.hook.activity.ActivityManagerProxy;
import com.seltatra.gaia.client.config.ClientConfig;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.ipc.ClientAccountManager;
import com.seltatra.gaia.client.ipc.ServiceFetcher;
import com.seltatra.gaia.client.stub.proxies.account.AccountManagerHook;
import com.seltatra.gaia.client.stub.proxies.notification.NotificationHook;
import com.seltatra.gaia.client.stub.proxies.storage.StorageHook;
import com.seltatra.gaia.client.stub.proxies.syscall.SyscallHook;
import com.seltatra.gaia.client.stub.proxies.user.UserManagerHook;
import com.seltatra.gaia.naked.victims.android.os.ServiceManagerN;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.fetcher.IServiceFetcher;
import com.seltatra.gaia.server.interfaces.IAccountService;
import com.seltatra.gaia.server.interfaces.IActivityService;
import com.seltatra.gaia.server.interfaces.ISettingService;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rules the service hooks carry, each on a framework service the hook installs on (served by a
 * stand-in that records what it was called with), in a guest process of virtual user 2.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    private static final String GUEST = "com.guest.app";
    /**
     * The virtual uid of user 2 for app id 10077. The tests compare it with Process.myUid to show
     * that the hooks turn the guest's uid into the host's.
     */
    private static final int VUID = GaiaUserHandle.getVuid(2, 10077);
    /**
     * Maps a method name to the argument array of that method's latest call. A later call to the
     * same method overwrites the entry, and the cancel tests rely on this. Every recorder shares
     * this one map.
     */
    private final Map<String, Object[]> calls = new HashMap<>();
    /**
     * Preset return values by method name, shared by every recorder. A put here is therefore seen
     * by whichever recorder serves that method, including the engine's setting service.
     */
    private final Map<String, Object> answers = new HashMap<>();
    private Application app;
    /**
     * The object held in the engine client's service field. It is kept so the After step can clear
     * its service field again.
     */
    private Object engineClient;

    /**
     * Answers asBinder with one Binder fixed for this proxy, and records every other call. When
     * the type is an IInterface, the binder is attached to the proxy under the type's name, so
     * queryLocalInterface on that binder returns this same proxy; engine and hooked both rely on
     * this.
     */
    private <T> T recorder(Class<T> type) {
        Binder binder = new Binder();
        T service = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    calls.put(method.getName(), args);
                    if (answers.containsKey(method.getName())) {
                        return answers.get(method.getName());
                    }
                    Class<?> r = method.getReturnType();
                    // Unboxing a null into an int or boolean return would throw, so those two
                    // return types get 0 and false.
                    return r == int.class ? 0 : r == boolean.class ? false : null;
                }));
        if (service instanceof IInterface) {
            binder.attachInterface((IInterface) service, type.getName());
        }
        return service;
    }

    /** The supervisor's service of that name, as ServiceFetcher reaches it. */
    private void engine(String name, IInterface service, Object client) {
        // The fetcher returns the service's binder only for the requested name and null for any
        // other name. Its own asBinder is a new Binder on each call.
        IServiceFetcher fetcher = (IServiceFetcher) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IServiceFetcher.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new Binder()
                                : name.equals(args[0]) ? service.asBinder() : null);
        // This static field makes every lookup through ServiceFetcher in this JVM use the fetcher
        // until the After step sets it back to null.
        ReflectionHelpers.setStaticField(ServiceFetcher.class, "fetcher", fetcher);
        engineClient = ReflectionHelpers.getField(client, "service");
        // engineClient is the object in the client's service field. Setting its own service field
        // to null means no binder from an earlier test remains there.
        ReflectionHelpers.setField(engineClient, "service", null);
    }

    /**
     * Registers the recorder under the name before install runs, then returns the local interface
     * of the binder that ServiceManager's cache holds after install. Each call the test makes on
     * it therefore passes the hook before the recorder sees it.
     */
    private <T extends IInterface> T hooked(String name, Class<T> type, SystemServiceHook hook) throws Exception {
        ShadowServiceManager.addBinderService(name, type, recorder(type));
        hook.install();
        IBinder binder = ServiceManagerN.G.sCache.get().get(name);
        return type.cast(binder.queryLocalInterface(type.getName()));
    }

    @Before
    public void enterTheGuestProcess() {
        app = RuntimeEnvironment.getApplication();
        // The process name is the host package, then GUEST_PROCESS_PREFIX, then stub index 3,
        // which is the form of a guest stub process name.
        ClientEnvironment.get().init(app, app.getPackageName() + ClientEnvironment.GUEST_PROCESS_PREFIX + 3);
        // Attaches the guest's package and process name, the virtual uid of user 2, and index 3.
        // These are the values the hooks compare a call's uid, package and user against.
        ClientEnvironment.get().attachProcess(GUEST, GUEST, VUID, 3);
    }

    @Test
    public void guestPackageAndUidBecomeTheHosts() throws Exception {
        IStorageStatsManager stats = hooked("storagestats", IStorageStatsManager.class, new StorageHook());
        // The guest's own uid and package reach the service as the host's. The second call, for
        // uid 1000 and another package, passes through unchanged, so only the guest's values are
        // rewritten.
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
        // User 2 is the guest's virtual user and reaches the service as the host's user id. User 7
        // is not the guest's, so it stays 7.
        users.getUserInfo(2);
        assertEquals(UserHandle.myUserId(), calls.get("getUserInfo")[0]);
        users.getUserInfo(7);
        assertEquals(7, calls.get("getUserInfo")[0]);
    }

    @Test
    public void guestAccountsComeFromTheEnginesAccountService() throws Exception {
        engine("account", recorder(IAccountService.class), ClientAccountManager.getInstance());
        IAccountManager accounts = hooked("account", IAccountManager.class, new AccountManagerHook());
        // getAccountsAsUser never reaches the framework service. The engine's account service
        // instead gets getAccounts with virtual user 2 and the type, so the clone sees the
        // engine's accounts.
        accounts.getAccountsAsUser("com.guest.type", 0, GUEST);
        assertArrayEquals(new Object[]{2, "com.guest.type"}, calls.get("getAccounts"));
        assertFalse(calls.containsKey("getAccountsAsUser"));
    }

    @Test
    public void guestNotificationIsPostedOnlyWhenTheModeShowsAll() throws Exception {
        engine("setting_mgr", recorder(ISettingService.class), ClientConfig.getInstance());
        INotificationManager nm = hooked("notification", INotificationManager.class, new NotificationHook());
        // The setting service recorder answers getNotifyMethod. With 1 the post is dropped. With 0
        // it is forwarded, and its user argument at index 5 is changed from the guest's user 2 to
        // the host's user.
        answers.put("getNotifyMethod", 1);
        nm.enqueueNotificationWithTag(GUEST, GUEST, null, 1, new Notification(), 2);
        assertFalse(calls.containsKey("enqueueNotificationWithTag"));
        answers.put("getNotifyMethod", 0);
        nm.enqueueNotificationWithTag(GUEST, GUEST, null, 1, new Notification(), 2);
        assertEquals(UserHandle.myUserId(), calls.get("enqueueNotificationWithTag")[5]);
    }

    @Test
    public void sameNotificationIdOfTwoClonesOrTwoUsersStaysApart() throws Exception {
        engine("setting_mgr", recorder(ISettingService.class), ClientConfig.getInstance());
        INotificationManager nm = hooked("notification", INotificationManager.class, new NotificationHook());
        // The same id 1 is posted by GUEST in user 2, by another package in user 2, and by GUEST
        // in user 3. The tag at argument index 2 that reaches the service differs each time, so
        // the set ends with 3 entries and no post replaces another.
        Set<Object> posted = new HashSet<>();
        String[] packages = {GUEST, "com.guest.other", GUEST};
        int[] users = {2, 2, 3};
        for (int i = 0; i < 3; i++) {
            ClientEnvironment.get().attachProcess(packages[i], packages[i], GaiaUserHandle.getVuid(users[i], 10077), 3);
            nm.enqueueNotificationWithTag(packages[i], packages[i], null, 1, new Notification(), users[i]);
            posted.add(calls.get("enqueueNotificationWithTag")[2]);
        }
        assertEquals(3, posted.size());
        // The process is still GUEST in user 3 from the last loop pass. Cancelling id 1 for user 3
        // must therefore carry the same rewritten tag as that last post.
        nm.cancelNotificationWithTag(GUEST, GUEST, null, 1, 3);
        assertEquals(calls.get("enqueueNotificationWithTag")[2], calls.get("cancelNotificationWithTag")[2]);
    }

    @Test
    public void cloneCancelAllLeavesTheOtherClonesAndUsersNotifications() throws Exception {
        engine("setting_mgr", recorder(ISettingService.class), ClientConfig.getInstance());
        INotificationManager nm = hooked("notification", INotificationManager.class, new NotificationHook());
        List<StatusBarNotification> posted = new ArrayList<>();
        String[] packages = {GUEST, "com.guest.other", GUEST};
        int[] users = {2, 2, 3};
        for (int i = 0; i < 3; i++) {
            ClientEnvironment.get().attachProcess(packages[i], packages[i], GaiaUserHandle.getVuid(users[i], 10077), 3);
            nm.enqueueNotificationWithTag(packages[i], packages[i], null, 1, new Notification(), users[i]);
            // Each recorded post becomes a StatusBarNotification in the host package, under the
            // tag the hook produced and with the host's uid and user. This is how the framework
            // would list it for the host.
            posted.add(new StatusBarNotification(app.getPackageName(), app.getPackageName(), 1,
                    (String) calls.get("enqueueNotificationWithTag")[2], Process.myUid(), 0, new Notification(),
                    Process.myUserHandle(), null, 0));
        }
        // The notification recorder returns this list for getAppActiveNotifications, so the hook
        // sees all three posts as the host's.
        answers.put("getAppActiveNotifications", new ParceledListSlice<>(posted));
        ClientEnvironment.get().attachProcess(GUEST, GUEST, VUID, 3);
        // Back in GUEST as user 2. The framework's cancel-all is never called, because it would
        // clear all three host posts. The hook is expected to cancel by tag instead.
        nm.cancelAllNotifications(GUEST, 2);
        assertFalse(calls.containsKey("cancelAllNotifications"));
        // The last one cancelled is the clone's own in user 2 (the recorder keeps each method's last call).
        assertEquals(posted.get(0).getTag(), calls.get("cancelNotificationWithTag")[2]);
    }

    @Test
    public void vendorBadgeBroadcastBecomesTheClonedAppsBadge() throws Exception {
        engine("activity", recorder(IActivityService.class), ActivityRecordManager.get());
        // ActivityManagerProxy wraps a recorder for IActivityManager, and getProxy gives the
        // object through which the guest's calls pass.
        IActivityManager am = (IActivityManager) new ActivityManagerProxy(recorder(IActivityManager.class)).getProxy();
        Intent badge = new Intent("com.oppo.unsettledevent").putExtra("pakeageName", GUEST).putExtra("number", 5);
        am.broadcastIntentWithFeature(null, null, badge, null, null, 0, null, null, null, null, null, -1, null,
                false, false, 0);
        // The vendor badge broadcast becomes a notifyBadger call on the engine's activity service,
        // with GUEST and count 5 taken from the extras, and is not broadcast. The com.guest.PING
        // intent after it is broadcast as usual.
        BadgerInfo info = (BadgerInfo) calls.get("notifyBadger")[0];
        assertEquals(GUEST, info.packageName);
        assertEquals(5, info.badgerCount);
        assertFalse(calls.containsKey("broadcastIntentWithFeature"));
        am.broadcastIntentWithFeature(null, null, new Intent("com.guest.PING"), null, null, 0, null, null, null,
                null, null, -1, null, false, false, 0);
        assertTrue(calls.containsKey("broadcastIntentWithFeature"));
    }

    @Test
    public void pathsIntoTheGuestsDataGoToItsSandbox() throws Exception {
        // fixApplicationInfo for user 2 fills dataDir with the guest's sandbox directory. The
        // rewritten paths below are checked against this value.
        ApplicationInfo sandbox = new ApplicationInfo();
        sandbox.packageName = GUEST;
        AppPathProvider.fixApplicationInfo(sandbox, 2);
        Os real = Libcore.os;
        // The recorder replaces Libcore.os before install, so the syscall hook sees the recorder
        // as the Os it sits in front of. The finally block restores the real Os, so later tests in
        // this JVM keep it.
        Libcore.os = recorder(Os.class);
        try {
            new SyscallHook().install();
            // A path under /data/user/0/com.guest.app becomes dataDir plus the rest, so /files/a
            // ends up as dataDir + "/files/a".
            Libcore.os.stat("/data/user/0/" + GUEST + "/files/a");
            assertEquals(sandbox.dataDir + "/files/a", calls.get("stat")[0]);
            // The first path is exactly the guest's data directory and becomes dataDir. The second
            // only starts with the same text followed by 2, so it is left as given.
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
        // Resets each thing the Before step and engine set: the static fetcher, the client's
        // service field, the attached guest (null package, uid 0, index -1), and stubIndex, which
        // is set to -1 by reflection.
        ReflectionHelpers.setStaticField(ServiceFetcher.class, "fetcher", null);
        if (engineClient != null) {
            ReflectionHelpers.setField(engineClient, "service", null);
        }
        ClientEnvironment.get().attachProcess(null, null, 0, -1);
        ReflectionHelpers.setField(ClientEnvironment.get(), "stubIndex", -1);
    }
}
