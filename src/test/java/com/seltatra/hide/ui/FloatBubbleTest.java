/*
 * Tests the floating bubble end to end. Creating its service adds the bubble view to the window
 * manager, and findBubble finds it there through Robolectric's shadow. touch dispatches
 * single-pointer events. A drag toward the right edge must snap the window's x to the display
 * width minus the bubble size. A tap must start the home action. Destroying the service must leave
 * the bubble's centre x saved in AppSettings.
 */
package com.seltatra.hide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.seltatra.hide.ui.floating.LjFloatActionButton;
import com.seltatra.hide.ui.floating.LjFloatButtonService;
import com.seltatra.hide.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating home bubble: shown by its service, snaps to an edge after a drag, a tap goes home. */
@RunWith(RobolectricTestRunner.class)
public class FloatBubbleTest {

    private static LjFloatActionButton findBubble(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Scans every view added to the window manager. Returns null when none of them is the
        // bubble, which the caller's assertion reports.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof LjFloatActionButton) {
                return (LjFloatActionButton) v;
            }
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with metaState 0. The event is recycled after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void bubbleDragsToEdgeRemembersPlaceAndTapOpensHome() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LjFloatButtonService> service = Robolectric.buildService(LjFloatButtonService.class).create();
        LjFloatActionButton bubble = findBubble(app);
        assertNotNull("bubble window", bubble);
        // Runs whatever the service posted to the main looper before the bubble is measured and
        // touched.
        ShadowLooper.idleMainLooper();

        int size = bubble.getOriginSize();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 200);
        // The drag ends 20 px short of the display width, with 20 px of vertical drift.
        touch(bubble, MotionEvent.ACTION_MOVE, width - 20, 220);
        touch(bubble, MotionEvent.ACTION_UP, width - 20, 220);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // For example, a 1080 px display and a 150 px bubble give lp.x 930, which puts the
        // window's right side flush with the screen edge.
        assertEquals("snapped to the right edge", width - size, lp.x);

        // A 2 px move between down and up is expected to count as a tap, not a drag.
        touch(bubble, MotionEvent.ACTION_DOWN, width - 10, 220);
        touch(bubble, MotionEvent.ACTION_UP, width - 10, 222);
        ShadowLooper.idleMainLooper();
        // Home is started by action string and read from the application's queue of started
        // activities.
        assertEquals("com.apktool.app.hider.HOME_ACTIVITY", shadowOf(app).getNextStartedActivity().getAction());

        // The saved x is checked only after the service is destroyed and the looper has run.
        service.destroy();
        ShadowLooper.idleMainLooper();
        // The saved value is the bubble's centre, width - size + size / 2. With the numbers above
        // that is 930 + 75 = 1005, checked within 0.5.
        assertEquals(width - size + size / 2, AppSettings.getFabLastX(), 0.5f);
    }
}
