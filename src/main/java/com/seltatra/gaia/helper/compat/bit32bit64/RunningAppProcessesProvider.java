/*
 * Collects running app process lists from two content provider endpoints and joins them, and also
 * answers such a request on the serving side. handle asks the ActivityManager from the
 * Gaia32bit64bitProvider singleton and puts the processes under "rd_common".
 * getMergedRunningAppProcesses queries MAIN_URI and then SECONDARY_URI through
 * queryRunningProcesses, which calls "md_getRunningAppProcess" with no extras and unpacks that
 * array.
 */
package com.seltatra.gaia.helper.compat.bit32bit64;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * a proxy of {@link android.app.ActivityManager#getRunningAppProcesses()}
 *
 */
public class RunningAppProcessesProvider implements Gaia32bit64bitProvider.Callback {

    private static final String TAG = LogTags.getTag(RunningAppProcessesProvider.class);

    @Override
    public void handle(Bundle extras, Bundle result) {
        List<ActivityManager.RunningAppProcessInfo> processes = Gaia32bit64bitProvider.getInstance().getActivityManager().getRunningAppProcesses();
        // getRunningAppProcesses returns null when no processes are running; result then stays
        // empty, and the querying side reads an empty list.
        if (processes == null) {
            return;
        }
        result.putParcelableArray("rd_common", processes.toArray(new ActivityManager.RunningAppProcessInfo[processes.size()]));
    }


    private static List<ActivityManager.RunningAppProcessInfo> queryMainProvider() {
        return queryRunningProcesses(Gaia32bit64bitProvider.MAIN_URI);
    }

    private static List<ActivityManager.RunningAppProcessInfo> querySecondaryProvider() {
        return queryRunningProcesses(Gaia32bit64bitProvider.SECONDARY_URI);
    }

    private static List<ActivityManager.RunningAppProcessInfo> queryRunningProcesses(Uri uri) {
        Context context = ClientEnvironment.getInstance().getContext();

        Bundle output = null;
        try {
            // The request takes no parameters, so both the string argument and the extras are
            // null.
            output = context.getContentResolver().call(uri, "md_getRunningAppProcess", null, null);
        } catch (Throwable throwable) {
            Logger.warn(TAG, "getRunningAppProcessesCommon failed with uri: %s", uri);
        }
        if (output == null) {
            return new ArrayList<>();
        }

        Parcelable[] parcelRt = output.getParcelableArray("rd_common");
        if (parcelRt == null) {
            return new ArrayList<>();
        }
        // copyOf turns the Parcelable[] into a RunningAppProcessInfo[] and throws
        // ArrayStoreException on any other element type; asList then gives a fixed-size list.
        return Arrays.asList(Arrays.copyOf(parcelRt, parcelRt.length, ActivityManager.RunningAppProcessInfo[].class));
    }

    public static List<ActivityManager.RunningAppProcessInfo> getMergedRunningAppProcesses() {
        List<ActivityManager.RunningAppProcessInfo> mainProcesses = queryMainProvider();
        List<ActivityManager.RunningAppProcessInfo> secondaryProcesses = querySecondaryProvider();

        Logger.debug(TAG, "merge result with %d and %d", mainProcesses.size(), secondaryProcesses.size());

        // Main processes come first, then secondary processes; a process listed by both endpoints
        // appears twice.
        List<ActivityManager.RunningAppProcessInfo> result = new ArrayList<>(mainProcesses.size() + secondaryProcesses.size());
        result.addAll(mainProcesses);
        result.addAll(secondaryProcesses);

        return result;
    }
}
