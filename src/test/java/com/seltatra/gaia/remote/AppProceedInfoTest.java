/*
 * Checks that AppProceedInfo and GInstallProgress keep their state when written to a Parcel and
 * recreated through their CREATOR, which is how they cross a binder. One test copies an install
 * job once while it is running and once after it has failed. The other advances two progress
 * stages, ends them, copies the result and then resets the original.
 */
package com.seltatra.gaia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppProceedInfoTest {

    /**
     * Writes the value, rewinds the data position to 0 so the creator reads from the start, builds
     * the copy, and only then recycles the parcel. Without the rewind, the read would begin after
     * the written data.
     */
    private static <T extends Parcelable> T acrossBinder(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void installOutcomeReachesTheHostAsTheSupervisorSetIt() {
        AppProceedInfo info = new AppProceedInfo(1, -1, "/data/app.apk");
        info.setApkInfo(new ApkInfo("com.example.app", "/data/app.apk", null));
        AppProceedInfo started = acrossBinder(info, AppProceedInfo.CREATOR);
        // A new info counts as proceeding, and the copy keeps that state together with the apk
        // info set on it.
        assertTrue(started.isProceeding());
        assertEquals("com.example.app", started.apkInfo.pkgName);

        // make sets the code and message on the original; its copy then reports ended and failed
        // rather than successful, and it still carries action 1.
        info.make(AppProceedInfo.Code.DISK_NO_SPACE, "No enough space left on disk.");
        AppProceedInfo ended = acrossBinder(info, AppProceedInfo.CREATOR);
        assertFalse(ended.isProceeding());
        assertTrue(ended.isFailed());
        assertFalse(ended.isSuccess());
        assertEquals(AppProceedInfo.Code.DISK_NO_SPACE, ended.code);
        assertEquals(1, ended.action);
        assertEquals("No enough space left on disk.", ended.msg);
    }

    @Test
    public void progressStagesAdvanceAndEnd() {
        GInstallProgress progress = new GInstallProgress();
        progress.setPkgName("com.example.app");
        // Each setProgresses call begins a stage, so two calls bring the stage to 2, and the stage
        // maximum is the second call's 0.4.
        progress.setProgresses(0, 0.1f, 20000, true);
        progress.setProgresses(0.1f, 0.4f, 10000, true);
        progress.setProceedEnd(true);
        GInstallProgress copy = acrossBinder(progress, GInstallProgress.CREATOR);
        assertEquals(2, copy.getStage());
        assertEquals(0.4f, copy.getStageMaxProgress(), 0f);
        assertTrue(copy.isProceedEnd());
        // reset acts on the original, not the copy: the stage goes back to 0 and the end flag is
        // cleared.
        progress.reset();
        assertEquals(0, progress.getStage());
        assertFalse(progress.isProceedEnd());
    }
}
