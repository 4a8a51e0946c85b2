package com.seltatra.hide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.hide.bean.AdItem;
import com.seltatra.hide.bean.AddAppItem;
import com.seltatra.hide.bean.AppListItem;
import com.seltatra.hide.bean.FixFuncItem;
import com.seltatra.hide.ui.acitivity.MainActivity;
import com.seltatra.hide.ui.adapter.GuestAppAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The hider's home as far as it runs without the engine's supervisor. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(msg)) {
                return true;
            }
        }
        return false;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    @Test
    public void homeShowsFixRowAndNoAdRowOnceTheListIsAnswered() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.guest_app_list);
        List<AppListItem> items = ((GuestAppAdapter) grid.getAdapter()).getItems();
        // Without the supervisor the list load fails (a toast says so); with it, the add cell ends
        // the grid.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null
                && !(items.get(items.size() - 1) instanceof AddAppItem); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            items = ((GuestAppAdapter) grid.getAdapter()).getItems();
        }
        assertTrue(ShadowToast.getLatestToast() != null || items.get(items.size() - 1) instanceof AddAppItem);
        assertTrue(items.get(0) instanceof FixFuncItem);
        for (AppListItem item : items) {
            assertFalse(item instanceof AdItem);
        }
        assertTrue(logged("BaseAdManager", "no fill"));

        layout(grid);
        RecyclerView fixRow = (RecyclerView) grid.findViewHolderForAdapterPosition(0).itemView;
        layout(fixRow);
        assertEquals(3, fixRow.getAdapter().getItemCount());
        fixRow.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(logged("InstallTracker", "start_gallery"));
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    }
}
