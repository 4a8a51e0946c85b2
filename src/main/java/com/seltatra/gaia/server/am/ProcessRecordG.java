package com.seltatra.gaia.server.am;

import android.app.Activity;
import android.app.ActivityClient;
import android.os.IBinder;
import android.os.RemoteException;
import android.content.Intent;

import com.seltatra.gaia.client.IGuestClient;

/**
 * One guest process: the stub slot (vpid) it runs in, the package, process name and virtual user
 * it runs for, and the guest's client binder.
 */
public class ProcessRecordG {
    public final String processName;
    public final String packageName;
    public final int vuserId;
    public final int vuid;
    public final int stubIndex;
    public int pid;
    IGuestClient client;
    private final GuestThread thread = new GuestThread();

    ProcessRecordG(String processName, String packageName, int vuserId, int vuid, int stubIndex) {
        this.processName = processName;
        this.packageName = packageName;
        this.vuserId = vuserId;
        this.vuid = vuid;
        this.stubIndex = stubIndex;
    }

    /**
     * The calls into the guest, or null while the guest is not attached.
     */
    public GuestThread thread() {
        return client == null ? null : thread;
    }

    public class GuestThread {
        public void scheduleNewIntent(String creator, IBinder token, Intent intent) throws RemoteException {
            client.performNewIntent(creator, token, intent);
        }

        /**
         * Finishes the stub activity of a record that was marked to go.
         */
        public void scheduleLaunched(IBinder token) throws RemoteException {
            ActivityClient.getInstance().finishActivity(token, Activity.RESULT_CANCELED, null,
                    Activity.DONT_FINISH_TASK_WITH_ACTIVITY);
        }
    }
}
