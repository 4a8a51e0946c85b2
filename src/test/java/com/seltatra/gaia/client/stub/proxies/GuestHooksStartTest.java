package com.seltatra.gaia.client.stub.proxies;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import com.seltatra.gaia.GaiaApplication;
import com.seltatra.gaia.client.hook.alarm.AlarmManagerHook;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.invocation.InvocationStubManager;
import com.seltatra.gaia.client.stub.proxies.display.DisplayHook;
import com.seltatra.gaia.client.stub.proxies.power.PowerManagerHook;
import com.seltatra.gaia.client.stub.proxies.syscall.SyscallHook;
import com.seltatra.gaia.hook.clipboard.ClipboardHook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A guest stub process starting as Android starts it: its Application registers the guest's hooks
 * and installs them. Its own sandbox (instrumentedPackages), as the hooks it installs stay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.seltatra.gaia.client.stub.proxies")
public class GuestHooksStartTest {

    @Test
    public void guestProcessInstallsItsHooksAndReportsTheOnesThisHostLacks() {
        Application host = RuntimeEnvironment.getApplication();
        // A new process: its hook manager not yet set up, its OS process name a guest stub's.
        ReflectionHelpers.setStaticField(InvocationStubManager.class, "initialized", false);
        ReflectionHelpers.setStaticField(InvocationStubManager.class, "instance",
                ReflectionHelpers.callConstructor(InvocationStubManager.class));
        Object bound = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mBoundApplication");
        ReflectionHelpers.setField(bound, "processName", host.getPackageName() + ClientEnvironment.GUEST_PROCESS_PREFIX + 3);

        ReflectionHelpers.callInstanceMethod(Application.class, new GaiaApplication(), "attach",
                ClassParameter.from(Context.class, host.getBaseContext()));

        InvocationStubManager stubs = InvocationStubManager.getInstance();
        assertTrue(ClientEnvironment.get().isGuestProcess());
        assertFalse(stubs.getHook(PowerManagerHook.class).isEnvBad());
        assertFalse(stubs.getHook(AlarmManagerHook.class).isEnvBad());
        assertFalse(stubs.getHook(ClipboardHook.class).isEnvBad());
        assertFalse(stubs.getHook(SyscallHook.class).isEnvBad());
        // Robolectric serves no "display" service: that hook alone fails, and is reported.
        assertTrue(stubs.getHook(DisplayHook.class).isEnvBad());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("HOOK_FAILED")
                && log.throwable != null && "no display service on this host".equals(log.throwable.getMessage())));
    }
}
