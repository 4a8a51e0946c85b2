/*
 * Keeps one shared registry of guest processes, activity records and tasks, and answers lookups
 * over them. Records sit in two maps, one by uuid and one by stub token, which registerRecord,
 * detachRecord and cleanup keep in step. Each record can also sit in its task's list, and tasks
 * are keyed by host task id. Validity checks combine registration and state and, when asked,
 * whether the record's process is still in processes. No method here takes the lock itself, so
 * callers hold lock() around every use.
 */
package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.util.SparseArray;

import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.os.GaiaUserHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * What runs in the virtual environment: guest processes, activity records (by uuid and by stub
 * token) and tasks. Guarded by {@link #lock()}.
 */
class RunningData {

    private static final RunningData INSTANCE = new RunningData();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Package-private, so other classes in the package add and remove processes directly. Whether
     * this list contains a record's process is what the process checks below test.
     */
    final List<ProcessRecordG> processes = new ArrayList<>();
    private final Map<String, ActivityRecordG> recordsByUuid = new HashMap<>();
    private final Map<IBinder, ActivityRecordG> recordsByToken = new HashMap<>();
    private final SparseArray<TaskRecord> tasks = new SparseArray<>();

    static RunningData get() {
        return INSTANCE;
    }

    ReentrantReadWriteLock lock() {
        return lock;
    }

    /**
     * Drops the records that are destroyed or whose process is gone, and the tasks left empty.
     */
    void cleanup() {
        // Removal goes through the iterator so the uuid map can shrink while it is walked. The
        // token map and the task's list are pruned for the same record, so no index keeps it.
        for (Iterator<ActivityRecordG> it = recordsByUuid.values().iterator(); it.hasNext(); ) {
            ActivityRecordG r = it.next();
            // A record with a null process stays unless it is destroyed. Only a non-null process
            // that has left processes counts as gone.
            if (r.state == ActivityRecordG.Status.DESTROYED || (r.process != null && !processes.contains(r.process))) {
                it.remove();
                recordsByToken.remove(r.token);
                if (r.task != null) {
                    r.task.records.remove(r);
                }
            }
        }
        // Walks from the end because removeAt shifts later entries down. With three tasks,
        // removing index 1 still leaves index 0 to visit.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.valueAt(i).records.isEmpty()) {
                tasks.removeAt(i);
            }
        }
    }

    ActivityRecordG findRecordByUuid(String uuid) {
        return recordsByUuid.get(uuid);
    }

    ActivityRecordG findRecordByToken(IBinder token) {
        // A null token gives null without touching the map.
        return token == null ? null : recordsByToken.get(token);
    }

    ActivityRecordG getRecord(IBinder token) {
        return findRecordByToken(token);
    }

    void registerRecord(ActivityRecordG record) {
        recordsByUuid.put(record.uuid, record);
        if (record.token != null) {
            recordsByToken.put(record.token, record);
        }
    }

    void detachRecord(ActivityRecordG record, IBinder token) {
        recordsByUuid.remove(record.uuid);
        recordsByToken.remove(record.token);
    }

    /**
     * A registered record that is not finishing; with checkProcess its process must still run.
     */
    boolean isValid(ActivityRecordG record, boolean checkProcess) {
        // The identity check against the uuid map rejects a stale record whose uuid now maps to
        // another object. With checkProcess, the record also fails unless processes contains its
        // process.
        return recordsByUuid.get(record.uuid) == record
                && record.state != ActivityRecordG.Status.FINISHED && record.state != ActivityRecordG.Status.DESTROYED
                && (!checkProcess || processes.contains(record.process));
    }

    boolean isTaskAlive(TaskRecord task, boolean checkProcess) {
        return topActivity(task, checkProcess) != null;
    }

    ActivityRecordG findTopRecordInTask(TaskRecord task, ActivityRecordG notTop, boolean checkProcess) {
        // Records are oldest first, so the descending walk returns the newest valid record.
        // Passing notTop gives the record that would be on top without it.
        for (Iterator<ActivityRecordG> it = task.records.descendingIterator(); it.hasNext(); ) {
            ActivityRecordG r = it.next();
            if (r != notTop && isValid(r, checkProcess)) {
                return r;
            }
        }
        return null;
    }

    ActivityRecordG topActivity(TaskRecord task, boolean checkProcess) {
        return findTopRecordInTask(task, null, checkProcess);
    }

    TaskRecord getTask(int taskId) {
        return tasks.get(taskId);
    }

    void addTask(TaskRecord task) {
        tasks.put(task.taskId, task);
    }

    /**
     * A live record of the activity, matched by component or, with byIntent, by the intent that
     * started it.
     */
    ActivityRecordG findSingleInstance(Intent intent, ActivityInfo info, boolean byIntent) {
        for (ActivityRecordG r : recordsByUuid.values()) {
            // The first match in the uuid map's iteration order wins. It must belong to a task and
            // its process must still be running.
            boolean match = byIntent ? r.intent.filterEquals(intent) : r.component.equals(ComponentUtils.componentOf(info));
            if (match && r.task != null && isValid(r, true)) {
                return r;
            }
        }
        return null;
    }

    /**
     * The top record of a task of the same user whose root is the record's activity or shares
     * its task affinity.
     */
    ActivityRecordG findMatchedRecord(ActivityRecordG record) {
        for (int i = 0; i < tasks.size(); i++) {
            TaskRecord task = tasks.valueAt(i);
            ActivityRecordG root = task.rootRecord;
            // Tasks are scanned in ascending task id order. A matching task whose records are all
            // invalid is passed over, and the scan goes on.
            if (root.userId == record.userId && (root.component.equals(record.component)
                    || (root.info.taskAffinity != null && root.info.taskAffinity.equals(record.info.taskAffinity)))) {
                ActivityRecordG top = topActivity(task, true);
                if (top != null) {
                    return top;
                }
            }
        }
        return null;
    }

    ProcessRecordG getProcess(String processName, int uid) {
        for (ProcessRecordG p : processes) {
            // The name must match exactly and both uids must give the same getVappId value. The
            // first such process in the list is returned.
            if (p.processName.equals(processName) && GaiaUserHandle.getVappId(p.vuid) == GaiaUserHandle.getVappId(uid)) {
                return p;
            }
        }
        return null;
    }
}
