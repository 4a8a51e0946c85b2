package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import com.seltatra.gaia.helper.utils.ComponentUtils;

import java.util.UUID;

/**
 * One guest activity: what started it, where its result goes, the stub token and task it got,
 * and its lifecycle state. The uuid travels in the stub intent so the created stub finds it.
 */
class ActivityRecordG {

    enum Status {
        STARTING, CREATED, LAUNCHED, RESUMED, FINISHED, DESTROYED
    }

    final String uuid = UUID.randomUUID().toString();
    final Intent intent;
    final ActivityInfo info;
    final ComponentName component;
    final int userId;
    final int launchMode;
    ActivityRecordG resultRecord;
    ActivityRecordG launchedFrom;
    String resultWho;
    int requestCode;
    IBinder resultToken;
    IBinder token;
    TaskRecord task;
    ProcessRecordG process;
    boolean marked;
    Status state = Status.STARTING;

    ActivityRecordG(Intent intent, ActivityInfo info, ActivityRecordG resultRecord, ActivityRecordG launchedFrom,
                    String resultWho, int requestCode, int userId) {
        this.intent = intent;
        this.info = info;
        this.component = ComponentUtils.componentOf(info);
        this.launchMode = info.launchMode;
        this.resultRecord = resultRecord;
        this.launchedFrom = launchedFrom;
        this.resultWho = resultWho;
        this.requestCode = requestCode;
        this.userId = userId;
    }

    boolean hasProcess() {
        return process != null;
    }

    void attach(IBinder token, TaskRecord task) {
        this.token = token;
        this.task = task;
    }

    void onCreated() {
        state = Status.CREATED;
    }

    /**
     * The stub was asked to finish this marked record.
     */
    void markLaunched() {
        state = Status.LAUNCHED;
        marked = false;
    }

    void onResumed() {
        state = Status.RESUMED;
    }

    void onFinished() {
        state = Status.FINISHED;
    }

    void onDestroyed() {
        state = Status.DESTROYED;
    }

    @Override
    public String toString() {
        return "ActivityRecordG{" + component + " " + state + " uuid=" + uuid + "}";
    }
}
