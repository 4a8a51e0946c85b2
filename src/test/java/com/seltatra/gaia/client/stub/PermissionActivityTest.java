/*
 * Tests PermissionActivity.checkAndRequest and the screen it opens. The first test follows the
 * intent started from an activity into a built PermissionActivity and expects a request for
 * exactly LogTags.PERMISSIONS. The second grants every one of those permissions first and expects
 * the screen to finish at once with RESULT_OK.
 */
package com.seltatra.gaia.client.stub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.seltatra.gaia.LogTags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void checkAndRequestAsksForTheGuestsPermissions() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionActivity.checkAndRequest(caller);
        // The started intent is read from the caller's shadow, which shows that checkAndRequest
        // starts the screen from the context it is given.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());

        // The screen is built from the very intent the caller started, so any extras
        // checkAndRequest put on it reach the screen's creation.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(LogTags.PERMISSIONS, request.requestedPermissions);
    }

    @Test
    public void allAlreadyGrantedFinishesWithOk() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LogTags.PERMISSIONS);
        PermissionActivity.checkAndRequest(app);

        // Here the intent is built by hand: the full permission list goes under
        // need_request_permission as an ArrayList of strings, and the screen checks the grants
        // itself when it is created.
        Intent intent = new Intent(app, PermissionActivity.class)
                .putExtra("need_request_permission", new java.util.ArrayList<>(java.util.Arrays.asList(LogTags.PERMISSIONS)));
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
