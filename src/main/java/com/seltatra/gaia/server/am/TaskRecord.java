package com.seltatra.gaia.server.am;

import java.util.LinkedList;

/**
 * A host task holding guest activities, oldest first; taskId is the host's task id.
 */
class TaskRecord {
    final int taskId;
    final ActivityRecordG rootRecord;
    final LinkedList<ActivityRecordG> records = new LinkedList<>();

    TaskRecord(int taskId, ActivityRecordG rootRecord) {
        this.taskId = taskId;
        this.rootRecord = rootRecord;
    }

    /**
     * Whether the record may go on top of this task: its intent is not the one that started the
     * task's root.
     */
    boolean isCompatible(ActivityRecordG record) {
        return !rootRecord.intent.filterEquals(record.intent);
    }

    @Override
    public String toString() {
        return "TaskRecord{" + taskId + " " + records + "}";
    }
}
