package com.seltatra.gaia.client.stub.proxies.activitytask;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The activity-task service: a guest's activities start in the engine (Rules.activityStart), other
 * starts and the app's tasks are asked for as the host.
 */
public class ActivityTaskHook extends SystemServiceHook {

    public ActivityTaskHook() {
        super("activity_task", "android.app.IActivityTaskManager");
        add(Rules.activityStart("startActivity"), Rules.activityStarts("startActivities"));
        host("startActivityAsUser", "startActivityWithConfig", "getAppTasks");
    }
}
