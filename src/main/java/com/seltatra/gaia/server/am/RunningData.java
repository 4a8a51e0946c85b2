package com.seltatra.gaia.server.am;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * What runs in the virtual environment: the guest processes. Guarded by {@link #lock()}.
 */
class RunningData {

    private static final RunningData INSTANCE = new RunningData();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    final List<ProcessRecordG> processes = new ArrayList<>();

    static RunningData get() {
        return INSTANCE;
    }

    ReentrantReadWriteLock lock() {
        return lock;
    }

    ProcessRecordG getProcess(String processName, int vuid) {
        for (ProcessRecordG p : processes) {
            if (p.processName.equals(processName) && p.vuid == vuid) {
                return p;
            }
        }
        return null;
    }
}
