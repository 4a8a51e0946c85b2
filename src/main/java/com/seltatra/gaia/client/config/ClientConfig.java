/*
 * Each getter and setter forwards one call to the supervisor's setting service, through a
 * ServiceFetcher that turns the "setting_mgr" binder into an ISettingService. A RemoteException
 * goes to ClientEnvironment.handleRemoteError, and a getter returns that method's int in place of
 * the stored value.
 */
package com.seltatra.gaia.client.config;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ServiceFetcher;
import com.seltatra.gaia.server.interfaces.ISettingService;

/**
 * Engine settings the host's settings screen changes, kept by the supervisor's "setting_mgr"
 * service: how guest notifications are shown, and whether guest tasks are hidden from recents.
 */
public class ClientConfig {
    /**
     * One shared instance, so every caller goes through the same fetcher.
     */
    private static final ClientConfig INSTANCE = new ClientConfig();
    private final ServiceFetcher<ISettingService> service = new ServiceFetcher<>("setting_mgr", ISettingService.class,
            new ServiceFetcher.BinderAdapter() {
                // Turns the raw binder the fetcher finds into the typed interface its get()
                // returns.
                @Override
                public IInterface adapt(IBinder binder) {
                    return ISettingService.Stub.asInterface(binder);
                }
            });

    public static ClientConfig getInstance() {
        return INSTANCE;
    }

    public int getNotifyMethod() {
        try {
            return service.get().getNotifyMethod();
        } catch (RemoteException e) {
            // On a failed call the caller gets handleRemoteError's int, not the supervisor's
            // setting.
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public void setNotifyMethod(int method) {
        try {
            service.get().setNotifyMethod(method);
        } catch (RemoteException e) {
            // After a failed call nothing else is done here, so the new method may not have been
            // stored.
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * An int option, not a boolean; its meaning is whatever the supervisor stores.
     */
    public int getHideFromRecents() {
        try {
            return service.get().getHideFromRecents();
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public void setHideFromRecents(int option) {
        try {
            service.get().setHideFromRecents(option);
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }
}
