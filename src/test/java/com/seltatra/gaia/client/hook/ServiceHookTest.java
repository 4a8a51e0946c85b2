/*
 * Tests hooks that replace a system service's binder in the service manager's cache with one that
 * rewrites, answers or forwards calls. serve registers a dynamic proxy that records each call's
 * arguments by method name and returns, or throws, the answer set for it. hooked reads back the
 * binder the hook left in the cache. The tests cover the alarm, mount and clipboard hooks and a
 * hook whose service interface the host lacks. The After method undoes the move into a guest
 * process that the clipboard test makes.
 */
package com.seltatra.gaia.client.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.IAlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IClipboard;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.UserHandle;
import android.os.WorkSource;
import android.os.storage.IStorageManager;
import android.os.storage.StorageVolume;

import com.seltatra.gaia.client.hook.alarm.AlarmManagerHook;
import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.hook.base.ServiceHook;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.storage.mount.MountServiceProxy;
import com.seltatra.gaia.client.stub.proxies.download.DownloadHook;
import com.seltatra.gaia.hook.HookManager;
import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.victims.android.content.ClipboardManagerN;
import com.seltatra.gaia.naked.victims.android.os.ServiceManagerN;
import com.seltatra.gaia.os.AppPathProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Hooks installed over system services that stand-ins serve and record (what each service was
 * called with; what it answers or throws), reached the way the framework reaches them: through the
 * binder the hook caches under the service name.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHookTest {

    private static final String GUEST = "com.guest.app";
    /**
     * Keyed by method name: only the last call of each method is kept, and a missing key means the
     * service never saw that method.
     */
    private final Map<String, Object[]> calls = new HashMap<>();
    private final Map<String, Object> answers = new HashMap<>();

    private <T extends IInterface> void serve(String name, Class<T> type) {
        T service = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    calls.put(method.getName(), args);
                    // An exception stored as the answer is thrown instead of returned, so a test
                    // can check that the hook passes the service's own exception through.
                    Object answer = answers.get(method.getName());
                    if (answer instanceof RuntimeException) {
                        throw (RuntimeException) answer;
                    }
                    return answer;
                }));
        ShadowServiceManager.addBinderService(name, type, service);
    }

    private static IBinder hooked(String name) {
        return ServiceManagerN.G.sCache.get().get(name);
    }

    @Test
    public void alarmHookRewritesSetSwallowsSetTimeAndPassesTheRestThrough() throws Exception {
        serve(Context.ALARM_SERVICE, IAlarmManager.class);
        answers.put("getNextWakeFromIdleTime", 42L);
        SecurityException denied = new SecurityException("denied");
        answers.put("remove", denied);
        NakedStaticMethod<IInterface> asInterface =
                new NakedStaticMethod<>(IAlarmManager.Stub.class.getMethod("asInterface", IBinder.class));
        // The anonymous ServiceHook links the alarm service name and the stub's asInterface to
        // AlarmManagerHook, which wraps the original interface.
        new ServiceHook(Context.ALARM_SERVICE, asInterface) {
            @Override
            protected HookHandle<IInterface> createProxy(IInterface base) {
                return new AlarmManagerHook(base);
            }
        }.install();
        IAlarmManager alarms = IAlarmManager.Stub.asInterface(hooked(Context.ALARM_SERVICE));

        // set reaches the service with the host package in place of the guest's, and with null as
        // its tenth argument where a WorkSource was passed.
        alarms.set(GUEST, 0, 1L, 0L, 0L, 0, null, null, null, new WorkSource(), null);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), calls.get("set")[0]);
        assertNull(calls.get("set")[9]);
        assertFalse(alarms.setTime(1L));
        assertFalse(calls.containsKey("setTime"));
        // Calls the hook doesn't rewrite pass through unchanged: the answer 42 comes back, and
        // remove's SecurityException arrives as the same object.
        assertEquals(42L, alarms.getNextWakeFromIdleTime());
        try {
            alarms.remove(null, null);
            fail();
        } catch (SecurityException e) {
            assertSame(denied, e);
        }
    }

    @Test
    public void mountHookShowsTheSandboxAsThePrimaryVolumeAndMakesDirsItself() throws Exception {
        serve("mount", IStorageManager.class);
        // The service reports an unmounted volume at a path of its own.
        StorageVolume real = new StorageVolumeBuilder("primary", new File("/storage/real"), "real",
                UserHandle.SYSTEM, Environment.MEDIA_UNMOUNTED).build();
        answers.put("getVolumeList", new StorageVolume[]{real});
        new MountServiceProxy().install();
        IStorageManager storage = IStorageManager.Stub.asInterface(hooked("mount"));

        // The first volume returned is at the engine's sdcard directory and reports mounted, not
        // the unmounted volume the service gave.
        StorageVolume[] volumes = storage.getVolumeList(0, GUEST, 0);
        assertEquals(AppPathProvider.getSdcardDir(), volumes[0].getDirectory());
        assertEquals(Environment.MEDIA_MOUNTED, volumes[0].getState());
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a/b");
        // The hook creates a/b under the cache directory, parent included, in this process, and
        // mkdirs never reaches the service.
        storage.mkdirs(GUEST, dir.getPath());
        assertTrue(dir.isDirectory());
        assertFalse(calls.containsKey("mkdirs"));
    }

    @Test
    public void hookManagerInAGuestProcessHooksTheClipboardToAskAsTheHost() throws Exception {
        serve(Context.CLIPBOARD_SERVICE, IClipboard.class);
        Application app = RuntimeEnvironment.getApplication();
        // A process name that ends in the guest prefix and index 0 makes init classify this
        // process as a guest.
        ClientEnvironment.get().init(app, app.getPackageName() + ClientEnvironment.GUEST_PROCESS_PREFIX + 0);
        // Gives the process a guest identity with uid 10001 before HookManager installs its hooks.
        ClientEnvironment.get().attachProcess(GUEST, GUEST, 10001, 0);
        new HookManager().install();
        // a hook this host can't install is reported to the supervisor, which starts in this JVM
        ClientEnvironment.get().attachProcess(GUEST, GUEST, 10001, 0);
        // Reads the service field of the app's ClipboardManager, which now holds the hooked
        // interface.
        IClipboard clipboard = (IClipboard) ClipboardManagerN.O26.mService.get(
                app.getSystemService(ClipboardManager.class));

        clipboard.getPrimaryClip(GUEST, null, 0, 0);
        // getPrimaryClip goes out under the host package in place of the guest's.
        assertEquals(app.getPackageName(), calls.get("getPrimaryClip")[0]);
        clipboard.setPrimaryClip(null, "com.other.app", null, 0, 0);
        // A package other than the guest's is passed on as given.
        assertEquals("com.other.app", calls.get("setPrimaryClip")[1]);
    }

    @Test
    public void aServiceWhoseInterfaceThisHostLacksIsReportedMissing() {
        // install throws IllegalStateException with this message when the host lacks the interface
        // the hook needs.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new DownloadHook().install());
        assertEquals("no download service on this host", e.getMessage());
    }

    /** The environment is one per JVM: back to the host process the app starts as. */
    @After
    public void leaveTheGuestProcess() throws Exception {
        ClientEnvironment.get().attachProcess(null, null, 0, -1);
        // stubIndex is private, so it is reset by reflection to -1, the value the host process
        // runs with.
        Field stubIndex = ClientEnvironment.class.getDeclaredField("stubIndex");
        stubIndex.setAccessible(true);
        stubIndex.setInt(ClientEnvironment.get(), -1);
    }
}
