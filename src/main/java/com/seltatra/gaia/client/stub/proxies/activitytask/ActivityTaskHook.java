package com.seltatra.gaia.client.stub.proxies.activitytask;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.app.IActivityTaskManager;
import android.os.Build;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The activity-task service: a guest's activities start in the engine (Rules.activityStart), other
 * starts and the app's tasks are asked for as the host.
 */
public class ActivityTaskHook extends SystemServiceHook {
    private IInterface base;

    public ActivityTaskHook() {
        super("activity_task", "android.app.IActivityTaskManager");
        add(Rules.activityStart("startActivity"), Rules.activityStarts("startActivities"),
                Rules.recordOfToken("getPackageForToken"), Rules.recordOfToken("getActivityClassForToken"),
                Rules.releaseActivity("releaseActivityInstance"));
        host("startActivityAsUser", "startActivityWithConfig", "getAppTasks");
    }

    @Override
    protected HookHandle<IInterface> createHookHandle(IInterface base) {
        this.base = base;
        return super.createHookHandle(base);
    }

    /**
     * From S the activities ask their caller of the activity client controller this service hands
     * out: it answers from the engine's records (Rules.callerFromRecords), and tells them of a
     * released instance.
     */
    @Override
    public void hook() {
        super.hook();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                HookHandle<IActivityClientController> client =
                        new HookHandle<>(((IActivityTaskManager) base).getActivityClientController());
                client.addHook(Rules.callerFromRecords("getCallingPackage"));
                client.addHook(Rules.callerFromRecords("getCallingActivity"));
                client.addHook(Rules.releaseActivity("releaseActivityInstance"));
                ActivityClient.setActivityClientController(client.getProxy());
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
