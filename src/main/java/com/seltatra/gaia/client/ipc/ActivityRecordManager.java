package com.seltatra.gaia.client.ipc;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.BadgerClient;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.interfaces.IActivityService;
import com.seltatra.gaia.server.interfaces.IAppOpenObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * The client of the supervisor's "activity" service: guest binding, activity records, app
 * launches and badges. In a guest process it also runs the guest's services, one per record token
 * the supervisor holds, on the main thread as GuestClientThread posts them.
 */
public class ActivityRecordManager {
    private static final ActivityRecordManager INSTANCE = new ActivityRecordManager();
    private final ServiceFetcher<IActivityService> service = new ServiceFetcher<>("activity", IActivityService.class,
            new ServiceFetcher.BinderAdapter() {
                @Override
                public IInterface adapt(IBinder binder) {
                    return IActivityService.Stub.asInterface(binder);
                }
            });
    private final Map<IBinder, Service> services = new HashMap<>();

    public static ActivityRecordManager get() {
        return INSTANCE;
    }

    public static ActivityRecordManager getInstance() {
        return INSTANCE;
    }

    /** Tells the supervisor this guest process starts binding its app; below 0 means refused. */
    public int bindGuest(Bundle guestData) {
        try {
            return service.get().bindGuest(guestData);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public void doneGuestBinding() {
        try {
            service.get().doneGuestBinding();
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /** Attaches the stub activity (token, system task) to the supervisor's record uuid. */
    public void addActivityRecord(String uuid, IBinder token, int taskId, Intent intent, ActivityInfo info) {
        try {
            service.get().addActivityRecord(uuid, token, taskId, intent, info);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /** Starts a guest app's launch intent in the given virtual user. */
    public int launchApp(Intent intent, int vuserId) {
        try {
            return service.get().launchApp(intent, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public void addAppOpenListener(Intent launchIntent, IAppOpenObserver observer) {
        try {
            service.get().addAppOpenListener(launchIntent, observer);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    public void notifyBadger(BadgerInfo info) {
        try {
            service.get().notifyBadger(info);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /** @return The binder registered for the callback, for unregisterBadgerCallback. */
    public BadgerClient registerBadgerCallback(BadgerClient.BadgerCallback callback) {
        BadgerClient client = new BadgerClient(callback);
        try {
            service.get().registerBadgerCallback(client);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
        return client;
    }

    public void unregisterBadgerCallback(BadgerClient client) {
        try {
            service.get().unregisterBadgerCallback(client);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /** From O on a background process may only start a service that goes foreground. */
    public void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Creates the guest service the supervisor's record (token) stands for. */
    public void handleBindService(IBinder token, ServiceInfo info) {
        Application app = ClientEnvironment.get().getGuestApplication();
        try {
            Service service = (Service) app.getClassLoader().loadClass(info.name).newInstance();
            service.attach(app.getBaseContext(), (ActivityThread) ClientEnvironment.get().getMainThread(), info.name,
                    token, app, ActivityManager.getService());
            service.onCreate();
            services.put(token, service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create service " + info.name, e);
        }
    }

    public void handleStartService(IBinder token, ServiceInfo info, int startId, int flags, Intent args) {
        if (!services.containsKey(token)) {
            handleBindService(token, info);
        }
        services.get(token).onStartCommand(args, flags, startId);
    }

    /** Binds the service for the intent, or calls onRebind when it was bound for it before. */
    public void handleRebindService(IBinder token, Intent intent, boolean rebind) {
        Service service = services.get(token);
        if (service == null) {
            return;
        }
        try {
            if (rebind) {
                service.onRebind(intent);
            } else {
                this.service.get().publishService(token, intent, service.onBind(intent));
            }
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    public void handleUnbindService(IBinder token, Intent intent) {
        Service service = services.get(token);
        if (service == null) {
            return;
        }
        try {
            this.service.get().unbindFinished(token, intent, service.onUnbind(intent));
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /** The supervisor's record is gone: the service ends. */
    public void handleBinderDied(IBinder token) {
        Service service = services.remove(token);
        if (service != null) {
            service.onDestroy();
        }
    }

    /** The last client has unbound from a service nothing started: it ends. */
    public void unbindFinished(IBinder token) {
        handleBinderDied(token);
    }

    /** A stub service of this process (not a guest's) is up; the supervisor keeps no record of it. */
    public void onServiceCreated(Service service) {
    }

    public void onServiceDestroyed(Service service) {
    }

    /** A guest's activity start, run by the supervisor's starter; resultTo is the caller's stub token. */
    public int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options, int vuserId) {
        try {
            return service.get().startActivity(intent, resultTo, resultWho, requestCode, options, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options, int vuserId) {
        try {
            return service.get().startActivities(intents, resolvedTypes, resultTo, options, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /** A guest activity's lifecycle, reported by its stub token: 0 created, 1 resumed, 2 finished, 3 destroyed. */
    public void onActivityLifecycle(IBinder token, int event) {
        int vuserId = ClientEnvironment.get().getVuserId();
        try {
            switch (event) {
                case 0:
                    service.get().onActivityCreated(token, vuserId);
                    break;
                case 1:
                    service.get().onActivityResumed(token, vuserId);
                    break;
                case 2:
                    service.get().onActivityFinished(token, vuserId);
                    break;
                default:
                    service.get().onActivityDestroyed(token, vuserId);
            }
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /** The package that started the guest activity (its stub token) for a result, or launched it. */
    public String getCallingPackage(IBinder token) {
        try {
            return service.get().getCallingPackage(token, ClientEnvironment.get().getVuserId());
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public ComponentName getCallingActivity(IBinder token) {
        try {
            return service.get().getCallingActivity(token, ClientEnvironment.get().getVuserId());
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /** A guest's startService, carried out by the supervisor; null when no guest has the service. */
    public ComponentName startService(Intent service, String resolvedType, int vuserId) {
        try {
            return this.service.get().startService(service, resolvedType, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public int stopService(Intent service, String resolvedType, int vuserId) {
        try {
            return this.service.get().stopService(service, resolvedType, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /** The connection (an IServiceConnection) gets the binder the guest service publishes. */
    public int bindService(Intent service, String resolvedType, IBinder connection, int vuserId) {
        try {
            return this.service.get().bindService(service, resolvedType, connection, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public boolean unbindService(IBinder connection) {
        try {
            return service.get().unbindService(connection);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /** A guest's broadcast, to the guests' manifest receivers. */
    public void sendBroadcast(Intent intent, int vuserId) {
        try {
            service.get().sendBroadcast(intent, vuserId);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /** The guest package a stub token runs; null when the engine has no record of it. */
    public String getPackageForToken(IBinder token) {
        try {
            return service.get().getPackageForToken(token, ClientEnvironment.get().getVuserId());
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /** The guest activity a stub token runs; null when the engine has no record of it. */
    public ComponentName getActivityClassForToken(IBinder token) {
        try {
            return service.get().getActivityClassForToken(token, ClientEnvironment.get().getVuserId());
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public void releaseActivity(IBinder token) {
        try {
            service.get().releaseActivity(token, ClientEnvironment.get().getVuserId());
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }
}
