package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.os.RemoteException;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.server.pm.PackageCenter;
import com.seltatra.gaia.server.pm.PackageParserG;

import java.util.Iterator;
import java.util.concurrent.locks.Lock;

/**
 * The "activity" service: the virtual activity manager. It starts and stops guest processes,
 * delivers broadcasts to the guests and resolves the activities they start.
 */
public class BroadcastDispatcher {

    private static final String TAG = LogTags.tagOf(BroadcastDispatcher.class);

    private static BroadcastDispatcher sInstance;

    private final Context context;
    private final RunningData runningData = RunningData.get();

    private BroadcastDispatcher(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        sInstance = new BroadcastDispatcher(context);
    }

    public static BroadcastDispatcher get() {
        return sInstance;
    }

    public static BroadcastDispatcher getInstance() {
        return sInstance;
    }

    public static ActivityInfo findActivityInfo(Intent intent, int vuserId) {
        ResolveInfo ri = PackageCenter.get().resolveIntent(intent, intent.getType(), 0, vuserId);
        return ri == null ? null : ri.activityInfo;
    }

    /**
     * Kills the package's processes for the user, or for every user with -1.
     */
    public void killApp(String pkg, int userId) {
        Lock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            for (Iterator<ProcessRecordG> it = runningData.processes.iterator(); it.hasNext(); ) {
                ProcessRecordG p = it.next();
                if (p.packageName.equals(pkg) && (userId == -1 || p.vuserId == userId)) {
                    it.remove();
                    Process.killProcess(p.pid);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void stopPackage(String pkg, int userId) {
        killApp(pkg, userId);
    }

    /**
     * Delivers the broadcast to the receivers that match it in the running guest processes of
     * the user (every user with VUSER_ALL).
     */
    public void sendBroadcast(Intent intent, int vuserId) {
        Lock lock = runningData.lock().readLock();
        lock.lock();
        try {
            for (PackageParserG.Activity r : AmController.getInstance().findReceivers(intent)) {
                for (ProcessRecordG p : runningData.processes) {
                    if (p.client == null || !p.processName.equals(r.component.processName)
                            || (vuserId != GaiaUserHandle.VUSER_ALL && p.vuserId != vuserId)) {
                        continue;
                    }
                    try {
                        p.client.performReceiver(p.processName, new ComponentName(r.component.packageName, r.className),
                                intent, null);
                    } catch (RemoteException e) {
                        Logger.warn(TAG, e);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
