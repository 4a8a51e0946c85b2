/*
 * Tests the guest side of a stub process under Robolectric. The supervisor's services are dynamic
 * proxies that store each call's arguments under the method name in calls and reply from answers;
 * a ServiceFetcher injected by reflection reaches them. The tests cover the init handshake through
 * GuestInitializerProvider, LaunchMessageCallback turning a stub activity launch into the guest's
 * own launch, and bindIfNeeded returning when no bind follows. ClientEnvironment and the client
 * singletons last for the whole JVM, so tearDown resets each piece of state the tests change.
 */
package com.seltatra.gaia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.window.ActivityWindowInfo;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.hook.activity.LaunchMessageCallback;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.ipc.ActivityResolver;
import com.seltatra.gaia.client.ipc.ServiceFetcher;
import com.seltatra.gaia.client.stub.GuestInitializerProvider;
import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.fetcher.IServiceFetcher;
import com.seltatra.gaia.server.interfaces.IActivityService;
import com.seltatra.gaia.server.interfaces.IPackageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** A stub process the supervisor initialises as a guest, and a guest activity launched in it. */
@RunWith(RobolectricTestRunner.class)
public class GuestProcessTest {

    private static final String GUEST = "com.guest.app";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by method name, so a second call to the same method overwrites the arguments of the
     * first.
     */
    private final Map<String, Object[]> calls = new HashMap<>();
    private final Map<String, Object> answers = new HashMap<>();

    /**
     * Builds a local binder whose attached interface is a proxy of the given type. asBinder
     * returns that binder, so the proxy and binder map to each other; every other method records
     * its arguments and replies from answers.
     */
    private IBinder engineService(Class<?> type) {
        Binder binder = new Binder();
        IInterface service = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    calls.put(method.getName(), args);
                    return answers.get(method.getName());
                });
        // Attaching under the interface name lets queryLocalInterface hand the proxy straight back
        // when asInterface looks up that descriptor.
        binder.attachInterface(service, type.getName());
        return binder;
    }

    private static void fetchFrom(Map<String, IBinder> engine) {
        // Swaps in the fetcher that ServiceFetcher holds, so each service lookup by name reads
        // from engine. checkToken returns the token unchanged.
        ReflectionHelpers.setStaticField(ServiceFetcher.class, "fetcher", new IServiceFetcher.Stub() {
            @Override
            public IBinder getService(String name) {
                return engine.get(name);
            }

            @Override
            public String checkToken(String token) {
                return token;
            }
        });
    }

    @After
    public void tearDown() {
        // Returns the process to the host's own name and detaches the guest identity the tests
        // attached.
        ClientEnvironment.get().init(app, app.getPackageName());
        ClientEnvironment.get().attachProcess(null, null, 0, -1);
        ReflectionHelpers.setStaticField(ServiceFetcher.class, "fetcher", null);
        // Drops the service each client singleton keeps in its holder, so the next test fetches
        // its own.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ActivityRecordManager.get(), "service"), "service", null);
        ReflectionHelpers.setField(ReflectionHelpers.getField(ActivityResolver.get(), "service"), "service", null);
        GuestClientThread guest = GuestClientThread.getInstance();
        ReflectionHelpers.setField(guest, "boundAppData", null);
        // Reopens the bind gate; the launch test sets it to 2 together with boundAppData.
        ReflectionHelpers.setField(ReflectionHelpers.getField(guest, "bindGate"), "state", 0);
    }

    /**
     * The extras an init_process call carries: process name, guest package, vuid, and vpid 3.
     */
    private static Bundle request(String processName, int vuid) {
        Bundle extras = new Bundle();
        extras.putString("GaiaKey@_process_name_", processName);
        extras.putString("GaiaKey@_package_name_", GUEST);
        extras.putInt("GaiaKey@_vuid_", vuid);
        extras.putInt("GaiaKey@_vpid_", 3);
        return extras;
    }

    @Test
    public void initProcessReturnsTheGuestClientAndKeepsAGivenIdentity() {
        // Names this the p3 stub process, matching the Guest3 provider built next.
        ClientEnvironment.get().init(app, app.getPackageName() + ":p3");
        GuestInitializerProvider provider =
                Robolectric.buildContentProvider(GuestInitializerProvider.Guest3.class).create().get();

        // The first call adopts the requested identity: the reply reports no change, and the
        // environment now has the guest's process name and vuid.
        Bundle result = provider.call("_GAIA|_init_process_", null, request(GUEST, 10077));
        assertSame(GuestClientThread.getInstance().asBinder(), result.getBinder("GaiaKey@_guest_client_"));
        assertFalse(result.getBoolean("GaiaKey@_guest_process_changed_"));
        assertEquals(GUEST, ClientEnvironment.get().getProcessName());
        assertEquals(10077, ClientEnvironment.get().getVuid());

        // Asked to become another process, it refuses and names the identity it has.
        result = provider.call("_GAIA|_init_process_", null, request(GUEST + ":remote", 10078));
        assertTrue(result.getBoolean("GaiaKey@_guest_process_changed_"));
        assertEquals(GUEST, result.getString("GaiaKey@_process_name_"));
        assertEquals(10077, result.getInt("GaiaKey@_vuid_"));
        // Checked after the refusal as well, so the refused request changed nothing in the
        // environment.
        assertEquals(10077, ClientEnvironment.get().getVuid());
    }

    @Test
    public void stubLaunchBecomesTheGuestActivityLaunch() throws Exception {
        // The supervisor's services, as ServiceFetcher reaches them.
        Map<String, IBinder> engine = new HashMap<>();
        engine.put("package", engineService(IPackageService.class));
        engine.put("activity", engineService(IActivityService.class));
        fetchFrom(engine);
        ActivityInfo guestInfo = new ActivityInfo();
        guestInfo.packageName = GUEST;
        guestInfo.processName = GUEST;
        guestInfo.name = GUEST + ".MainActivity";
        // The package service answers getActivityInfo with this object, and the launch must put
        // this exact object into the item.
        answers.put("getActivityInfo", guestInfo);
        // This process has bound the guest app already (loading its code is beyond the host here).
        GuestClientThread guest = GuestClientThread.getInstance();
        // BoundAppData is an inner class, so its constructor takes the enclosing
        // GuestClientThread. It is given the host's own LoadedApk.
        Object bound = ReflectionHelpers.callConstructor(
                Class.forName(GuestClientThread.class.getName() + "$BoundAppData"),
                ClassParameter.from(GuestClientThread.class, guest));
        ReflectionHelpers.setField(bound, "loadedApk", ReflectionHelpers.getField(app, "mLoadedApk"));
        ReflectionHelpers.setField(guest, "boundAppData", bound);
        // Set together with boundAppData, so the gate state and the bound data agree that the
        // guest is bound.
        ReflectionHelpers.setField(ReflectionHelpers.getField(guest, "bindGate"), "state", 2);

        ComponentName target = new ComponentName(GUEST, GUEST + ".MainActivity");
        Intent targetIntent = new Intent().setComponent(target);
        Intent stubIntent = new Intent().setClassName(app, "com.seltatra.gaia.client.stub.StubActivity$C3");
        // The RemoteIntent carries the record id, the guest intent, its component and the value 2.
        // The 2 reappears as the third argument of getActivityInfo.
        new RemoteIntent("uuid-1", targetIntent, target, 2).writeTo(stubIntent);
        Binder token = new Binder();
        // Built with a fresh token, which the record sent through addActivityRecord must carry.
        LaunchActivityItem item = LaunchActivityItem.obtain(token, stubIntent, 0, new ActivityInfo(),
                new Configuration(), new Configuration(), 0, null, null, 0, null, null, null, null, null,
                false, null, null, null, null, false, null, null, new ActivityWindowInfo());
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem(item);

        LaunchMessageCallback callback = new LaunchMessageCallback(null);
        callback.nextSequence();
        Message msg = Message.obtain(null, ActivityThreadN.Util.EXECUTE_TRANSACTION, transaction);
        // Returning false leaves the message to the framework's own handler, which then sees the
        // rewritten item.
        assertFalse(callback.handleMessage(msg));

        // The item is changed in place: its intent now names the guest component, and its info is
        // the package service's answer.
        assertEquals(target, ((Intent) ReflectionHelpers.getField(item, "mIntent")).getComponent());
        assertSame(guestInfo, ReflectionHelpers.getField(item, "mInfo"));
        assertEquals(target, calls.get("getActivityInfo")[0]);
        assertEquals(2, calls.get("getActivityInfo")[2]);
        // The record carries the RemoteIntent's id, the launch token, and the guest intent as its
        // fourth argument.
        Object[] record = calls.get("addActivityRecord");
        assertEquals("uuid-1", record[0]);
        assertSame(token, record[1]);
        assertEquals(target, ((Intent) record[3]).getComponent());
    }

    @Test
    public void aThreadWaitingForTheBindGoesOnWhenNoBindFollows() throws Exception {
        Map<String, IBinder> engine = new HashMap<>();
        engine.put("activity", engineService(IActivityService.class));
        fetchFrom(engine);
        answers.put("bindGuest", -1);
        // The supervisor refuses the guest; the engine's own package is never bound.
        for (String pkg : new String[]{GUEST, LogTags.HOST_PACKAGE}) {
            // bindIfNeeded may wait for a bind, so each call runs on its own daemon thread; a hang
            // then can't keep the JVM alive.
            Thread waiter = new Thread(() -> GuestClientThread.getInstance().bindIfNeeded(pkg, pkg));
            waiter.setDaemon(true);
            waiter.start();
            // Up to 20 rounds of 100 ms, about two seconds, idling the main looper each round in
            // case the call posts work there.
            for (int i = 0; i < 20 && waiter.isAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                waiter.join(100);
            }
            // The package is the failure message, so a failure shows which of the two calls kept
            // waiting.
            assertFalse(pkg, waiter.isAlive());
        }
    }
}
