package com.seltatra.gaia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
}
