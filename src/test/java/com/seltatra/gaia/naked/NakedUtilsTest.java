/*
 * Checks that the mirror classes bind to hidden framework members under Robolectric. Mirrors of
 * members the platform has are non-null and can be called. A mirror of an overload the platform
 * lacks stays null, while the class it belongs to still resolves.
 */
package com.seltatra.gaia.naked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.seltatra.gaia.naked.victims.android.app.ActivityOptionsN;
import com.seltatra.gaia.naked.victims.android.app.IServiceConnectionN;
import com.seltatra.gaia.naked.victims.android.bluetooth.IBluetoothManagerN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NakedUtilsTest {

    @Test
    public void mirrorBindsHiddenMembersAndCallsThem() {
        assertNotNull(ActivityOptionsN.J16.ctor);
        assertNotNull(ActivityOptionsN.J16.getLaunchTaskId);
        Bundle bundle = new Bundle();
        bundle.putInt("android.activity.launchTaskId", 42);
        // getActivityOptions builds options from the bundle and getLaunchTaskId reads the value
        // back, so 42 arriving shows that both mirrored members work on a real object.
        Object options = ActivityOptionsN.Util.getActivityOptions(bundle);
        assertEquals(42, ActivityOptionsN.Util.getLaunchTaskId(options));
        assertTrue(IBluetoothManagerN.G.Stub.asInterface != null);
    }

    @Test
    public void overloadTheFrameworkLacksStaysNull() {
        // connected(ComponentName, IBinder, boolean) exists on API 35; the two-argument form does not
        assertNotNull(IServiceConnectionN.O26.connected);
        // ORG_CLASS is set while connected is null, so the class was found and only the
        // two-argument overload is missing.
        assertNotNull(IServiceConnectionN._N25.ORG_CLASS);
        assertNull(IServiceConnectionN._N25.connected);
    }
}
