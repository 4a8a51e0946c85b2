package com.seltatra.gaia.client.stub.proxies.activitytask;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The activity-task service: activities are started, and the app's tasks asked for, as the host.
 */
public class ActivityTaskHook extends SystemServiceHook {

    public ActivityTaskHook() {
        super("activity_task", "android.app.IActivityTaskManager");
        host("startActivity", "startActivities", "startActivityAsUser", "startActivityWithConfig", "getAppTasks");
    }
}
