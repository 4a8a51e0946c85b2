package com.seltatra.gaia.client.stub.proxies;

import android.app.INotificationManager;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import com.seltatra.gaia.client.badger.BadgerManager;
import com.seltatra.gaia.client.config.ClientConfig;
import com.seltatra.gaia.client.hook.activity.GuestComponentCalls;
import com.seltatra.gaia.client.hook.base.MethodHook;
import com.seltatra.gaia.client.hook.base.NamedMethodHook;
import com.seltatra.gaia.client.hook.utils.ArgUtils;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.ipc.ActivityResolver;
import com.seltatra.gaia.client.stub.HostSupervisorChooserActivity;
import com.seltatra.gaia.helper.compat.ActivityCodes;
import com.seltatra.gaia.helper.utils.ArrayUtils;
import com.seltatra.gaia.os.AppPathProvider;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fixes the service hooks make to a guest's calls, one MethodHook per method: the system
 * services check the caller as the host (its package, uid and user), not as the guest the app
 * thinks it is, the guest's files live in the engine's sandbox, and its launcher badges (by
 * broadcast, provider or notification number) go to BadgerManager.
 */
public final class Rules {

    private Rules() {
    }

    /** The guest's package name and its virtual uid in the arguments become the host's. */
    public static MethodHook identity(String method) {
        return new Identity(method, Integer.MIN_VALUE);
    }

    /**
     * As identity, and the argument at userIndex (counted from the end when negative), when it is
     * the guest's virtual user id, becomes the host's real user id.
     */
    public static MethodHook user(String method, int userIndex) {
        return new Identity(method, userIndex);
    }

    /**
     * As notificationTag, for posting a notification, which follows the guest notification mode
     * of the settings (ClientConfig: 0 = all, 1 = number, 2 = none): it is posted only in "all";
     * its number still becomes the app's badge in "all" and "number".
     */
    public static MethodHook notification(String method, int userIndex) {
        return new NotificationTag(method, userIndex) {
            @Override
            public boolean beforeCall(Object who, Method m, Object... args) {
                int mode = ClientConfig.getInstance().getNotifyMethod();
                return mode != 2 && super.beforeCall(who, m, args) && mode == 0;
            }
        };
    }

    /**
     * As user, and the notification's tag (the third argument, after package and op package)
     * names the guest package and virtual user too: posted as the host, the notifications of two
     * guests, or of one guest in two users, with the same id and tag stay apart.
     */
    public static MethodHook notificationTag(String method, int userIndex) {
        return new NotificationTag(method, userIndex);
    }

    /**
     * A guest's cancel-all cancels only its own notifications in its virtual user: those of the
     * host's active ones whose tag names its package and virtual user (notificationTag), each by
     * its tag and id, as the host.
     */
    public static MethodHook notificationCancelAll(final String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                ClientEnvironment env = ClientEnvironment.get();
                String host = env.getHostPackageName();
                String tag = NotificationTag.prefix(env);
                INotificationManager nm = (INotificationManager) who;
                try {
                    for (Object posted : nm.getAppActiveNotifications(host, UserHandle.myUserId()).getList()) {
                        StatusBarNotification n = (StatusBarNotification) posted;
                        if (n.getTag() != null && n.getTag().startsWith(tag)) {
                            nm.cancelNotificationWithTag(host, host, n.getTag(), n.getId(), UserHandle.myUserId());
                        }
                    }
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
        };
    }

    /**
     * A launcher badge broadcast the guest sends becomes the guest app's badge (BadgerManager)
     * instead of reaching the system; any other broadcast reaches the guests' manifest receivers
     * through the engine, and goes on.
     */
    public static MethodHook badgeBroadcast(final String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                int intent = ArrayUtils.indexOfFirst(args, Intent.class);
                if (intent >= 0 && BadgerManager.handleBroadcast((Intent) args[intent])) {
                    return 0;
                }
                if (intent >= 0) {
                    GuestComponentCalls.sendBroadcast((Intent) args[intent]);
                }
                return super.invoke(who, m, args);
            }
        };
    }

    /**
     * A badge set through a launcher's provider becomes the guest app's badge instead of reaching
     * the provider; any other call goes on with the host's identity.
     */
    public static MethodHook badgeProvider(final String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                if (BadgerManager.handleProviderCall(m, args)) {
                    return m.getReturnType() == int.class ? 0 : null;
                }
                return super.invoke(who, m, args);
            }
        };
    }

    /** A path into the guest's data where the platform would keep it goes to its sandbox dir. */
    public static MethodHook dataPath(final String method) {
        return new MethodHook() {
            @Override
            public String getMethodName() {
                return method;
            }

            @Override
            public boolean beforeCall(Object who, Method m, Object... args) {
                for (int i = 0; args != null && i < args.length; i++) {
                    if (args[i] instanceof String) {
                        args[i] = toSandbox((String) args[i]);
                    }
                }
                return true;
            }
        };
    }

    static String toSandbox(String path) {
        ClientEnvironment env = ClientEnvironment.get();
        String pkg = env.getCurrentPackageName();
        if (pkg == null) {
            return path;
        }
        Matcher m = Pattern.compile("^/data/(data|user(_de)?/\\d+)/" + Pattern.quote(pkg) + "(?=/|$)").matcher(path);
        if (!m.find()) {
            return path;
        }
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        AppPathProvider.fixApplicationInfo(info, env.getVuserId());
        return info.dataDir + path.substring(m.end());
    }

    private static class NotificationTag extends Identity {
        NotificationTag(String method, int userIndex) {
            super(method, userIndex);
        }

        @Override
        public boolean beforeCall(Object who, Method m, Object... args) {
            ClientEnvironment env = ClientEnvironment.get();
            if (args != null && env.getCurrentPackageName() != null) {
                args[2] = prefix(env) + args[2];
            }
            return super.beforeCall(who, m, args);
        }

        /** What a guest's notification tags begin with: its package and virtual user. */
        static String prefix(ClientEnvironment env) {
            return env.getCurrentPackageName() + "@" + env.getVuserId() + ":";
        }
    }

    private static class Identity extends MethodHook {
        private final String method;
        private final int userIndex;

        Identity(String method, int userIndex) {
            this.method = method;
            this.userIndex = userIndex;
        }

        @Override
        public String getMethodName() {
            return method;
        }

        @Override
        public boolean beforeCall(Object who, Method m, Object... args) {
            if (args == null) {
                return true;
            }
            ClientEnvironment env = ClientEnvironment.get();
            int notification = ArrayUtils.indexOfFirst(args, Notification.class);
            if (notification >= 0) {
                // The notification's number is the guest app's badge.
                BadgerManager.handleNotification(env.getCurrentPackageName(), (Notification) args[notification]);
            }
            ArgUtils.fixArgs(args);
            int vuid = env.getVuid();
            if (vuid > 0 && vuid != getUid()) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Integer && (Integer) args[i] == vuid) {
                        args[i] = getUid();
                    }
                }
            }
            int i = userIndex < 0 ? args.length + userIndex : userIndex;
            if (userIndex != Integer.MIN_VALUE && i >= 0 && i < args.length
                    && args[i] instanceof Integer && (Integer) args[i] == env.getVuserId()) {
                args[i] = UserHandle.myUserId();
            }
            return true;
        }
    }

    /**
     * A guest's activity start goes to the engine's starter, from the caller's stub token; a
     * chooser opens the engine's chooser. A start of the host's own activities (stubs) and an
     * intent no guest app resolves go on to the system.
     */
    public static MethodHook activityStart(final String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                int i = ArrayUtils.indexOfFirst(args, Intent.class);
                int o = ArrayUtils.indexOfFirst(args, Bundle.class);
                Intent intent = (Intent) args[i];
                Bundle options = o < 0 ? null : (Bundle) args[o];
                int vuserId = ClientEnvironment.get().getVuserId();
                if (HostSupervisorChooserActivity.isChooserIntent(intent)) {
                    HostSupervisorChooserActivity.wrapChooserIntent(intent, (IBinder) args[i + 2], (String) args[i + 3],
                            (Integer) args[i + 4], options, vuserId);
                } else if (!isHostComponent(intent)) {
                    int result = ActivityRecordManager.get().startActivity(intent, (IBinder) args[i + 2],
                            (String) args[i + 3], (Integer) args[i + 4], options, vuserId);
                    if (result != ActivityCodes.NOT_RESOLVED) {
                        return result;
                    }
                }
                return super.invoke(who, m, args);
            }
        };
    }

    /** As activityStart, for a guest's several intents at once (none of them the host's). */
    public static MethodHook activityStarts(final String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                int i = ArrayUtils.indexOfFirst(args, Intent[].class);
                int o = ArrayUtils.indexOfFirst(args, Bundle.class);
                for (Intent intent : (Intent[]) args[i]) {
                    if (isHostComponent(intent)) {
                        return super.invoke(who, m, args);
                    }
                }
                return ActivityRecordManager.get().startActivities((Intent[]) args[i], (String[]) args[i + 1],
                        (IBinder) args[i + 2], o < 0 ? null : (Bundle) args[o], ClientEnvironment.get().getVuserId());
            }
        };
    }

    private static boolean isHostComponent(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getPackageName().startsWith(ClientEnvironment.get().getHostPackageName());
    }

    /**
     * A clone's package (the guest's own or another clone's) is answered from the engine's package
     * service, as installed there, whether or not the device has the original; any other goes on.
     */
    public static MethodHook clonePackage(final String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                int vuserId = ClientEnvironment.get().getVuserId();
                PackageInfo info = args[0] instanceof String
                        ? ActivityResolver.get().getPackageInfo((String) args[0], 0, vuserId) : null;
                if (info == null) {
                    return super.invoke(who, m, args);
                }
                AppPathProvider.fixApplicationInfo(info.applicationInfo, vuserId);
                return m.getReturnType() == PackageInfo.class ? info : info.applicationInfo;
            }
        };
    }

    /**
     * A guest activity's caller (getCallingPackage / getCallingActivity, by its stub token) is the
     * one the engine's records name, not the host's stub that the system knows.
     */
    public static MethodHook callerFromRecords(final String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                IBinder token = (IBinder) args[0];
                return m.getReturnType() == String.class ? ActivityRecordManager.get().getCallingPackage(token)
                        : ActivityRecordManager.get().getCallingActivity(token);
            }
        };
    }

    /**
     * The package and activity a stub token runs (getPackageForToken / getActivityClassForToken)
     * are the guest's, as the engine's records name them; a token it has no record of goes on.
     */
    public static MethodHook recordOfToken(final String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                IBinder token = (IBinder) args[0];
                Object record = m.getReturnType() == String.class ? ActivityRecordManager.get().getPackageForToken(token)
                        : ActivityRecordManager.get().getActivityClassForToken(token);
                return record != null ? record : super.invoke(who, m, args);
            }
        };
    }

    /** A released activity instance is released in the engine's records too, then by the system. */
    public static MethodHook releaseActivity(final String method) {
        return new NamedMethodHook(method) {
            @Override
            public Object invoke(Object who, Method m, Object... args) {
                ActivityRecordManager.get().releaseActivity((IBinder) args[0]);
                return super.invoke(who, m, args);
            }
        };
    }
}
