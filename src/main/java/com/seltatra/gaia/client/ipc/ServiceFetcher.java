package com.seltatra.gaia.client.ipc;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.fetcher.IServiceFetcher;

/**
 * A client's handle on one of the supervisor's binder services, looked up by name through the
 * IServiceFetcher that GServiceProvider.call("@") hands out (which also starts the supervisor).
 * The interface is kept while its binder lives; get() looks it up again after the supervisor died.
 */
public class ServiceFetcher<T extends IInterface> {
    private static final String TAG = LogTags.forClass(ServiceFetcher.class);
    private static final Uri PROVIDER_URI =
            Uri.parse("content://com.app.hider.master.vault.dialer.gaia.service.GServiceProvider");
    private static IServiceFetcher fetcher;

    private final String serviceName;
    private final Class<T> type;
    private final BinderAdapter adapter;
    private T service;

    public interface BinderAdapter {
        IInterface adapt(IBinder binder);
    }

    public ServiceFetcher(String serviceName, Class<T> type, BinderAdapter adapter) {
        this.serviceName = serviceName;
        this.type = type;
        this.adapter = adapter;
    }

    /** Null when the supervisor cannot be reached or has no such service. */
    public synchronized T get() {
        if (service != null && service.asBinder().isBinderAlive()) {
            return service;
        }
        service = null;
        try {
            IServiceFetcher serviceFetcher = getFetcher();
            IBinder binder = serviceFetcher == null ? null : serviceFetcher.getService(serviceName);
            if (binder != null) {
                service = type.cast(adapter.adapt(binder));
            }
        } catch (RemoteException e) {
            Logger.e(TAG, "getService(" + serviceName + ") failed", e);
            fetcher = null;
        }
        return service;
    }

    private static synchronized IServiceFetcher getFetcher() {
        if (fetcher != null && fetcher.asBinder().isBinderAlive()) {
            return fetcher;
        }
        Bundle result = ClientEnvironment.get().getContext().getContentResolver().call(PROVIDER_URI, "@", null, null);
        IBinder binder = result == null ? null : result.getBinder("GaiaKey@_service_fetcher_binder_");
        fetcher = binder == null ? null : IServiceFetcher.Stub.asInterface(binder);
        return fetcher;
    }
}
