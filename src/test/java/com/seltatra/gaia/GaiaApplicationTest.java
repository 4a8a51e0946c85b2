/*
 * Checks under Robolectric that the application is GaiaApplication and that ClientEnvironment
 * classifies processes by name. The default process counts as the host. The process declared for
 * the supervisor's service provider counts as the supervisor. The process of a guest provider
 * counts as a guest, and its vpid is taken from that process. Both guest stubs named for that vpid
 * must run in the same process.
 */
package com.seltatra.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.seltatra.gaia.client.invocation.ClientEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GaiaApplicationTest {

    @Test
    public void applicationSetsUpTheEngineAsTheHostProcess() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GaiaApplication);
        ClientEnvironment env = ClientEnvironment.get();
        assertTrue(env.isHostProcess());
        assertFalse(env.isSupervisorProcess());
        assertFalse(env.isGuestProcess());
    }

    @Test
    public void manifestProcessesAreTheKindsTheEngineTellsApart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ClientEnvironment env = ClientEnvironment.get();

        // init reclassifies from the name it is given. The name is read from the manifest, so the
        // test follows whatever process the provider declares.
        env.init(app, pm.resolveContentProvider("com.app.hider.master.vault.dialer.gaia.service.GServiceProvider", 0).processName);
        assertTrue(env.isSupervisorProcess());

        String guestProcess = pm.resolveContentProvider("com.app.hider.master.vault.dialer.guest.p5", 0).processName;
        env.init(app, guestProcess);
        assertTrue(env.isGuestProcess());
        assertFalse(env.isSupervisorProcess());
        // The p5 provider's process yields vpid 5, the number the next two checks pass to LogTags.
        assertEquals(5, env.getVpidSource());
        // The stubs LogTags names for vpid 5 run in that same process.
        assertEquals(guestProcess, pm.getActivityInfo(new ComponentName(app, LogTags.activityStubName(5)), 0).processName);
        assertEquals(guestProcess, pm.getActivityInfo(new ComponentName(app, LogTags.dialogStubName(5)), 0).processName);
    }
}
