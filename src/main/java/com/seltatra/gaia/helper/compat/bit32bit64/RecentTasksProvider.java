/*
 * Collects recent-task lists from two content provider endpoints and joins them, and also answers
 * such a request on the serving side. handle reads a count and flags from the request, asks the
 * ActivityManager held by the Gaia32bit64bitProvider singleton, and puts the tasks under
 * "rd_common". getMergedRecentTasks queries MAIN_URI and then SECONDARY_URI through
 * queryRecentTasks, which sends the same keys and unpacks that array from the reply.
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
 * a proxy of {@link android.app.ActivityManager#getRecentTasks(int, int)}
 *
 */
public class RecentTasksProvider implements Gaia32bit64bitProvider.Callback {

    /**
     * Keys shared by the request built in queryRecentTasks and the read in handle; both sides must
     * use the same strings.
     */
    private static final String MAX_NUM_KEY = "maxNum";
    private static final String FLAGS_KEY = "flags";

    private static final String TAG = LogTags.getTag(RecentTasksProvider.class);

    @Override
    public void handle(Bundle extras, Bundle result) {
        int maxNum = extras.getInt(MAX_NUM_KEY, 0);
        int flags = extras.getInt(FLAGS_KEY, 0);

        List<ActivityManager.RecentTaskInfo> tasks = Gaia32bit64bitProvider.getInstance().getActivityManager().getRecentTasks(maxNum, flags);
        // A null list leaves result without "rd_common", which the querying side turns into an
        // empty list.
        if (tasks == null) {
            return;
        }
        result.putParcelableArray("rd_common", tasks.toArray(new ActivityManager.RecentTaskInfo[tasks.size()]));
    }


    private static List<ActivityManager.RecentTaskInfo> queryMainProvider(int maxNum, int flags) {
        return queryRecentTasks(Gaia32bit64bitProvider.MAIN_URI, maxNum, flags);
    }

    private static List<ActivityManager.RecentTaskInfo> querySecondaryProvider(int maxNum, int flags) {
        return queryRecentTasks(Gaia32bit64bitProvider.SECONDARY_URI, maxNum, flags);
    }

    private static List<ActivityManager.RecentTaskInfo> queryRecentTasks(Uri uri, int maxNum, int flags) {
        Context context = ClientEnvironment.getInstance().getContext();

        Bundle input = new Bundle();
        input.putInt(MAX_NUM_KEY, maxNum);
        input.putInt(FLAGS_KEY, flags);

        Bundle output = null;
        try {
            output = context.getContentResolver().call(uri, "md_getRecentTasks", null, input);
        } catch (Throwable throwable) {
            Logger.warn(TAG, "getRecentTasksCommon failed with uri: %s", uri);
        }
        if (output == null) {
            return new ArrayList<>();
        }

        Parcelable[] parcelRt = output.getParcelableArray("rd_common");
        if (parcelRt == null) {
            return new ArrayList<>();
        }
        // A Parcelable[] cannot be cast to RecentTaskInfo[], so copyOf builds a typed array and
        // throws ArrayStoreException on any other element type. The list from asList is
        // fixed-size.
        return Arrays.asList(Arrays.copyOf(parcelRt, parcelRt.length, ActivityManager.RecentTaskInfo[].class));
    }

    public static List<ActivityManager.RecentTaskInfo> getMergedRecentTasks(int maxNum, int flags) {
        List<ActivityManager.RecentTaskInfo> mainTasks = queryMainProvider(maxNum, flags);
        List<ActivityManager.RecentTaskInfo> secondaryTasks = querySecondaryProvider(maxNum, flags);

        Logger.debug(TAG, "merge result with %d and %d", mainTasks.size(), secondaryTasks.size());

        // Main entries come first, then secondary entries, and no duplicates are removed; if each
        // endpoint keeps to maxNum, then maxNum 10 can yield up to 20 tasks.
        List<ActivityManager.RecentTaskInfo> result = new ArrayList<>(mainTasks.size() + secondaryTasks.size());
        result.addAll(mainTasks);
        result.addAll(secondaryTasks);

        return result;
    }
}
