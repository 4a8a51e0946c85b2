package com.seltatra.gaia.server.interfaces;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.interfaces.IAppOpenObserver;
import com.seltatra.gaia.server.interfaces.IBadgerObserver;

// The "activity" service (BroadcastDispatcher): guest processes, activity records, launches, badges.
interface IActivityService {
    int bindGuest(in Bundle guestData);
    void doneGuestBinding();
    void addActivityRecord(String uuid, IBinder token, int taskId, in Intent intent, in ActivityInfo info);
    int launchApp(in Intent intent, int vuserId);
    // The observer hears once when the activity the launch intent names has been created.
    void addAppOpenListener(in Intent launchIntent, IAppOpenObserver observer);
    // A guest service's binder for the intent it was bound with, and the end of an unbind.
    void publishService(IBinder token, in Intent intent, IBinder service);
    void unbindFinished(IBinder token, in Intent intent, boolean doRebind);
    void notifyBadger(in BadgerInfo info);
    void registerBadgerCallback(IBadgerObserver callback);
    void unregisterBadgerCallback(IBadgerObserver callback);
    // A guest's own activity starts, and its activities' lifecycle by stub token.
    int startActivity(in Intent intent, IBinder resultTo, String resultWho, int requestCode, in Bundle options, int vuserId);
    int startActivities(in Intent[] intents, in String[] resolvedTypes, IBinder resultTo, in Bundle options, int vuserId);
    void onActivityCreated(IBinder token, int vuserId);
    void onActivityResumed(IBinder token, int vuserId);
    void onActivityFinished(IBinder token, int vuserId);
    void onActivityDestroyed(IBinder token, int vuserId);
    // Who started a guest activity (its stub token), as its record tells.
    String getCallingPackage(IBinder token, int vuserId);
    ComponentName getCallingActivity(IBinder token, int vuserId);
    // A guest's service calls, carried out in the service's stub process (started when needed);
    // 0, null or false for a service no guest has. The connection is an IServiceConnection.
    ComponentName startService(in Intent service, String resolvedType, int vuserId);
    int stopService(in Intent service, String resolvedType, int vuserId);
    int bindService(in Intent service, String resolvedType, IBinder connection, int vuserId);
    boolean unbindService(IBinder connection);
    // A guest's broadcast, to the guests' manifest receivers.
    void sendBroadcast(in Intent intent, int vuserId);
    // The guest package and activity that a stub token runs, and the release of its instance.
    String getPackageForToken(IBinder token, int vuserId);
    ComponentName getActivityClassForToken(IBinder token, int vuserId);
    void releaseActivity(IBinder token, int vuserId);
}
