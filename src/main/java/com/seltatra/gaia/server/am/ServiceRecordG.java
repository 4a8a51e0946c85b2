package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One guest service that runs in its stub process: the token the guest keeps its Service under,
 * whether it was started, and its clients' connections by the intent they bound with.
 */
class ServiceRecordG {
    final ComponentName component;
    final ServiceInfo info;
    final int vuserId;
    final ProcessRecordG process;
    final IBinder token = new Binder();
    final Map<Intent.FilterComparison, List<IBinder>> connections = new HashMap<>();
    boolean started;
    int lastStartId;

    ServiceRecordG(ServiceInfo info, int vuserId, ProcessRecordG process) {
        this.component = new ComponentName(info.packageName, info.name);
        this.info = info;
        this.vuserId = vuserId;
        this.process = process;
    }

    List<IBinder> connectionsFor(Intent intent) {
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        List<IBinder> list = connections.get(key);
        if (list == null) {
            list = new ArrayList<>();
            connections.put(key, list);
        }
        return list;
    }

    boolean inUse() {
        return started || !connections.isEmpty();
    }
}
