/*
 * Acts as the activity manager for guest apps. It keeps activity records and tasks in the shared
 * RunningData, and all changes happen under that store's write lock. For each launch it decides
 * whether to reach an existing record or task or to start a host stub activity that carries the
 * real intent. The start calls take the lock, resolve the target through BroadcastDispatcher and
 * build an ActivityRecordG; placeActivity then picks among delivering a new intent, clearing a
 * task, joining a source task or opening a new task. redirectActivityIntent wraps the intent into
 * a stub intent, which realStartActivity or callStartActivities hand to the system by reflection.
 * The lifecycle callbacks bind records to tokens and system task ids and track the resumed record.
 */
package com.seltatra.gaia.server.am;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.PackageFlags;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.intent.StubIntents;
import com.seltatra.gaia.helper.compat.ActivityCodes;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.utils.AppUtils;
import com.seltatra.gaia.helper.utils.ArrayUtils;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.helper.utils.ReflectUtils;
import com.seltatra.gaia.naked.victims.android.app.ActivityManagerNativeN;
import com.seltatra.gaia.naked.victims.android.app.ActivityOptionsN;
import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;
import com.seltatra.gaia.naked.victims.android.app.IActivityManagerN;
import com.seltatra.gaia.naked.victims.android.app.IApplicationThreadN;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.remote.RemoteIntentInfo;
import com.seltatra.gaia.server.ServerConfig;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Package-private; every public-facing entry point takes the RunningData write lock itself, and
 * the private *Locked and helper methods assume it is held.
 */
class ActivityStarter {

    private static final String TAG = LogTags.tagFor(ActivityStarter.class);

    /**
     * Shared store of records, tasks and processes; its read-write lock guards every record and
     * task change made in this class, including the deferred finish runnables.
     */
    private final RunningData runningData = RunningData.get();
    private final ClientEnvironment hostEnv = ClientEnvironment.get();
    /**
     * Used only to bring a task to the front by its system task id.
     */
    private final ActivityManager activityManager = (ActivityManager) hostEnv.context().getSystemService(Context.ACTIVITY_SERVICE);

    /**
     * Despite its name this is a BroadcastDispatcher; it starts guest processes and holds the
     * pending-intent records and sends looked up by uuid.
     */
    private final BroadcastDispatcher processManager;

    /**
     * Set only in onActivityResumed; placeActivity treats its task as the focused task when
     * looking for a top running record to reuse or join.
     */
    private ActivityRecordG resumedActivity;

    ActivityStarter(BroadcastDispatcher processManager) {
        this.processManager = processManager;
    }

    /**
     * Takes the write lock for the whole resolve, register and start sequence, so records created
     * for the batch appear together.
     */
    public int startActivities(int vuserId, Intent[] newIntents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        ReentrantReadWriteLock.WriteLock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            return startActivitiesLocked(vuserId, newIntents, resolvedTypes, resultTo, options);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Both arrays are required and must be the same length, because resolvedTypes is passed to the
     * system unchanged alongside the redirected intents.
     */
    private int startActivitiesLocked(int vuserId, Intent[] newIntents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        if (newIntents == null) {
            throw new NullPointerException("intents is null");
        }
        if (resolvedTypes == null) {
            throw new NullPointerException("resolvedTypes is null");
        }
        if (newIntents.length != resolvedTypes.length) {
            throw new IllegalArgumentException("intents are length different than resolvedTypes");
        }
        Logger.i(TAG, "startActivitiesLocked: intents[%s]=%s, resolvedTypes=%s, resultTo=%s, options=%s, vuserId=%s", newIntents.length, newIntents, resolvedTypes, resultTo, options, vuserId);
        // Stale records are purged before the source record is looked up by its token.
        runningData.cleanup();
        ActivityRecordG sourceRecord = runningData.findRecordByToken(resultTo);
        ActivityInfo[] newActivityInfos = new ActivityInfo[newIntents.length];
        // Each intent falls into one of three cases: a guest activity resolves and its info is
        // kept; it does not, but the host package manager resolves it to a system app, leaving the
        // intent in place with null info; or nothing usable resolves and the intent itself is set
        // to null.
        for (int i = 0; i < newIntents.length; i++) {
            Intent newIntent = newIntents[i];
            if (newIntent == null) {
                newActivityInfos[i] = null;
                continue;
            }
            final ActivityInfo newActivityInfo = BroadcastDispatcher.findActivityInfo(newIntent, vuserId);
            if(newActivityInfo == null) {
                ResolveInfo info = ClientEnvironment.get().packageManager().resolveActivity(newIntent, 0);
                if(info == null || info.activityInfo == null) {
                    newIntents[i] = null;
                } else {
                    if(!AppUtils.isSystemApp(info.activityInfo.applicationInfo)) {
                        newIntents[i] = null;
                    } else {
                        newActivityInfos[i] = null;
                    }
                }
            } else {
                newActivityInfos[i] = newActivityInfo;
            }
        }
        // Entries with a null intent or null info stay null in the redirected array, so the system
        // receives nulls in those positions.
        newIntents = redirectIntents(vuserId, newIntents, newActivityInfos, sourceRecord);
        return callStartActivities(newIntents, resultTo, resolvedTypes, options);
    }

    /**
     * Builds one record per resolvable entry and passes the previous record as the source argument
     * of the next, so the batch forms a chain that starts at sourceRecord.
     */
    private Intent[] redirectIntents(int vuserId, Intent[] newIntents, ActivityInfo[] newActivityInfos, ActivityRecordG sourceRecord) {

        Intent[] destIntents = new Intent[newIntents.length];
        ActivityRecordG caller = sourceRecord;
        for (int i = 0; i < newIntents.length; i++) {
            Intent newIntent = newIntents[i];
            ActivityInfo newActivityInfo = newActivityInfos[i];
            if (newIntent == null || newActivityInfo == null) {
                continue;
            }

            // A copy is pinned to the resolved component so the caller's intent is left unchanged.
            Intent newClientIntent = new Intent(newIntent);
            newClientIntent.setComponent(ComponentUtils.componentOf(newActivityInfo));

            caller = new ActivityRecordG(newClientIntent, newActivityInfo, null, caller, null, -1, vuserId);

            // The record's uuid is written into the stub intent, which lets onActivityCreating
            // find this record again when the stub activity comes up.
            Pair<ProcessRecordG, Intent> pair = redirectActivityIntent(newClientIntent, newActivityInfo, vuserId, caller.uuid);
            ProcessRecordG process = pair.first;
            Intent stubIntent = pair.second;
            destIntents[i] = stubIntent;
            // The record is registered only when a stub intent was produced; if the process could
            // not start, the entry stays null, though the next record still uses this one as its
            // source.
            if (stubIntent != null) {
                caller.process = process;
                runningData.registerRecord(caller);
            }
        }

        return destIntents;
    }

    /**
     * Same locking pattern as startActivities; all decisions and the system start happen while the
     * write lock is held.
     */
    int startActivity(int vuserId, Intent newIntent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        ReentrantReadWriteLock.WriteLock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            return startActivityLocked(vuserId, newIntent, resultTo, resultWho, requestCode, options);
        } finally {
            lock.unlock();
        }
    }

    @SuppressLint("WrongConstant")
    private int startActivityLocked(int vuserId, Intent newIntent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        if (newIntent == null) {
            throw new NullPointerException("intent is null");
        }
        Logger.i(TAG, "startActivityLocked: intent=%s, resultTo=%s, resultWho=%s, requestCode=%s, options=%s, vuserId=%s", newIntent, resultTo, resultWho, requestCode, options, vuserId);
        ActivityInfo newActivityInfo;
        ActivityRecordG sourceRecord;
        boolean viaPendingIntent = false;
        // A stub intent here is the launch side of a guest PendingIntent: the real intents and the
        // sender's fill-in data are fetched by the uuid it carries.
        if (StubIntents.isStub(newIntent)) {
            RemoteIntentInfo remoteIntentInfo = new RemoteIntentInfo(newIntent);
            PendingIntentRecord pendingIntentRecord = processManager.getPendingIntent(remoteIntentInfo.uuid);
            PendingIntentRecord.Send send = processManager.getSend(remoteIntentInfo.uuid);
            // If either the pending-intent record or the send is missing, the call returns 0 and
            // nothing is launched.
            if (pendingIntentRecord == null || send == null) {
                Logger.e(TAG, "startActivityLocked: pendingIntentRecord and Send not found for uuid=%s and intent=%s", remoteIntentInfo.uuid, newIntent);
                return 0;
            }
            Intent[] intents = pendingIntentRecord.getIntents();
            String[] resolvedTypes = pendingIntentRecord.getResolvedTypes();
            if (intents == null) {
                Logger.d(TAG, "startActivityLocked: pendingIntentRecord none intents to start: %s", pendingIntentRecord);
                return 0;
            }
            String finalResolvedType = send.resolvedType;
            Intent finalIntent = new Intent(pendingIntentRecord.getBaseIntent());
            // For a mutable pending intent the sender's intent is merged into a copy of the base
            // intent; the stored resolved type is used whenever the merge did not replace the
            // data.
            boolean immutable = (pendingIntentRecord.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0;
            if (!immutable) {
                if (send.intent == null) {
                    finalResolvedType = pendingIntentRecord.getResolvedType();
                } else {
                    if ((finalIntent.fillIn(send.intent, pendingIntentRecord.getFlags()) & Intent.FILL_IN_DATA) == 0) {
                        finalResolvedType = pendingIntentRecord.getResolvedType();
                    }
                }
                // Only bits that are in send.flagsMask, minus the grant, background and debug
                // bits, take their value from send.flags. Example: mask NEW_TASK|GRANT_READ, send
                // flags NEW_TASK, base CLEAR_TOP gives changes NEW_TASK and result
                // CLEAR_TOP|NEW_TASK.
                int changes = send.flagsMask & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_FROM_BACKGROUND |
                        Intent.FLAG_DEBUG_LOG_RESOLUTION);
                finalIntent.setFlags((finalIntent.getFlags() & ~changes) | (send.flags & changes));
            } else {
                finalResolvedType = pendingIntentRecord.getResolvedType();
            }
            // setDataAndType is used because Intent.setType alone would clear the data just
            // merged.
            finalIntent.setDataAndType(finalIntent.getData(), finalResolvedType);

            // With several intents, only the last is replaced by the merged one and the batch goes
            // to startActivitiesLocked with the send token as resultTo; a stored resolvedTypes
            // array of a different length than intents makes that call throw.
            if (intents.length > 1) {
                Intent[] finalIntents = new Intent[intents.length];
                System.arraycopy(intents, 0, finalIntents, 0, intents.length);
                finalIntents[intents.length - 1] = finalIntent;
                String[] finalResolvedTypes = resolvedTypes == null ? new String[intents.length] : new String[resolvedTypes.length];
                if(resolvedTypes != null) {
                    System.arraycopy(resolvedTypes, 0, finalResolvedTypes, 0, resolvedTypes.length);
                }
                finalResolvedTypes[finalResolvedTypes.length - 1] = finalResolvedType;
                return startActivitiesLocked(vuserId, finalIntents, finalResolvedTypes, send.token, options);
            }
            Logger.i(TAG, "startActivityLocked: finalIntent=%s", finalIntent);
            // A target that is not a guest activity but resolves to a system app is started
            // directly through the system with the send's options, skipping stub redirection.
            newActivityInfo = BroadcastDispatcher.findActivityInfo(finalIntent, vuserId);
            if(newActivityInfo == null) {
                ResolveInfo info = ClientEnvironment.get().packageManager().resolveActivity(finalIntent, 0);
                if(info != null && info.activityInfo != null) {
                    if(AppUtils.isSystemApp(info.activityInfo.applicationInfo)) {
                        Logger.d(TAG, "startActivityLocked start system intent: %s", finalIntent);
                        return realStartActivity(finalIntent, resultTo, null, -1, send.options);
                    }
                }
            }
            // The result fields now come from the send rather than the caller's arguments.
            sourceRecord = runningData.findRecordByToken(send.token);
            resultWho = send.resultWho;
            requestCode = send.requestCode;
            options = send.options;
            // With FORWARD_RESULT, the result goes to whatever the source was itself returning to,
            // and the source's link is cleared so only one activity delivers it. Without the flag,
            // FORWARD_RESULT is added here, which later makes realStartActivity drop resultWho and
            // requestCode.
            if (hasFlag(finalIntent, Intent.FLAG_ACTIVITY_FORWARD_RESULT) && sourceRecord != null) {
                sourceRecord = sourceRecord.resultRecord;
                if (sourceRecord != null) {
                    resultWho = sourceRecord.resultWho;
                    requestCode = sourceRecord.requestCode;
                    sourceRecord.resultRecord = null;
                }
                viaPendingIntent = true;
            } else {
                finalIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            newIntent = finalIntent;
        } else {
            // Direct starts have no system-app fallback; an unresolved intent ends with
            // NOT_RESOLVED below.
            newActivityInfo = BroadcastDispatcher.findActivityInfo(newIntent, vuserId);
            sourceRecord = runningData.findRecordByToken(resultTo);
        }
        Logger.i(TAG, "startActivityLocked: sourceRecord=%s", sourceRecord);

        if (newActivityInfo == null) {
            Logger.d(TAG, "startActivityLocked: intent not resolved: %s", newIntent);
            return ActivityCodes.NOT_RESOLVED;
        }
        Logger.i(TAG, "startActivityLocked: resolved info: %s", newActivityInfo);

        Intent newClientIntent = new Intent(newIntent);
        newClientIntent.setComponent(ComponentUtils.componentOf(newActivityInfo));

        // Outside the pending-intent path, a result is owed only when requestCode is non-negative
        // and the source record is still valid.
        ActivityRecordG resultRecord = viaPendingIntent ? sourceRecord : null;
        if (!viaPendingIntent && sourceRecord != null) {
            //noinspection ConstantConditions
            resultRecord = requestCode < 0 || !runningData.isValid(sourceRecord, true) ? null : sourceRecord;
            // Forwarding hands on the source's own result target, code and who. Example: A starts
            // B with code 5, B starts C with FORWARD_RESULT, so C reports to A with code 5 and B
            // no longer holds A. An invalid target is dropped.
            if ((newClientIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                ActivityRecordG targetRecord = sourceRecord.resultRecord;
                resultRecord = targetRecord == null || runningData.isValid(targetRecord, true) ? targetRecord : null;
                resultWho = sourceRecord.resultWho;
                requestCode = sourceRecord.requestCode;
                sourceRecord.resultRecord = null;
            }
        }
        Logger.i(TAG, "startActivityLocked: resultRecord=%s", resultRecord);

        ActivityRecordG tempStartingRecord = new ActivityRecordG(newClientIntent, newActivityInfo, resultRecord, sourceRecord, resultWho, requestCode, vuserId);
        // The caller's token is kept on the record and becomes the resultTo of the eventual system
        // start.
        tempStartingRecord.resultToken = resultTo;

        return placeActivity(tempStartingRecord, newClientIntent, newActivityInfo, options);
    }

    /**
     * Entry point for a forwarded start; it takes the same write lock as the other starts.
     */
    int forwardStartActivity(int vuserId, Intent newIntent, IBinder resultTo, IBinder sourceToken, Bundle options) {
        ReentrantReadWriteLock.WriteLock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            return forwardStartActivityLocked(vuserId, newIntent, resultTo, sourceToken, options);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Always forwards the result: the copy gets FORWARD_RESULT, and the source record serves both
     * as result target and as source.
     */
    private int forwardStartActivityLocked(int vuserId, Intent newIntent, IBinder resultTo, IBinder sourceToken, Bundle options) {
        if (newIntent == null) {
            throw new NullPointerException("intent is null");
        }
        newIntent = new Intent(newIntent);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        Logger.i(TAG, "forwardStartActivityLocked: intent=%s, resultTo=%s, sourceToken=%s, options=%s, vuserId=%s", newIntent, resultTo, sourceToken, options, vuserId);
        ActivityInfo newActivityInfo = BroadcastDispatcher.findActivityInfo(newIntent, vuserId);
        // Like the pending-intent path, a non-guest target that resolves to a system app is
        // started directly through the system.
        if(newActivityInfo == null) {
            ResolveInfo info = ClientEnvironment.get().packageManager().resolveActivity(newIntent, 0);
            if(info != null && info.activityInfo != null) {
                if(AppUtils.isSystemApp(info.activityInfo.applicationInfo)) {
                    Logger.d(TAG, "forwardStartActivityLocked start system intent: %s", newIntent);
                    return realStartActivity(newIntent, resultTo, null, -1, options);
                }
            }
        }
        if (newActivityInfo == null) {
            Logger.d(TAG, "forwardStartActivityLocked: intent not resolved: %s", newIntent);
            return ActivityCodes.NOT_RESOLVED;
        }
        Logger.i(TAG, "forwardStartActivityLocked: resolved info: %s", newActivityInfo);

        // No further copy is needed because newIntent was already copied on entry.
        Intent newClientIntent = newIntent;
        newClientIntent.setComponent(ComponentUtils.componentOf(newActivityInfo));
        ActivityRecordG sourceRecord = runningData.findRecordByToken(sourceToken);
        ActivityRecordG caller = new ActivityRecordG(newClientIntent, newActivityInfo, sourceRecord, sourceRecord, null, -1, vuserId);
        Logger.i(TAG, "forwardStartActivityLocked: sourceRecord=%s", sourceRecord);
        caller.resultToken = resultTo;

        return placeActivity(caller, newClientIntent, newActivityInfo, options);
    }

    /**
     * Decides where the new activity goes. It first checks for a task to reuse by launch mode and
     * flags, then for a matching top record in the focused task, then an explicit target task,
     * then the focused task, and otherwise starts a new task. Returns 0 whenever the launch was
     * handled without a system start result.
     */
    private int placeActivity(ActivityRecordG tempStartingRecord, Intent startingIntent, ActivityInfo startingActInfo, Bundle options) {
        runningData.cleanup();

        // Recents and no-history flags are settled before LaunchRequest reads the intent flags.
        adjustIntentFlags(startingIntent, startingActInfo);

        LaunchRequest launch = new LaunchRequest(this, tempStartingRecord, tempStartingRecord.launchedFrom, startingIntent, startingActInfo, options);
        // ensureNewTask must run before resolveExistingTarget, and both before findReusableTask,
        // because each can add NEW_TASK, which decides whether an existing task may be reused.
        launch.ensureNewTask();
        launch.resolveExistingTarget();
        // The final launch flags are written back, so any delivered or redirected intent carries
        // them.
        startingIntent.setFlags(launch.launchFlags);
        ActivityRecordG reusedActivity = launch.findReusableTask();
        if (reusedActivity != null) {
            boolean delivered = false;
            // Clear-top, document and single-task or single-instance launches clear records above
            // the matching one in the reused task; if the match survives, it receives the intent.
            if ((launch.launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ||
                    isDocumentTaskEnabled(launch.launchFlags) ||
                    launch.singleInstance ||
                    launch.singleTask) {

                ActivityRecordG top = performClearTask(reusedActivity.task, launch.startingRecord, launch.launchFlags);
                if (top != null) {
                    Logger.d(TAG, "startActivityLocked: deliverNewIntent_1");
                    activityManager.moveTaskToFront(top.task.taskId, 0);
                    deliverNewIntent(top, startingIntent, tempStartingRecord.resultRecord);
                    delivered = true;
                }
            }

            // NEW_TASK together with CLEAR_TASK finishes every record in the reused task and
            // records it in clearedTask, so the flow below goes on to start a fresh activity
            // instead of returning.
            if ((launch.launchFlags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
                performClearTask(reusedActivity.task, null, launch.launchFlags);
                launch.clearedTask = reusedActivity.task;
            } else if ((launch.launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 && !launch.singleInstance && !launch.singleTask) {
                // If the starting record's component differs from the task root, it goes on top of
                // the reused task unless RESET_TASK_IF_NEEDED is set.
                boolean sourceAsKeepInfo = launch.startingRecord.component.equals(reusedActivity.task.rootRecord.component);
                // A different component is placed on top of the reused task unless
                // RESET_TASK_IF_NEEDED is set; with that flag nothing is decided here.
                if (!sourceAsKeepInfo) {
                    if ((launch.launchFlags & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) == 0) {
                        launch.reuseDecided = true;
                        launch.targetRecord = reusedActivity;
                    }
                } else if ((launch.launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launch.singleTop) {
                    Logger.d(TAG, "startActivityLocked: deliverNewIntent_2");
                    activityManager.moveTaskToFront(reusedActivity.task.taskId, 0);
                    deliverNewIntent(reusedActivity, startingIntent, tempStartingRecord.resultRecord);
                    delivered = true;
                } else if (reusedActivity.task.isCompatible(launch.startingRecord)) {
                    launch.reuseDecided = true;
                    launch.targetRecord = reusedActivity;
                } else {
                    // The launch that started the task, again: the running task comes back.
                    activityManager.moveTaskToFront(reusedActivity.task.taskId, 0);
                    delivered = true;
                }
            } else {
                // Clear-top or single-task modes where the first pass delivered nothing: if
                // clearing kept no match, the new activity joins the reused task.
                ActivityRecordG top = performClearTask(reusedActivity.task, launch.startingRecord, launch.launchFlags);
                if (top == null) {
                    launch.reuseDecided = true;
                    launch.targetRecord = reusedActivity;
                }
            }
            // When no target was chosen and no task was cleared, the launch ends here; if nothing
            // was delivered either, the case is logged and reported instead of starting anything.
            if (!launch.reuseDecided && launch.clearedTask == null) {
                if (!delivered) {
                    Logger.w(TAG, "!delivered && !sc.mAddingToTask && sc.mReuseTask == null, no action for startActivity");
                    ErrorReporter.get().report(new RuntimeException("!delivered && !sc.mAddingToTask && sc.mReuseTask == null, no action for startActivity"), "startActivity", null);
                }
                return 0;
            }
        }

        TaskRecord focusedTask = resumedActivity == null ? null : resumedActivity.task;

        ActivityRecordG topRunning = null;
        if (focusedTask != null) {
            // The record from PREVIOUS_IS_TOP is excluded so it is not taken as the top.
            topRunning = runningData.findTopRecordInTask(focusedTask, launch.reuseCandidate, true);
        }

        // A live, same-component top record launched single-top or single-task gets onNewIntent
        // instead of a second instance; a record without a running process thread does not
        // qualify.
        boolean dontStart = topRunning != null &&
                topRunning.component.equals(launch.startingRecord.component) &&
                topRunning.process != null &&
                topRunning.process.thread() != null &&
                ((launch.launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ||
                        launch.singleTop ||
                        launch.singleTask);
        if (dontStart) {
            activityManager.moveTaskToFront(topRunning.task.taskId, 0);
            Logger.d(TAG, "startActivityLocked: deliverNewIntent_3");
            deliverNewIntent(topRunning, startingIntent, tempStartingRecord.resultRecord);
            return 0;
        }

        // A launch with no result owed, no chosen target and NEW_TASK always gets its own task; a
        // pending result keeps it out of this branch.
        if (tempStartingRecord.resultRecord == null && !launch.reuseDecided && (launch.launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            Logger.d(TAG, "startActivityLocked: startActivityInNewTaskLocked_1");
            return startActivityInNewTask(tempStartingRecord, startingIntent, startingActInfo, options);
        }

        if (launch.targetRecord != null) {
            TaskRecord foundTask = launch.targetRecord.task;
            boolean foundTaskAlive = foundTask != null && runningData.isTaskAlive(foundTask, true);
            // CLEAR_TOP into the target's live task delivers to the surviving matching record;
            // when none survives, the code falls through to a normal start.
            if (!launch.reuseDecided && (launch.launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                if (foundTaskAlive) {
                    ActivityRecordG clearedTop = performClearTask(foundTask, launch.startingRecord, launch.launchFlags);
                    if (clearedTop != null) {
                        activityManager.moveTaskToFront(clearedTop.task.taskId, 0);
                        Logger.d(TAG, "startActivityLocked: deliverNewIntent_4");
                        deliverNewIntent(clearedTop, startingIntent, tempStartingRecord.resultRecord);
                        return 0;
                    }
                }
            } else if (!launch.reuseDecided && (launch.launchFlags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                if (foundTaskAlive && markMatchingActivity(foundTask, launch.startingRecord) != null) {
                    Logger.d(TAG, "startActivityLocked: reorderToFront clear exist activity");
                    scheduleFinishMarkedActivities(foundTask);
                    foundTaskAlive = runningData.isTaskAlive(foundTask, true);
                }
            }

            if (foundTaskAlive) {
                Logger.d(TAG, "startActivityLocked: startActivityFromSourceTaskLocked_1");
                return startActivityFromSourceTask(tempStartingRecord, startingIntent, startingActInfo, options, foundTask, launch.targetRecord);
            } else {
                Logger.d(TAG, "startActivityLocked: startActivityInNewTaskLocked_2");
                return startActivityInNewTask(tempStartingRecord, startingIntent, startingActInfo, options);
            }
        }

        // With no explicit target, the new activity joins the focused task above its top running
        // record.
        if (topRunning != null) {
            Logger.d(TAG, "startActivityLocked: startActivityFromSourceTaskLocked_2");
            return startActivityFromSourceTask(tempStartingRecord, startingIntent, startingActInfo, options, focusedTask, topRunning);
        }

        Logger.d(TAG, "startActivityLocked: startActivityInNewTaskLocked_3");
        return startActivityInNewTask(tempStartingRecord, startingIntent, startingActInfo, options);
    }

    /**
     * Per-launch working state that placeActivity builds, adjusts through ensureNewTask,
     * resolveExistingTarget and findReusableTask, and then reads to choose a branch.
     */
    private static class LaunchRequest {

        private boolean singleInstance;
        private boolean singleTask;
        /**
         * Set when placeActivity decides the new activity goes into the task of targetRecord.
         */
        private boolean reuseDecided;
        private boolean singleTop;
        private boolean launchTaskBehind;
        private boolean clearTask;

        private ActivityRecordG startingRecord;
        private ActivityRecordG targetRecord;
        /**
         * Holds the starting record only under PREVIOUS_IS_TOP; it is skipped when the top running
         * record is searched.
         */
        private ActivityRecordG reuseCandidate;
        private TaskRecord targetTask;

        /**
         * Set only when NEW_TASK|CLEAR_TASK emptied a reused task.
         */
        private TaskRecord clearedTask;
        private int launchFlags;
        private ActivityInfo info;
        private Intent intent;
        private ActivityStarter starter;
        private Object options;

        /**
         * startingRecord holds the record being started, and targetRecord holds the record it was
         * launched from (null when there is none).
         */
        private LaunchRequest(ActivityStarter starter, ActivityRecordG tempRecord, ActivityRecordG sourceRecord, Intent intent, ActivityInfo info, Bundle options) {
            this.starter = starter;
            this.startingRecord = tempRecord;
            this.targetRecord = sourceRecord;
            this.intent = intent;
            this.info = info;
            // Options are turned into the platform options object only so task-behind and launch
            // task id can be read from them.
            this.options = ActivityOptionsN.Util.getActivityOptions(options);
            singleTop = (this.info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP);
            singleInstance = (this.info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE);
            singleTask = (this.info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK);
            // Flags are derived from the intent and the manifest document mode before the
            // launch-task-behind check reads NEW_DOCUMENT.
            launchFlags = adjustLaunchFlags(this.info, singleInstance, singleTask, this.intent.getFlags());
            if (SdkCompat.isAndroidN()) {
                launchTaskBehind = ActivityOptionsN.Util.getLaunchTaskBehind(this.options) &&
                        !singleTask && !singleInstance &&
                        (launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0;
                // A document launch that is task-behind or whose mode is always gets
                // MULTIPLE_TASK, which keeps findReusableTask from picking an existing task.
                if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0 && (launchTaskBehind || this.info.documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS)) {
                    launchFlags |= Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                }
            } else {
                launchTaskBehind = false;
            }
            reuseDecided = false;
            reuseCandidate = (launchFlags & Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP) != 0 ? this.startingRecord : null;
            clearTask = (launchFlags & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0;
            Logger.v(TAG, "mLaunchSingleTop=%s, mLaunchSingleInstance=%s, mLaunchSingleTask=%s", singleTop, singleInstance, singleTask);
        }

        /**
         * Before Android N the flags pass through unchanged. Otherwise single-task or
         * single-instance activities lose NEW_DOCUMENT and MULTIPLE_TASK, and other activities
         * take their document mode: into-existing and always add NEW_DOCUMENT, never removes
         * MULTIPLE_TASK. Example: mode never with NEW_DOCUMENT|MULTIPLE_TASK leaves NEW_DOCUMENT.
         */
        private static int adjustLaunchFlags(ActivityInfo info, boolean singleInstance, boolean singleTask, int launchFlags) {
            if (!SdkCompat.isAndroidN()) {
                return launchFlags;
            }
            if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0 && (singleInstance || singleTask)) {
                launchFlags &= ~(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                switch (info.documentLaunchMode) {
                    case ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING:
                        launchFlags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                        break;
                    case ActivityInfo.DOCUMENT_LAUNCH_ALWAYS:
                        launchFlags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                        break;
                    case ActivityInfo.DOCUMENT_LAUNCH_NEVER:
                        launchFlags &= ~Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                        break;
                }
            }
            return launchFlags;
        }

        /**
         * NEW_TASK is forced when there is no source record, when the source is single-instance,
         * or when the new activity is single-instance or single-task.
         */
        private void ensureNewTask() {
            if (targetRecord == null) {
                if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                    launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                }
            } else if (targetRecord.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
            } else if (singleInstance || singleTask) {
                launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
            }
        }

        /**
         * A source record that is no longer valid is dropped and NEW_TASK forced, so the launch
         * cannot join a task that is gone.
         */
        private void resolveExistingTarget() {
            if (targetRecord == null) {
                targetTask = null;
                return;
            }
            if (starter.runningData.isValid(targetRecord, true)) {
                targetTask = targetRecord.task;
                return;
            }
            if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
            }
            targetRecord = null;
            targetTask = null;
        }

        /**
         * An explicit launch task id in the options takes priority and returns that task's top
         * activity, or null if the task is unknown, regardless of the other flags.
         */
        private ActivityRecordG findReusableTask() {
            boolean mayPutIntoExistingTask = ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 &&
                    (launchFlags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == 0) ||
                    singleInstance || singleTask;
            Logger.v(TAG, "mLaunchFlags: %s", PackageFlags.flagsToString(launchFlags));
            Logger.v(TAG, "mayPutIntoExistingTask=%s", mayPutIntoExistingTask);
            // Reuse also requires that no result is owed to a source record.
            boolean putIntoExistingTask = mayPutIntoExistingTask & (startingRecord.resultRecord == null);
            Logger.v(TAG, "putIntoExistingTask=%s", putIntoExistingTask);

            ActivityRecordG tempRecord = null;

            if (options != null) {
                int launchTaskId = ActivityOptionsN.Util.getLaunchTaskId(options);
                if (launchTaskId >= 0) {
                    Logger.v(TAG, "using ActivityOptions.launchTaskId=%d", launchTaskId);
                    TaskRecord taskRecord = starter.runningData.getTask(launchTaskId);
                    if (taskRecord != null) {
                        tempRecord = starter.runningData.topActivity(taskRecord, true);
                    }
                    Logger.i(TAG, "using topActivity of Task(%d): ", launchTaskId, tempRecord);
                    return tempRecord;
                }
            }

            if (putIntoExistingTask) {
                // Single-instance activities are searched by component; for a launch-adjacent
                // launch the third argument is true unless singleTask; otherwise the record
                // matching the starting record is used.
                if (singleInstance) {
                    tempRecord = starter.runningData.findSingleInstance(intent, info, false);
                    Logger.i(TAG, "find SingleInstanceRecord with component: %s", tempRecord);
                } else if ((launchFlags & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0) {
                    tempRecord = starter.runningData.findSingleInstance(intent, info, !singleTask);
                    Logger.i(TAG, "find SingleInstanceRecord with %s: %s", singleTask ? "intentFilters" : "component", tempRecord);
                } else {
                    tempRecord = starter.runningData.findMatchedRecord(startingRecord);
                    Logger.i(TAG, "find MatchedActivityRecord: %s", tempRecord);
                }
            }
            return tempRecord;
        }
    }

    /**
     * Starts the guest process and the stub activity with no task set on the record;
     * onActivityCreating attaches it to the system task id once the stub runs. Returns -1 if the
     * process or stub intent could not be produced, otherwise 0.
     */
    private int startActivityInNewTask(ActivityRecordG tempStartingRecord, Intent newIntent, ActivityInfo actInfo, Bundle options) {
        Logger.d(TAG, "startActivityInNewTaskLocked: " + newIntent);
        // 开启新的进程
        Pair<ProcessRecordG, Intent> pair = redirectActivityIntent(newIntent, actInfo, tempStartingRecord.userId, tempStartingRecord.uuid);
        ProcessRecordG process = pair.first;
        Intent stubIntent = pair.second;
        Logger.i(TAG, "startActivityInNewTaskLocked destIntent: %s", stubIntent);
        if (stubIntent == null) {
            Logger.w(TAG, "startActivityInNewTaskLocked bring up stub process failed for intent: " + newIntent);
            return -1;
        }
        tempStartingRecord.process = process;
        runningData.registerRecord(tempStartingRecord);
        // NEW_TASK, MULTIPLE_TASK and RESET_TASK_IF_NEEDED ask the system to create a separate
        // task for this stub launch.
        stubIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stubIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        stubIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Logger.d(TAG, "startActivityInNewTaskLocked before fix ");
        // The stub is hidden from recents when the activity's manifest flag says so or when the
        // server mode is 1.
        if (hasInfoFlag(actInfo, ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS)
                || ServerConfig.get().getMode() == 1) {
            stubIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        if (hasFlag(newIntent, Intent.FLAG_ACTIVITY_FORWARD_RESULT)) {
            stubIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        Logger.i(TAG, "startActivityInNewTaskLocked Start stub activity in X: %s, isHostServer: %s", stubIntent, hostEnv.isHostServer());
        // The system result is not returned; once the stub start is issued the method reports 0.
        realStartActivity(stubIntent, tempStartingRecord.resultToken, tempStartingRecord.resultWho, tempStartingRecord.requestCode, options);
        return 0;
    }

    /**
     * Places the new record at the end of the given task's list before the system start;
     * onActivityCreating later moves it to the task the system reports. Returns -1 if no stub
     * intent could be produced.
     */
    private int startActivityFromSourceTask(ActivityRecordG tempStartingRecord, Intent newIntent, ActivityInfo actInfo, Bundle options, TaskRecord sourceTask, ActivityRecordG topRunning) {
        Logger.i(TAG, "startActivityFromSourceTaskLocked: sourceTask=%s, intent=%s", sourceTask, newIntent);
        Pair<ProcessRecordG, Intent> pair = redirectActivityIntent(newIntent, actInfo, tempStartingRecord.userId, tempStartingRecord.uuid);
        ProcessRecordG process = pair.first;
        Intent stubIntent = pair.second;
        Logger.i(TAG, "startActivityFromSourceTaskLocked destIntent: %s", stubIntent);
        if (stubIntent == null) {
            Logger.w(TAG, "startActivityFromSourceTaskLocked bring up stub process failed for intent: " + newIntent);
            return -1;
        }
        tempStartingRecord.process = process;
        runningData.registerRecord(tempStartingRecord);
        tempStartingRecord.task = sourceTask;
        if (tempStartingRecord.resultToken == null) {
            // 如果 resultRecord 都没有，那就假定为上一个 Task 的最顶行的 Action.
            tempStartingRecord.resultToken = topRunning.token;
            tempStartingRecord.resultRecord = topRunning;
        }
        sourceTask.records.addLast(tempStartingRecord);
        realStartActivity(stubIntent, tempStartingRecord.resultToken, tempStartingRecord.resultWho, tempStartingRecord.requestCode, options);
        return 0;
    }

    /**
     * Argument slots are found by parameter type instead of fixed positions, so the call matches
     * whatever signature paramList reports. Resolved types are taken to follow the intents array
     * directly, and ReflectUtils.fill handles the remaining slots.
     */
    private int callStartActivities(Intent[] targetIntents, IBinder resultTo, String[] targetResolvedTypes, Bundle options) {
        Class[] paramList = IActivityManagerN.G.startActivities.paramList();
        Object[] args = new Object[paramList.length];
        // caller
        if (paramList[0] == IApplicationThreadN.G.ORG_CLASS) {
            args[0] = ActivityThreadN.G.getApplicationThread.call(hostEnv.activityThread());
        }
        // callerPkg
        int idxCalPkg = ArrayUtils.indexOf(paramList, String.class);
        int idxIntents = ArrayUtils.indexOf(paramList, Intent[].class);
        int idxResTo = ArrayUtils.indexOf(paramList, IBinder.class, 2);
        int idxOpts = ArrayUtils.indexOf(paramList, Bundle.class);
        int idxResTys = idxIntents + 1;
        if (idxCalPkg != -1) {
            args[idxCalPkg] = hostEnv.hostPackageName();
        }
        args[idxIntents] = targetIntents;
        args[idxResTo] = resultTo;
        args[idxResTys] = targetResolvedTypes;
        args[idxOpts] = options;
        ReflectUtils.fill(paramList, args);
        Object am = ActivityManagerNativeN.G.getDefault.call();
        return IActivityManagerN.G.startActivities.call(am, args);
    }

    /**
     * Starts one intent through the system activity manager by reflection and returns the system's
     * result code unchanged.
     */
    private int realStartActivity(Intent stubIntent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        // The options bundle is copied so the caller's bundle is not the one handed to the system.
        Bundle myOptions = options == null ? null : new Bundle(options);
        // A forwarded result cannot carry its own request, since the platform rejects
        // FORWARD_RESULT combined with a non-negative requestCode, so who and code are reset.
        if (hasFlag(stubIntent, Intent.FLAG_ACTIVITY_FORWARD_RESULT)) {
            resultWho = null;
            requestCode = -1;
        }
        Logger.i(TAG, "realStartActivityLocked: resultTo=%s, resultWho=%s, requestCode=%s, options=%s, intent=%s", resultTo, resultWho, requestCode, options, stubIntent);
        Class[] paramList = IActivityManagerN.G.startActivity.paramList();
        Object[] args = new Object[paramList.length];
        // caller
        if (paramList[0] == IApplicationThreadN.G.ORG_CLASS) {
            args[0] = ActivityThreadN.G.getApplicationThread.call(hostEnv.activityThread());
        }
        int idxIntent = ArrayUtils.indexOf(paramList, Intent.class);
        int idxResTo = ArrayUtils.indexOf(paramList, IBinder.class, 2);
        int idxOpts = ArrayUtils.indexOf(paramList, Bundle.class);
        int idxResType = idxIntent + 1;
        args[idxIntent] = stubIntent;
        args[idxResTo] = resultTo;
        // resultWho and requestCode are assumed to sit directly after the result token.
        args[idxResTo + 1] = resultWho;
        args[idxResTo + 2] = requestCode;
        if (idxOpts != -1) {
            args[idxOpts] = myOptions;
        }
        // The resolved-type slot after the intent gets the stub's type, which
        // redirectActivityIntent set to the flattened real component.
        args[idxResType] = stubIntent.getType();
        // callerPkg
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API 18 the calling-package slot is assumed to precede the intent.
            args[idxIntent - 1] = hostEnv.hostPackageName();
        }
        ReflectUtils.fill(paramList, args);
        Object am = ActivityManagerNativeN.G.getDefault.call();
        return IActivityManagerN.G.startActivity.call(am, args);
    }

    /**
     * Called when a stub activity is being created. It binds the record that carries the stub's
     * uuid to the new token and to the task the system assigned, creating that task with this
     * record as root if it is not known. Returns null when no record has the uuid.
     */
    ActivityRecordG onActivityCreating(String uuid, IBinder token, int taskId, Intent newIntent) {
        ReentrantReadWriteLock.WriteLock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            runningData.cleanup();

            ActivityRecordG record = runningData.findRecordByUuid(uuid);
            if (record == null) {
                Logger.d(TAG, "onActivityCreating fail found activity(uuid=" + uuid + "): " + newIntent);
                return null;
            }

            // The task is looked up by the taskId argument, and one rooted at this record is
            // created when none exists.
            TaskRecord task = runningData.getTask(taskId);
            if (task == null) {
                task = new TaskRecord(taskId, record);
                runningData.addTask(task);
                Logger.i(TAG, "onActivityCreating create new task: %s", task);
            }

            // The record leaves any task it was put in earlier, such as the one
            // startActivityFromSourceTask chose, so it sits in exactly one task list.
            if (record.task != null) {
                record.task.records.remove(record);
                record.task = null;
            }
            // A record without a process gets the one matching the activity's process name and
            // uid.
            if (!record.hasProcess()) {
                ActivityInfo activityInfo = BroadcastDispatcher.findActivityInfo(newIntent, record.userId);
                record.process = runningData.getProcess(activityInfo.processName, activityInfo.applicationInfo.uid);
            }
            // Registration follows attach so the record is stored with its new token.
            record.attach(token, task);
            runningData.registerRecord(record);
            task.records.addLast(record);
            Logger.i(TAG, "onActivityCreating add activityRecord to task: %s", record);
            return record;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Marks the record for this token as created; returns null when the token is unknown.
     */
    ActivityRecordG onActivityCreated(int vuserId, IBinder token) {
        ReentrantReadWriteLock.WriteLock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            ActivityRecordG target = runningData.findRecordByToken(token);
            Logger.i(TAG, "onActivityCreated: %s", target);
            if (target == null) {
                return null;
            }
            target.onCreated();
            return target;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Besides updating state, the resumed record becomes the focus for placeActivity and moves to
     * the end of its task list, so the tail holds the most recently resumed record.
     */
    ActivityRecordG onActivityResumed(int vuserId, IBinder token) {
        ReentrantReadWriteLock.WriteLock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            ActivityRecordG target = runningData.findRecordByToken(token);
            Logger.i(TAG, "onActivityResumed: %s", target);
            if (target == null) {
                return null;
            }
            target.onResumed();
            resumedActivity = target;
            TaskRecord task = target.task;
            if (task != null) {
                task.records.remove(target);
                task.records.addLast(target);
            }
            return target;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Finishing only removes the record from its task; it stays registered until
     * onActivityDestroyed.
     */
    ActivityRecordG onActivityFinished(int vuserId, IBinder token) {

        ReentrantReadWriteLock.WriteLock lock = runningData.lock().writeLock();
        lock.lock();

        try {
            ActivityRecordG target = runningData.findRecordByToken(token);
            Logger.i(TAG, "onActivityFinished: %s", target);
            if (target == null) {
                return null;
            }
            target.onFinished();

            if (target.task != null) {
                target.task.records.remove(target);
                target.task = null;
            }
            return target;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the record from its task and from RunningData before marking it destroyed; unknown
     * tokens return null.
     */
    ActivityRecordG onActivityDestroyed(int vuserId, IBinder token) {
        ReentrantReadWriteLock.WriteLock lock = runningData.lock().writeLock();
        lock.lock();
        try {
            ActivityRecordG target = runningData.findRecordByToken(token);
            Logger.i(TAG, "onActivityDestroyed: %s", target);
            if (target == null) {
                return null;
            }
            if (target.task != null) {
                target.task.records.remove(target);
                target.task = null;
            }
            runningData.detachRecord(target, null);
            target.onDestroyed();
            return target;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Changes only the record's state, without taking the lock or touching tasks.
     */
    void releaseActivity(ActivityRecordG target) {
        target.onDestroyed();
    }

    /**
     * Reports the package of the record this activity returns a result to, or else of the record
     * it was launched from; null if neither exists or the token is unknown.
     */
    String getSourcePackage(int vuserId, IBinder token) {
        ActivityRecordG target = runningData.getRecord(token);
        if (target == null) {
            return null;
        }

        if (target.resultRecord != null) {
            return target.resultRecord.component.getPackageName();
        }

        if (target.launchedFrom != null) {
            return target.launchedFrom.component.getPackageName();
        }

        return null;
    }

    /**
     * Same lookup order as getSourcePackage, returning the whole component.
     */
    ComponentName getComponentForToken(int vuserId, IBinder token) {
        ActivityRecordG target = runningData.getRecord(token);
        if (target == null) {
            return null;
        }
        if (target.resultRecord != null) {
            return target.resultRecord.component;
        }

        if (target.launchedFrom != null) {
            return target.launchedFrom.component;
        }
        return null;
    }

    /**
     * Unlike getSourcePackage, this returns the token's own record package.
     */
    String getPackageForToken(int vuserId, IBinder token) {
        ActivityRecordG target = runningData.getRecord(token);
        return target == null ? null : target.component.getPackageName();
    }

    ComponentName getRecordComponent(int vuserId, IBinder token) {
        ActivityRecordG target = runningData.getRecord(token);
        return target == null ? null : target.component;
    }

    private static void clearFlags(Intent intent, int flags) {
        // Example: flags NEW_TASK|NO_HISTORY with flags NO_HISTORY leaves NEW_TASK.
        intent.setFlags(~flags & intent.getFlags());
    }

    private static boolean hasFlag(Intent intent, int flag) {
        int flags = intent.getFlags();
        return (flags & flag) != 0;
    }

    private static boolean hasInfoFlag(ActivityInfo info, int flag) {
        int flags = info.flags;
        return (flags & flag) != 0;
    }

    /**
     * Document tasks apply only on Android N and later, and only when NEW_DOCUMENT is set without
     * MULTIPLE_TASK.
     */
    private static boolean isDocumentTaskEnabled(int launchFlags) {
        if (SdkCompat.isAndroidN()) {
            return (launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0 &&
                    (launchFlags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == 0;
        }
        return false;
    }

    /**
     * Server mode 0 strips EXCLUDE_FROM_RECENTS and mode 1 adds it, while other modes keep the
     * caller's choice; a manifest no-history flag becomes the intent's NO_HISTORY.
     */
    private void adjustIntentFlags(Intent newIntent, ActivityInfo actInfo) {
        if (hasFlag(newIntent, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                && ServerConfig.get().getMode() == 0) {
            clearFlags(newIntent, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        if (!hasFlag(newIntent, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                && 1 == ServerConfig.get().getMode()) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        if (hasInfoFlag(actInfo, ActivityInfo.FLAG_NO_HISTORY)) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
    }

    /**
     * Marks and returns the first record with the same component, scanning from the head of the
     * list; returns null without marking anything when none matches.
     */
    private ActivityRecordG markMatchingActivity(TaskRecord task, ActivityRecordG startingRecord) {
        for (ActivityRecordG r : task.records) {
            if (ComponentUtils.isSameComponent(r.component, startingRecord.component)) {
                if (!r.marked) {
                    Logger.d(TAG, "markActivityInTaskLocked mark: %s", r);
                }
                r.marked = true;
                return r;
            }
        }
        return null;
    }

    /**
     * With no finishingRecord, every valid record is marked. Otherwise the first valid match is
     * kept and every valid record after it is marked. Example: [A,B,C,D] starting B marks C and D
     * and returns B, but a standard B without SINGLE_TOP or document mode is also marked and null
     * returned, so a fresh B starts.
     */
    private ActivityRecordG performClearTask(TaskRecord task, ActivityRecordG finishingRecord, int launchFlags) {
        boolean finishAll = finishingRecord == null;

        ActivityRecordG topRecord = null;

        for (ActivityRecordG target : task.records) {
            if (!runningData.isValid(target, true)) {
                continue;
            }
            if (finishAll) {
                if (!target.marked) {
                    Logger.d(TAG, "performClearTaskLocked mark: %s", target);
                }
                target.marked = true;
                continue;
            }
            if (ComponentUtils.isSameComponent(target.component, finishingRecord.component)) {
                topRecord = target;
                finishAll = true;
            }
        }

        if (topRecord != null) {
            if (topRecord.launchMode == ActivityInfo.LAUNCH_MULTIPLE &&
                    (launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 &&
                    !isDocumentTaskEnabled(launchFlags)) {
                if (!topRecord.marked) {
                    Logger.d(TAG, "performClearTaskLocked mark ret: %s", topRecord);
                }
                topRecord.marked = true;
                topRecord = null;
            }
        }

        // Finishing is scheduled only if something was marked; with no match the task is left
        // unchanged.
        if (finishAll) {
            scheduleFinishMarkedActivities(task);
        }

        return topRecord;
    }

    /**
     * Brings the starting record's task forward only when some other task holds the resumed
     * record; it does nothing if no record has been resumed.
     */
    private void bringCurrentTaskToFront(LaunchRequest launch, ActivityRecordG startingRecord) {
        TaskRecord focusedTask = resumedActivity == null ? null : resumedActivity.task;
        if (focusedTask == null || focusedTask == startingRecord.task) {
            return;
        }
        activityManager.moveTaskToFront(startingRecord.task.taskId, 0);
    }

    /**
     * Walks the task newest first and posts one runnable per marked record to the main thread.
     * Each runnable takes the write lock itself because it runs after the current locked call has
     * returned, then calls scheduleLaunched on the record's process thread and markLaunched; any
     * exception is only logged.
     */
    private void scheduleFinishMarkedActivities(TaskRecord task) {
        Logger.i(TAG, "scheduleFinishMarkedActivityRLocked: %s", task);
        final ReentrantReadWriteLock runningLock = runningData.lock();
        Iterator<ActivityRecordG> iterator = task.records.descendingIterator();
        while (iterator.hasNext()) {
            final ActivityRecordG r = iterator.next();
            if (!r.marked) {
                continue;
            }

            Logger.w(TAG, "scheduleFinishMarkedActivityWLocked: post finish action on UIHandler: ", r);
            ClientEnvironment.mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    ReentrantReadWriteLock.WriteLock lock = runningLock.writeLock();
                    lock.lock();
                    try {
                        // Only records created or resumed and not yet asked to finish are acted
                        // on, so other records are left unchanged.
                        if (r.state == ActivityRecordG.Status.CREATED || r.state == ActivityRecordG.Status.RESUMED) {
                            r.process.thread().scheduleLaunched(r.token);
                            r.markLaunched();
                        }
                    } catch (RemoteException e) {
                        Logger.e(TAG, e);
                    } catch (Throwable e) {
                        Logger.e(TAG, e);
                    } finally {
                        lock.unlock();
                    }
                }
            });
        }
    }

    /**
     * Asks a host content provider, chosen by the bitness of vpid, whether the activity should use
     * a dialog stub. A null reply or a nonzero result code falls back to the regular activity
     * stub.
     */
    private String fetchStubActivity(int vpid, ActivityInfo info) {
        String authority =  LogTags.is64Bit(vpid)
                ? "com.app.hider.master.vault.dialer.helper64._gaia_32bit_64bit_provider"
                : "com.app.hider.master.vault.dialer._gaia_32bit_64bit_provider";
        Uri uriWrapper = Uri.parse("content://" + authority);
        Bundle params = new Bundle();
        params.putParcelable(".activity_info", info);
        params.putInt(".vpid", vpid);
        Bundle result = ClientEnvironment.get().context().getContentResolver().call(uriWrapper,
                "md_checkDialogOrActivity", null, params);
        boolean likelyIsDialog = false;
        if(result != null) {
            int code = result.getInt(".result");
            if(code == 0) {
                likelyIsDialog = result.getBoolean(".likely_dialog");
            }
        }
        String stubActName = likelyIsDialog ? LogTags.dialogStubName(vpid) : LogTags.activityStubName(vpid);
        Logger.v(TAG, "fetchStubActivity: %s", stubActName);
        return stubActName;
    }

    /**
     * Starts or reuses the guest process and builds the host stub intent that stands in for the
     * real one. Returns a pair of nulls when the process cannot be started, which callers treat as
     * a failed start.
     */
    private Pair<ProcessRecordG, Intent> redirectActivityIntent(Intent newIntent, ActivityInfo newActivityInfo, int vuserId, String startUuid) {
        // Works on a copy because the component is overwritten below.
        Intent oldIntent = new Intent(newIntent);
        ProcessRecordG process = processManager.startProcess(newActivityInfo, vuserId);
        if (process == null) {
            Logger.d(TAG, "failed to start process while redirectActivityIntent: %s", oldIntent);
            return new Pair(null, null);
        }

        Intent stubIntent = new Intent();
        int oldFlags = oldIntent.getFlags();

        // Only the forward-result, no-user-action and no-history flags carry over to the stub; the
        // real intent keeps all of its flags inside the RemoteIntent.
        if ((oldFlags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            stubIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        if ((oldFlags & Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0) {
            stubIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        }
        if ((oldFlags & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            stubIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        // The stub class lives in the host package whose bitness matches the process stub index.
        if (LogTags.is64Bit(process.stubIndex)) {
            stubIntent.setClassName("com.app.hider.master.vault.dialer.helper64", fetchStubActivity(process.stubIndex, newActivityInfo));
        } else {
            stubIntent.setClassName("com.app.hider.master.vault.dialer", fetchStubActivity(process.stubIndex, newActivityInfo));
        }

        ComponentName stubComponent = newIntent.getComponent();
        if (stubComponent == null) {
            stubComponent = ComponentUtils.componentOf(newActivityInfo);
        }

        // An activity alias resolves to its target activity
        if (newActivityInfo.targetActivity != null) {
            stubComponent = new ComponentName(newActivityInfo.packageName, ComponentUtils.resolveClassName(newActivityInfo.packageName, newActivityInfo.targetActivity));
        }

        // The stub's type holds the flattened real component, which realStartActivity also passes
        // as the resolved type.
        stubIntent.setType(stubComponent.flattenToString());
        oldIntent.setComponent(stubComponent);
        // The starting record's uuid is reused when given, so the created stub maps back to that
        // record; otherwise a random one is made.
        String uuid = startUuid != null ? startUuid : UUID.randomUUID().toString();
        new RemoteIntent(uuid, oldIntent, stubComponent, vuserId).writeTo(stubIntent);

        Logger.i(TAG, "redirectActivityIntent: stubIntent=%s", stubIntent);
        return new Pair(process, stubIntent);
    }

    /**
     * Sends the intent to a running record through its process thread, naming the source package
     * as creator; a null target is ignored, and failures are logged and reported instead of
     * thrown.
     */
    private void deliverNewIntent(ActivityRecordG targetRecord, Intent newIntent, ActivityRecordG sourceRecord) {
        if (targetRecord == null) {
            return;
        }

        String creator = sourceRecord == null ? null : sourceRecord.component.getPackageName();

        Logger.i(TAG, "deliverNewIntentLocked: creator=%s, targetRecord=%s, newIntent=%s", creator, targetRecord, newIntent);

        try {
            targetRecord.process.thread().scheduleNewIntent(creator, targetRecord.token, newIntent);
        } catch (Throwable e) {
            Logger.e(TAG, "call client performNewIntent failed", e);
            ErrorReporter.get().report(new RuntimeException("call client performNewIntent failed", e), "deliverNewIntent", null);
        }
    }
}
