package com.seltatra.gaia.client.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.server.interfaces.IDeviceService;

/** The device identity the guest's virtual user sees, from the supervisor's "device" service. */
public class DeviceIdentity {
    private static final DeviceIdentity INSTANCE = new DeviceIdentity();
    private final ServiceFetcher<IDeviceService> service = new ServiceFetcher<>("device", IDeviceService.class,
            new ServiceFetcher.BinderAdapter() {
                @Override
                public IInterface adapt(IBinder binder) {
                    return IDeviceService.Stub.asInterface(binder);
                }
            });
    private String serial;

    public static DeviceIdentity get() {
        return INSTANCE;
    }

    /** Fetches this process's virtual user's identity; call once the process knows its user. */
    public void init() {
        try {
            serial = service.get().getSerial(ClientEnvironment.get().getVuserId());
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    public String getSerial() {
        return serial;
    }
}
