/*
 * Exercises each kind of mirror member against the framework under Robolectric: a static method
 * and an instance field on ActivityThread, a Handler field written and read, static int constants,
 * a styleable int array with its index constant, and a constructor. It then checks that members
 * and classes the platform lacks are left null rather than failing the lookup.
 */
package com.seltatra.gaia.naked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.SyncAdapterType;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;
import com.seltatra.gaia.naked.victims.android.content.SyncAdapterTypeN;
import com.seltatra.gaia.naked.victims.android.os.HandlerN;
import com.seltatra.gaia.naked.victims.android.view.HardwareRendererN;
import com.seltatra.gaia.naked.victims.com.android.internal.RN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VictimMirrorsTest {

    @Test
    public void eachKindOfMirrorBindsToTheFramework() {
        // static method and instance fields
        Object thread = ActivityThreadN.G.currentActivityThread.call();
        // mH is read as an instance field from the thread object that the static call returned.
        Handler h = ActivityThreadN.G.mH.get(thread);
        assertNotNull(h);
        Handler.Callback cb = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        };
        Handler plain = new Handler(Looper.getMainLooper());
        // Writing mCallback through the mirror and reading back the same instance shows that set
        // and get reach the same field.
        HandlerN.G.mCallback.set(plain, cb);
        assertSame(cb, HandlerN.G.mCallback.get(plain));

        // static int fields: present ones read, removed ones (LAUNCH_ACTIVITY, API <= 27) are -1
        assertEquals(159, ActivityThreadN.Util.EXECUTE_TRANSACTION);
        assertEquals(-1, ActivityThreadN.Util.LAUNCH_ACTIVITY);
        int[] window = RN.G.styleable.Window.get();
        // The index constant picks the element of the styleable array, and that element must be
        // windowIsFloating's attribute id, so both mirrors must agree with the framework.
        assertEquals(android.R.attr.windowIsFloating, window[RN.G.styleable.Window_windowIsFloating.get()]);

        // constructor, with the package name kept
        SyncAdapterType type = SyncAdapterTypeN.Util.ctor("auth", "acct", true, true, false, false, null, "pkg");
        // The last constructor argument comes back from getPackageName, so that argument was
        // passed through and not dropped.
        assertEquals("pkg", type.getPackageName());

        // members and classes the platform lacks stay null
        assertNull(ActivityThreadN.C.performNewIntents);
        // Both the C and N24 variants of performNewIntents stay null on this platform.
        assertNull(ActivityThreadN.N24.performNewIntents);
        assertNull(HardwareRendererN.G.ORG_CLASS);
    }
}
