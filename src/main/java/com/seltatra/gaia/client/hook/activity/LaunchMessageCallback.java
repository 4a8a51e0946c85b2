/*
 * Intercepts the main ActivityThread handler's messages so that launches of stub activities become
 * launches of the real target activity. handleMessage sends launch, new-intent and transaction
 * messages to helpers. The helpers pull the target intent out of the stub intent with
 * RemoteIntent, resolve its ActivityInfo, record the activity, bind the guest package and rewrite
 * the launch data before the handler's own processing runs. Crash and package-broadcast messages
 * are swallowed. A static sequence shared by all instances decides which instance is live, and
 * nextSequence must be called after installing, otherwise the instance only forwards.
 */
package com.seltatra.gaia.client.hook.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.Stopwatch;
import com.seltatra.gaia.client.GuestClientThread;
import com.seltatra.gaia.client.env.CallGuard;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.ipc.ActivityResolver;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;
import com.seltatra.gaia.naked.victims.android.app.IActivityManagerN;
import com.seltatra.gaia.naked.victims.android.app.servertransaction.ClientTransactionN;
import com.seltatra.gaia.naked.victims.android.app.servertransaction.LaunchActivityItemN;
import com.seltatra.gaia.remote.RemoteIntent;

import java.util.List;

public class LaunchMessageCallback implements Handler.Callback, CallGuard {

    private static final String LOG_TAG = LogTags.getTag(LaunchMessageCallback.class);

    /**
     * Each code is matched only when it is positive, so a code that is zero or negative on this
     * platform never matches any message.
     */
    private static final int MSG_LAUNCH_ACTIVITY = ActivityThreadN.Util.LAUNCH_ACTIVITY;
    private static final int MSG_NEW_INTENT = ActivityThreadN.Util.NEW_INTENT;
    private static final int MSG_SCHEDULE_CRASH = ActivityThreadN.Util.SCHEDULE_CRASH;
    private static final int MSG_DISPATCH_PACKAGE_BROADCAST = ActivityThreadN.Util.DISPATCH_PACKAGE_BROADCAST;

    private static final int MSG_EXECUTE_TRANSACTION = ActivityThreadN.Util.EXECUTE_TRANSACTION;

    @Nullable
    private Handler.Callback mDelegate;

    /**
     * Guarded by the class lock in isCurrent and nextSequence, and raised by one on each claim.
     */
    private static int sGlobalSequence = 0;

    /**
     * -1 never equals sGlobalSequence, which starts at 0 and only grows, so a new instance
     * forwards everything until it claims. Example: the first instance claims 1 and a second
     * claims 2; after that the first one's isCurrent is false.
     */
    private int mSequence = -1;

    public LaunchMessageCallback(@Nullable Handler.Callback delegate) {
        super();
        mDelegate = delegate;
        Logger.info(LOG_TAG, "HandlerCallbackProxy other callback: %s",
                mDelegate == null ? "(null)" : mDelegate.getClass().getCanonicalName());
    }

    // Only the most recently installed instance handles messages itself
    @Override
    public boolean isCurrent() {
        synchronized (LaunchMessageCallback.class) {
            return sGlobalSequence == mSequence;
        }
    }

    @Override
    public void nextSequence() {
        synchronized (LaunchMessageCallback.class) {
            mSequence = ++sGlobalSequence;
        }
    }

    /**
     * True only for the duration of one handleMessage call, so a nested call on the same instance
     * returns false at once instead of handling the message again.
     */
    private boolean mInCallback = false;

    @Override
    public boolean handleMessage(Message msg) {
        // A stale instance must pass messages through unchanged. With no delegate, false lets the
        // Handler process the message itself.
        if (!isCurrent()) {
            if (mDelegate == null) {
                return false;
            }
            return mDelegate.handleMessage(msg);
        }

        Logger.debug(LOG_TAG, "handleMessage() mCalling=%s, msg.what=%s, msg=%s",
                mInCallback, ActivityThreadN.Util.getMsgCodeName(msg.what), msg);
        // A reentrant message is not touched; false hands it to the Handler's own handleMessage.
        if (mInCallback) {
            return false;
        }

        mInCallback = true;
        try {
            if (MSG_LAUNCH_ACTIVITY > 0 && MSG_LAUNCH_ACTIVITY == msg.what) {
                // A false result from the helper means the target activity could not be resolved.
                // Returning true consumes the message, so the stub activity is never launched.
                if (!handleLaunchActivity(msg.obj)) {
                    return true;
                }
            } else if (MSG_NEW_INTENT > 0 && MSG_NEW_INTENT == msg.what) {
                handleNewIntent(msg.obj);
            } else if (MSG_SCHEDULE_CRASH > 0 && MSG_SCHEDULE_CRASH == msg.what) {
                // Returning true drops SCHEDULE_CRASH before it reaches the delegate or the
                // Handler.
                return true;
            } else if (MSG_DISPATCH_PACKAGE_BROADCAST > 0 && MSG_DISPATCH_PACKAGE_BROADCAST == msg.what) {
                Logger.warn(LOG_TAG, "handleMessage: avoid DISPATCH_PACKAGE_BROADCAST");
                return true;
            } else if (MSG_EXECUTE_TRANSACTION > 0 && MSG_EXECUTE_TRANSACTION == msg.what) {
                if (!handleClientTransaction(msg.obj)) {
                    return true;
                }
            }

            // Messages that got this far, including rewritten ones, go on to the previous
            // callback, and its answer decides whether the Handler still runs.
            if (mDelegate != null) {
                return mDelegate.handleMessage(msg);
            }
        } finally {
            // Cleared in finally so that an exception from a helper or from the delegate does not
            // leave this instance ignoring every later message.
            mInCallback = false;
        }
        return false;
    }

    /**
     * Only intents addressed to a stub class, under either prefix, are replaced. A null intent, a
     * missing component or a non-stub component is left as is. The result is always true, and
     * handleMessage does not read it.
     */
    private boolean handleNewIntent(Object data) {
        final Intent intent = ActivityThreadN.Util.getIntentOfNewIntentData(data);
        if (intent == null) {
            return true;
        }

        ComponentName componentName = intent.getComponent();
        if (componentName == null) {
            return true;
        }

        if (componentName.getClassName().startsWith(LogTags.STUB_ACTIVITY_PREFIX)
                || componentName.getClassName().startsWith(LogTags.STUB_ACTIVITY_ALT_PREFIX)) {
            RemoteIntent remoteIntent = new RemoteIntent(intent);
            if (remoteIntent.targetIntent != null) {
                Logger.debug(LOG_TAG, "handleNewIntent replace intent: %s", remoteIntent.targetIntent);
                ActivityThreadN.Util.setIntentOfNewIntentData(data, remoteIntent.targetIntent);
            }
        }

        return true;
    }

    private boolean handleLaunchActivity(Object r) {
        Stopwatch stopwatch = new Stopwatch("handleLaunchActivity performance");
        stopwatch.start();

        Logger.debug(LOG_TAG, "handleLaunchActivity: obj -> %s", r);
        // The record still carries the stub intent. A null target from RemoteIntent means the
        // intent is not a wrapped one, so the launch proceeds unchanged.
        Intent stubIntent = ActivityThreadN.G.ActivityClientRecord.intent.get(r);
        RemoteIntent remoteIntent = new RemoteIntent(stubIntent);
        if (remoteIntent.targetIntent == null) {
            return true;
        }
        Intent intent = remoteIntent.targetIntent;
        IBinder token = ActivityThreadN.G.ActivityClientRecord.token.get(r);
        ActivityInfo activityInfo = ActivityResolver.getInstance().getActivityInfo(remoteIntent.component, PackageManager.GET_DISABLED_COMPONENTS, remoteIntent.userId);
        // An unresolvable component returns false, which makes handleMessage consume the launch.
        if (activityInfo == null) {
            return false;
        }
        Logger.debug(LOG_TAG, "handleLaunchActivity intent: %s", intent);

        // The task id and the activity record are stored before the guest package is bound and its
        // class loader is fetched for the extras.
        int taskId = IActivityManagerN.Util.getTaskForActivity(token);
        ActivityRecordManager.getInstance().addActivityRecord(remoteIntent.caller, token, taskId, intent, activityInfo);
        GuestClientThread.getInstance().bindIfNeeded(activityInfo.packageName, activityInfo.processName);

        // Extras of the target intent are unparceled with the guest's class loader, so guest
        // classes in them can be loaded.
        intent.setExtrasClassLoader(GuestClientThread.getInstance().getClassLoader());
        // Both the intent and the activityInfo of the record are replaced, so the framework
        // creates the target activity rather than the stub.
        ActivityThreadN.G.ActivityClientRecord.intent.set(r, intent);
        ActivityThreadN.G.ActivityClientRecord.activityInfo.set(r, activityInfo);
        Log.d(LOG_TAG, stopwatch.stop("handleLaunchActivity  performance").describe());
        return true;
    }

    private boolean handleClientTransaction(Object transaction) {
        // Below P, transactions are not inspected and the message passes through.
        if (!SdkCompat.isAtLeastP()) {
            return true;
        }

        final List<Object> callbacks = ClientTransactionN.Util.getActivityCallbacks(transaction);
        Logger.info(LOG_TAG, "handleClientTransaction with callbacks num: %d", callbacks == null ? 0 : callbacks.size());
        if (callbacks == null) {
            return true;
        }
        // Only the first LaunchActivityItem is handled, and the method returns as soon as it finds
        // one, whatever the outcome. The token comes from the transaction, not from the item.
        for (final Object callback : callbacks) {
            if (LaunchActivityItemN.Util.isInstanceOf(callback)) {
                IBinder token = ClientTransactionN.Util.getActivityTokenP28(transaction);
                Intent stubIntent = LaunchActivityItemN.P28.mIntent.get(callback);
                RemoteIntent remoteIntent = new RemoteIntent(stubIntent);
                // Same rules as the pre-P path: a non-wrapped intent passes through unchanged
                // (true), and an unresolvable component returns false, which consumes the
                // transaction.
                if (remoteIntent.targetIntent == null) {
                    return true;
                }
                Intent intent = remoteIntent.targetIntent;
                ActivityInfo activityInfo = ActivityResolver.getInstance().getActivityInfo(remoteIntent.component, PackageManager.GET_DISABLED_COMPONENTS, remoteIntent.userId);
                if (activityInfo == null) {
                    return false;
                }
                Logger.debug(LOG_TAG, "handleLaunchActivity intent: %s", intent);

                int taskId = IActivityManagerN.Util.getTaskForActivity(token);
                ActivityRecordManager.getInstance().addActivityRecord(remoteIntent.caller, token, taskId, intent, activityInfo);
                GuestClientThread.getInstance().bindIfNeeded(activityInfo.packageName, activityInfo.processName);

                intent.setExtrasClassLoader(GuestClientThread.getInstance().getClassLoader());
                LaunchActivityItemN.P28.mIntent.set(callback, intent);
                LaunchActivityItemN.P28.mInfo.set(callback, activityInfo);
                Logger.info(LOG_TAG, "handleLaunchActivity replace finished");
                return true;
            }
        }

        return true;
    }
}
