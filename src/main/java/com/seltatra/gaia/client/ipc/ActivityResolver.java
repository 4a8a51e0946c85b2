/*
 * Forwards package-manager queries for a given virtual user to the supervisor's "package" binder
 * service and returns its answers unchanged. Each method gets the interface from one shared
 * ServiceFetcher, which reuses the cached proxy while its binder is alive and looks it up again
 * otherwise, then makes a single call. A RemoteException is not rethrown: it goes to
 * ClientEnvironment.handleRemoteError, and whatever that returns becomes the method's result.
 */
package com.seltatra.gaia.client.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.server.interfaces.IPackageService;

import java.util.List;

/** Package queries inside a virtual user, answered by the supervisor's "package" service. */
public class ActivityResolver {
    /**
     * GET_META_DATA makes the package manager fill in each component's meta-data bundle, for
     * callers that pass these flags.
     */
    public static final int RESOLVE_FLAGS = PackageManager.GET_META_DATA;
    /**
     * Created eagerly and shared by get() and getInstance(), so every caller goes through the same
     * fetcher and its cached binder.
     */
    private static final ActivityResolver INSTANCE = new ActivityResolver();
    /**
     * The adapter wraps the raw binder in an IPackageService proxy; ServiceFetcher then casts it
     * to the declared class.
     */
    private final ServiceFetcher<IPackageService> service = new ServiceFetcher<>("package", IPackageService.class,
            new ServiceFetcher.BinderAdapter() {
                @Override
                public IInterface adapt(IBinder binder) {
                    return IPackageService.Stub.asInterface(binder);
                }
            });

    public static ActivityResolver get() {
        return INSTANCE;
    }

    /**
     * Same object as get().
     */
    public static ActivityResolver getInstance() {
        return INSTANCE;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags, int vuserId) {
        try {
            return service.get().getApplicationInfo(packageName, flags, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public ActivityInfo getActivityInfo(ComponentName component, int flags, int vuserId) {
        try {
            return service.get().getActivityInfo(component, flags, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public ActivityInfo getReceiverInfo(ComponentName component, int flags, int vuserId) {
        try {
            return service.get().getReceiverInfo(component, flags, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * resolvedType is the MIME type already worked out by the caller, as ResolverActivity does
     * with resolveTypeIfNeeded; the vuser id selects whose installed activities are matched.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int vuserId) {
        try {
            return service.get().queryIntentActivities(intent, resolvedType, flags, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Unlike the other queries this takes a vuid instead of a vuser id, and the flags come last.
     */
    public List<ProviderInfo> queryContentProviders(String processName, int vuid, int flags) {
        try {
            return service.get().queryContentProviders(processName, vuid, flags);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public PackageInfo getPackageInfo(String packageName, int flags, int vuserId) {
        try {
            return service.get().getPackageInfo(packageName, flags, vuserId);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }
}
