/*
 * Serves as the virtual activity manager over binder. Guest processes run in a fixed pool of 64
 * stub slots; each slot is started by calling that slot's content provider and is recorded in
 * RunningData under its write lock. Activity calls are forwarded to the ActivityStarter that
 * ActivityManagerSupport installs, so those calls need init and that setup done first. Guest
 * services are kept as ServiceRecordG entries, and bindService, publishService, unbindService and
 * unbindFinished share one map of published binders, so a later bind for an intent already
 * published gets the binder without asking the service again. Broadcasts go to the manifest
 * receivers AmController finds, and badges are kept per package and pushed to registered
 * observers.
 */
package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Pair;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.IGuestClient;
import com.seltatra.gaia.helper.compat.BundleCompat;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.victims.android.app.IServiceConnectionN;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.interfaces.IActivityService;
import com.seltatra.gaia.server.interfaces.IAppOpenObserver;
import com.seltatra.gaia.server.interfaces.IBadgerObserver;
import com.seltatra.gaia.server.pm.PackageCenter;
import com.seltatra.gaia.server.pm.PackageParserG;
import com.seltatra.gaia.server.pm.PackageSettingG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * The "activity" service: the virtual activity manager. It starts and stops guest processes,
 * launches guest activities through the ActivityStarter, delivers broadcasts to the guests and
 * relays badges.
 */
public class BroadcastDispatcher extends IActivityService.Stub {

    private static final String TAG = LogTags.tagOf(BroadcastDispatcher.class);

    /**
     * Stub slots of the host package (GuestInitializerProvider$Guest0..63).
     */
    private static final int STUB_COUNT = 64;

    /**
     * Set only by init; get and getInstance return null until it runs, and a second init replaces
     * the instance.
     */
    private static BroadcastDispatcher sInstance;

    private final Context context;
    private final RunningData runningData = RunningData.get();
    /**
     * Installed by ActivityManagerSupport.init; every activity call below dereferences it.
     */
    ActivityStarter starter;
    /**
     * Keyed by uuid and guarded by the map's own monitor, as is the sends map below.
     */
    private final Map<String, PendingIntentRecord> pendingIntents = new HashMap<>();
    private final Map<String, PendingIntentRecord.Send> sends = new HashMap<>();
    /**
     * One observer per component: a later addAppOpenListener for the same component replaces the
     * earlier observer.
     */
    private final Map<ComponentName, IAppOpenObserver> openObservers = new HashMap<>();
    /**
     * The key pairs a service token with Intent.FilterComparison, which compares intents by
     * filterEquals. Two intents that differ only in extras therefore share one published binder.
     */
    private final Map<Pair<IBinder, Intent.FilterComparison>, IBinder> publishedServices = new HashMap<>();
    /**
     * Guarded by the badgerObservers monitor. Insertion order is kept, and putting a package again
     * updates its info without moving the package's position.
     */
    private final Map<String, BadgerInfo> badgers = new LinkedHashMap<>();
    private final RemoteCallbackList<IBadgerObserver> badgerObservers = new RemoteCallbackList<>();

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
        // Resolves with flags 0; null when no guest activity matches.
        ResolveInfo ri = PackageCenter.get().resolveIntent(intent, intent.getType(), 0, vuserId);
        return ri == null ? null : ri.activityInfo;
    }

    PendingIntentRecord getPendingIntent(String uuid) {
        synchronized (pendingIntents) {
            return pendingIntents.get(uuid);
        }
    }

    PendingIntentRecord.Send getSend(String uuid) {
        synchronized (sends) {
            return sends.get(uuid);
        }
    }

    /**
     * The running process of the activity for the user, or a new one in a free stub slot, whose
     * GuestInitializerProvider is asked to become that guest. The caller holds the write lock.
     */
    ProcessRecordG startProcess(ComponentInfo info, int vuserId) {
        // The vuid combines the virtual user with the app's uid, so the same package gets a
        // distinct process identity for each user.
        int vuid = GaiaUserHandle.getVuid(vuserId, info.applicationInfo.uid);
        boolean[] used = new boolean[STUB_COUNT];
        // An existing process with the same name and vuid is returned at once, before the
        // remaining slots are marked; the used array matters only when no process matches.
        for (ProcessRecordG p : runningData.processes) {
            if (p.processName.equals(info.processName) && p.vuid == vuid) {
                return p;
            }
            if (p.stubIndex < STUB_COUNT) {
                used[p.stubIndex] = true;
            }
        }
        // Slots are tried from the lowest free index upward.
        for (int vpid = 0; vpid < STUB_COUNT; vpid++) {
            if (used[vpid]) {
                continue;
            }
            Bundle extras = new Bundle();
            extras.putString("GaiaKey@_process_name_", info.processName);
            extras.putString("GaiaKey@_package_name_", info.packageName);
            extras.putInt("GaiaKey@_vuid_", vuid);
            extras.putInt("GaiaKey@_vpid_", vpid);
            Bundle result;
            try {
                // Each slot has its own provider authority, built from the prefix, "guest.p" and
                // the slot index, so this call reaches the stub process of that one slot.
                result = context.getContentResolver().call(Uri.parse("content://" + LogTags.getAuthorityPrefix() + "guest.p" + vpid),
                        "_GAIA|_init_process_", null, extras);
            } catch (Exception e) {
                Logger.warn(TAG, e);
                result = null;
            }
            // A failed call, whether it returned null or threw, ends the whole start; the next
            // slot is not tried.
            if (result == null) {
                return null;
            }
            // A slot that already serves another guest is taken as that guest and the next is tried.
            boolean changed = result.getBoolean("GaiaKey@_guest_process_changed_");
            // For example, with slots 0 and 1 used, slot 2 may report that it already serves
            // another guest. It is then recorded under the identity the slot reports, and the loop
            // goes on to slot 3.
            ProcessRecordG p = changed
                    ? new ProcessRecordG(result.getString("GaiaKey@_process_name_"), result.getString("GaiaKey@_package_name_"),
                    GaiaUserHandle.getVuserId(result.getInt("GaiaKey@_vuid_")), result.getInt("GaiaKey@_vuid_"), vpid)
                    : new ProcessRecordG(info.processName, info.packageName, vuserId, vuid, vpid);
            p.client = IGuestClient.Stub.asInterface(BundleCompat.getBinder(result, "GaiaKey@_guest_client_"));
            p.pid = result.getInt("GaiaKey@_pid_");
            // The record is added in both cases, so a slot that already serves another guest
            // counts as used on later calls.
            runningData.processes.add(p);
            if (!changed) {
                return p;
            }
        }
        // Reached when every slot is used or taken by another guest.
        Logger.warn(TAG, "no free stub for " + info.processName);
        return null;
    }

    /**
     * Kills the package's processes for the user, or for every user with -1.
     */
    public void killApp(String pkg, int userId) {
        // The write lock is needed because matching processes are removed from the shared list.
        Lock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            // Removing through the iterator lets the loop drop entries while it walks the list.
            for (Iterator<ProcessRecordG> it = runningData.processes.iterator(); it.hasNext(); ) {
                ProcessRecordG p = it.next();
                // A userId of -1 matches every user, so the package's processes are killed for all
                // users.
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
     * Delivers the broadcast to the receivers that match it in the guest processes of the user
     * (the running ones of every user with VUSER_ALL). As on Android, a manifest receiver starts
     * its process for the user when it is not running.
     */
    public void sendBroadcast(Intent intent, int vuserId) {
        // The write lock is held because startProcess may add processes while the receivers are
        // walked.
        Lock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            for (PackageParserG.Activity r : AmController.getInstance().findReceivers(intent)) {
                if (vuserId != GaiaUserHandle.VUSER_ALL) {
                    // The result is ignored: when the start fails, the loop below finds no process
                    // for this receiver and the broadcast is simply not delivered to it.
                    startProcess(r.component, vuserId);
                }
                for (ProcessRecordG p : runningData.processes) {
                    // A process that has not reported its client yet is skipped. With VUSER_ALL,
                    // running processes of any user with a matching name are reached.
                    if (p.client == null || !p.processName.equals(r.component.processName)
                            || (vuserId != GaiaUserHandle.VUSER_ALL && p.vuserId != vuserId)) {
                        continue;
                    }
                    try {
                        // The component is rebuilt from the receiver's package and class name, and
                        // each delivery gets a new PendingResultData carrying that process's user.
                        p.client.performReceiver(p.processName, new ComponentName(r.component.packageName, r.className),
                                intent, new PendingResultData(p.vuserId));
                    } catch (RemoteException e) {
                        Logger.warn(TAG, e);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A guest process reports in: its client binder and identity. A process the system started
     * on its own is recorded here.
     */
    @Override
    public int bindGuest(Bundle guestData) {
        String pkg = guestData.getString("GaiaKey@_package_name_");
        PackageSettingG ps = PackageCenter.get().getSetting(pkg);
        // A package with no setting is refused with -1 before any state changes.
        if (ps == null) {
            return -1;
        }
        int vpid = guestData.getInt("GaiaKey@_vpid_");
        int vuserId = guestData.getInt("GaiaKey@_vuser_id_");
        Lock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            ProcessRecordG process = null;
            // There is no break, so if several records share the slot index, the last one in the
            // list is updated.
            for (ProcessRecordG p : runningData.processes) {
                if (p.stubIndex == vpid) {
                    process = p;
                }
            }
            if (process == null) {
                // The uid comes from the package setting's appId combined with the reported user.
                process = new ProcessRecordG(guestData.getString("GaiaKey@_process_name_"), pkg, vuserId,
                        GaiaUserHandle.getVuid(vuserId, ps.appId), vpid);
                runningData.processes.add(process);
            }
            // The client and pid are overwritten on every report, so a restarted stub replaces the
            // stale binder.
            process.client = IGuestClient.Stub.asInterface(BundleCompat.getBinder(guestData, "GaiaKey@_guest_client_"));
            process.pid = guestData.getInt("GaiaKey@_pid_");
            return 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void doneGuestBinding() {
    }

    /**
     * A stub activity was created for the record under uuid; the observer of its component hears
     * of it once.
     */
    @Override
    public void addActivityRecord(String uuid, IBinder token, int taskId, Intent intent, ActivityInfo info) {
        // The starter may return null for an unknown uuid, and then no observer is notified.
        ActivityRecordG record = starter.onActivityCreating(uuid, token, taskId, intent);
        IAppOpenObserver observer;
        synchronized (openObservers) {
            // Removing the observer under the lock makes it hear of the component at most once;
            // the callback itself runs outside the lock.
            observer = record == null ? null : openObservers.remove(record.component);
        }
        if (observer != null) {
            try {
                observer.onAppOpened(record.component.getPackageName(), record.userId);
            } catch (RemoteException e) {
                Logger.warn(TAG, e);
            }
        }
    }

    @Override
    public int launchApp(Intent intent, int vuserId) {
        // Starts the activity with no caller to return a result to, and request code -1.
        return starter.startActivity(vuserId, intent, null, null, -1, null);
    }

    @Override
    public void addAppOpenListener(Intent launchIntent, IAppOpenObserver observer) {
        synchronized (openObservers) {
            // A launch intent without a component is stored under the null key, which HashMap
            // allows.
            openObservers.put(launchIntent.getComponent(), observer);
        }
    }

    /**
     * Keeps the binder a guest service returned for the intent, until its unbind finishes, and
     * hands it to the connections bound with that intent.
     */
    @Override
    public void publishService(IBinder token, Intent intent, IBinder service) {
        synchronized (publishedServices) {
            // The binder is stored before delivery, so a bindService that arrives later with an
            // equal intent connects directly.
            publishedServices.put(Pair.create(token, new Intent.FilterComparison(intent)), service);
        }
        ServiceRecordG r = findService(token);
        // The waiting list is copied, so connections added or removed during the callbacks do not
        // disturb the loop. An unknown token delivers nothing, although the binder stays stored.
        List<IBinder> waiting = r == null ? null : r.connections.get(new Intent.FilterComparison(intent));
        for (IBinder connection : waiting == null ? new ArrayList<IBinder>() : new ArrayList<>(waiting)) {
            connected(r, connection, service);
        }
    }

    @Override
    public void unbindFinished(IBinder token, Intent intent, boolean doRebind) {
        synchronized (publishedServices) {
            // After removal, the next bind for this intent finds no binder and asks the service to
            // rebind.
            publishedServices.remove(Pair.create(token, new Intent.FilterComparison(intent)));
        }
    }

    @Override
    public void notifyBadger(BadgerInfo info) {
        synchronized (badgerObservers) {
            // The latest info for a package replaces the earlier one, and each observer is sent a
            // snapshot of all the badges.
            badgers.put(info.packageName, info);
            List<BadgerInfo> list = new ArrayList<>(badgers.values());
            // beginBroadcast returns the observer count, and the loop counts down from it to index
            // 0.
            for (int i = badgerObservers.beginBroadcast(); i > 0; ) {
                try {
                    badgerObservers.getBroadcastItem(--i).onBadgersChanged(list);
                } catch (RemoteException e) {
                    Logger.warn(TAG, e);
                }
            }
            // finishBroadcast must follow each beginBroadcast, and here it does even when an
            // observer throws.
            badgerObservers.finishBroadcast();
        }
    }

    /** A new observer (the home, recreated) is handed the badges held so far. */
    @Override
    public void registerBadgerCallback(IBadgerObserver callback) {
        synchronized (badgerObservers) {
            // Registration and the first snapshot happen under the same monitor, so no
            // notifyBadger runs between them.
            badgerObservers.register(callback);
            try {
                callback.onBadgersChanged(new ArrayList<>(badgers.values()));
            } catch (RemoteException e) {
                Logger.warn(TAG, e);
            }
        }
    }

    @Override
    public void unregisterBadgerCallback(IBadgerObserver callback) {
        synchronized (badgerObservers) {
            badgerObservers.unregister(callback);
        }
    }

    @Override
    public int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options, int vuserId) {
        // Forwarded to the starter with the user first; the return value is whatever the starter
        // reports.
        return starter.startActivity(vuserId, intent, resultTo, resultWho, requestCode, options);
    }

    @Override
    public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options, int vuserId) {
        return starter.startActivities(vuserId, intents, resolvedTypes, resultTo, options);
    }

    @Override
    public void onActivityCreated(IBinder token, int vuserId) {
        // The lifecycle callbacks below pass the stub token and user through to the starter
        // unchanged.
        starter.onActivityCreated(vuserId, token);
    }

    @Override
    public void onActivityResumed(IBinder token, int vuserId) {
        starter.onActivityResumed(vuserId, token);
    }

    @Override
    public void onActivityFinished(IBinder token, int vuserId) {
        starter.onActivityFinished(vuserId, token);
    }

    @Override
    public void onActivityDestroyed(IBinder token, int vuserId) {
        starter.onActivityDestroyed(vuserId, token);
    }

    @Override
    public String getCallingPackage(IBinder token, int vuserId) {
        // Answers with the package that started the activity behind the token, as the starter
        // records it.
        return starter.getSourcePackage(vuserId, token);
    }

    @Override
    public ComponentName getCallingActivity(IBinder token, int vuserId) {
        return starter.getComponentForToken(vuserId, token);
    }

    /**
     * Guarded by its own monitor; records are added in findService and removed in endIfUnused.
     */
    private final List<ServiceRecordG> services = new ArrayList<>();

    private ServiceRecordG findService(IBinder token) {
        synchronized (services) {
            for (ServiceRecordG r : services) {
                // Tokens are compared by identity, so only the exact binder object given to
                // scheduleBindService matches.
                if (r.token == token) {
                    return r;
                }
            }
            return null;
        }
    }

    /**
     * The record of the guest service the intent resolves to for the user; with create, a
     * service not running yet is created in its process, which is started when needed.
     */
    private ServiceRecordG findService(Intent intent, String resolvedType, int vuserId, boolean create)
            throws RemoteException {
        ResolveInfo ri = PackageCenter.get().resolveService(intent, resolvedType, 0, vuserId);
        if (ri == null) {
            return null;
        }
        ServiceInfo info = ri.serviceInfo;
        // An existing record is matched by user and component, so each user gets its own instance
        // of a service.
        synchronized (services) {
            for (ServiceRecordG r : services) {
                if (r.vuserId == vuserId && r.component.equals(new ComponentName(info.packageName, info.name))) {
                    return r;
                }
            }
            if (!create) {
                return null;
            }
            ProcessRecordG process;
            // startProcess expects the write lock; here it is taken while the services monitor is
            // already held.
            Lock lock = runningData.lock().writeLock();
            lock.lock();
            try {
                process = startProcess(info, vuserId);
            } finally {
                lock.unlock();
            }
            // A process that has not reported its client cannot be asked to create the service, so
            // no record is kept.
            if (process == null || process.client == null) {
                return null;
            }
            ServiceRecordG r = new ServiceRecordG(info, vuserId, process);
            services.add(r);
            // The guest is asked to create the service under the new record's token before the
            // record is returned.
            process.client.scheduleBindService(r.token, info);
            return r;
        }
    }

    private void connected(ServiceRecordG r, IBinder connection, IBinder service) {
        try {
            // The raw connection binder is wrapped as an IServiceConnection and told it is not
            // dead; any failure is only logged.
            IServiceConnectionN.Util.connected(IServiceConnectionN.Stub.asInterface.call(connection),
                    r.component, service, false);
        } catch (Exception e) {
            Logger.warn(TAG, e);
        }
    }

    /** A service neither started nor bound any more ends, and its record goes. */
    private void endIfUnused(ServiceRecordG r) throws RemoteException {
        if (!r.inUse()) {
            synchronized (services) {
                // The record is dropped before the guest is told, so a later call creates a new
                // record.
                services.remove(r);
            }
            r.process.client.binderDied(r.token);
        }
    }

    @Override
    public ComponentName startService(Intent service, String resolvedType, int vuserId) throws RemoteException {
        ServiceRecordG r = findService(service, resolvedType, vuserId, true);
        if (r == null) {
            return null;
        }
        // The record is marked started before delivery. Each start gets a fresh id: a first start
        // after creation passes 1 when lastStartId begins at 0.
        r.started = true;
        r.process.client.scheduleStartService(r.token, r.info, ++r.lastStartId, 0, service);
        return r.component;
    }

    @Override
    public int stopService(Intent service, String resolvedType, int vuserId) throws RemoteException {
        // With create false, stopping a service that has no record does not start it, and returns
        // 0.
        ServiceRecordG r = findService(service, resolvedType, vuserId, false);
        if (r == null) {
            return 0;
        }
        // Returns 1 even when the service stays alive because it is still bound.
        r.started = false;
        endIfUnused(r);
        return 1;
    }

    /**
     * Binds the guest service the intent names, in its stub process, for the user: the binder
     * it publishes for the intent reaches the connection (an IServiceConnection). 0 when no guest
     * has the service.
     */
    @Override
    public int bindService(Intent service, String resolvedType, IBinder connection, int vuserId)
            throws RemoteException {
        ServiceRecordG r = findService(service, resolvedType, vuserId, true);
        if (r == null) {
            return 0;
        }
        // Connections are kept per intent, so the same service can publish different binders for
        // different intents.
        List<IBinder> connections = r.connectionsFor(service);
        connections.add(connection);
        IBinder published;
        synchronized (publishedServices) {
            published = publishedServices.get(Pair.create(r.token, new Intent.FilterComparison(service)));
        }
        if (published != null) {
            connected(r, connection, published);
        } else if (connections.size() == 1) {
            r.process.client.scheduleRebindService(r.token, service, false);
        }
        return 1;
    }

    @Override
    public boolean unbindService(IBinder connection) throws RemoteException {
        ServiceRecordG found = null;
        Intent.FilterComparison intent = null;
        synchronized (services) {
            for (ServiceRecordG r : services) {
                for (Map.Entry<Intent.FilterComparison, List<IBinder>> e : r.connections.entrySet()) {
                    // Every record and every intent are scanned, and the connection is removed
                    // wherever it appears; found keeps the last place it was removed from.
                    if (e.getValue().remove(connection)) {
                        found = r;
                        intent = e.getKey();
                    }
                }
            }
        }
        if (found == null) {
            return false;
        }
        // When the last connection for an intent goes, the entry is dropped and the guest is asked
        // to unbind that intent.
        if (found.connections.get(intent).isEmpty()) {
            found.connections.remove(intent);
            found.process.client.scheduleUnbindService(found.token, intent.getIntent());
        }
        // A service that was also started stays alive here, as inUse decides.
        endIfUnused(found);
        return true;
    }

    @Override
    public String getPackageForToken(IBinder token, int vuserId) {
        return starter.getPackageForToken(vuserId, token);
    }

    @Override
    public ComponentName getActivityClassForToken(IBinder token, int vuserId) {
        return starter.getRecordComponent(vuserId, token);
    }

    @Override
    public void releaseActivity(IBinder token, int vuserId) {
        // The record is looked up through RunningData by token; an unknown token is ignored.
        ActivityRecordG target = runningData.getRecord(token);
        if (target != null) {
            starter.releaseActivity(target);
        }
    }
}
