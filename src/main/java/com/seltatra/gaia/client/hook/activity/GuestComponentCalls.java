package com.seltatra.gaia.client.hook.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.MethodHook;
import com.seltatra.gaia.client.hook.base.NamedMethodHook;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.stub.GuestPendingReceiverProxy;
import com.seltatra.gaia.client.stub.GuestPendingServiceProxy;
import com.seltatra.gaia.helper.utils.ArrayUtils;
import com.seltatra.gaia.naked.victims.android.app.IServiceConnectionN;
import com.seltatra.gaia.remote.PendingIntentData;

import java.lang.reflect.Method;

/**
 * The IActivityManager calls by which a clone reaches the components of the clones: its services
 * and manifest receivers are the supervisor's to run (ActivityRecordManager), and its pending
 * intents go to the system wrapped for the pending-intent proxies. A call the supervisor finds no
 * guest component for goes on to the system.
 */
public final class GuestComponentCalls {

    private GuestComponentCalls() {
    }

    /** The virtual user of a call: the guest process's, or in the supervisor the one the intent names. */
    private static int vuserOf(Intent intent) {
        ClientEnvironment env = ClientEnvironment.get();
        return env.isGuestProcess() ? env.getVuserId() : intent.getIntExtra(PendingIntentData.KEY_VUSER_ID, 0);
    }

    /** A broadcast reaches the guests' manifest receivers. */
    public static void sendBroadcast(Intent intent) {
        ActivityRecordManager.get().sendBroadcast(intent, vuserOf(intent));
    }

    public static MethodHook startService(String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                int i = ArrayUtils.indexOfFirst(args, Intent.class);
                ComponentName started = ActivityRecordManager.get().startService((Intent) args[i],
                        (String) args[i + 1], vuserOf((Intent) args[i]));
                return started != null ? started : super.invoke(who, m, args);
            }
        };
    }

    public static MethodHook stopService(String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                int i = ArrayUtils.indexOfFirst(args, Intent.class);
                int stopped = ActivityRecordManager.get().stopService((Intent) args[i], (String) args[i + 1],
                        vuserOf((Intent) args[i]));
                return stopped != 0 ? stopped : super.invoke(who, m, args);
            }
        };
    }

    public static MethodHook bindService(String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                int i = ArrayUtils.indexOfFirst(args, Intent.class);
                IInterface connection = (IInterface) args[ArrayUtils.indexOfFirst(args, IServiceConnectionN.O26.ORG_CLASS)];
                int bound = ActivityRecordManager.get().bindService((Intent) args[i], (String) args[i + 1],
                        connection.asBinder(), vuserOf((Intent) args[i]));
                return bound != 0 ? bound : super.invoke(who, m, args);
            }
        };
    }

    public static MethodHook unbindService(String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                return ActivityRecordManager.get().unbindService(((IInterface) args[0]).asBinder())
                        || (Boolean) super.invoke(who, m, args);
            }
        };
    }

    /**
     * In a guest process, the last intent of a broadcast or service pending intent becomes one for
     * the host's pending receiver or service proxy, which sends or starts the guest's intent when
     * the system fires it. Its action keeps pending intents of different guest intents apart.
     */
    public static MethodHook intentSender(String method) {
        return new NamedMethodHook(method) {
            @Override
            public boolean beforeCall(Object who, Method m, Object... args) {
                int type = (Integer) args[0];
                Intent[] intents = (Intent[]) args[ArrayUtils.indexOfFirst(args, Intent[].class)];
                boolean service = type == ActivityManager.INTENT_SENDER_SERVICE
                        || type == ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE;
                if (ClientEnvironment.get().isGuestProcess() && intents != null && intents.length > 0
                        && (service || type == ActivityManager.INTENT_SENDER_BROADCAST)) {
                    int vuserId = ClientEnvironment.get().getVuserId();
                    Intent target = new Intent(intents[intents.length - 1]).putExtra(PendingIntentData.KEY_VUSER_ID, vuserId);
                    intents[intents.length - 1] = new Intent(vuserId + "|" + target.cloneFilter().toUri(0))
                            .setClassName(getHostPackageName(), (service ? GuestPendingServiceProxy.class
                                    : GuestPendingReceiverProxy.class).getName())
                            .putExtra(PendingIntentData.KEY_TARGET_INTENT, target)
                            .putExtra(PendingIntentData.KEY_VUSER_ID, vuserId)
                            .putExtra(PendingIntentData.KEY_FOREGROUND, type == ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE);
                }
                return super.beforeCall(who, m, args);
            }
        };
    }
}
