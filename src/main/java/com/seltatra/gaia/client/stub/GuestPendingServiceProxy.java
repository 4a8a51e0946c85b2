/*
 * Unwraps the target intent carried in a PendingIntentData, resolves it to a concrete service and
 * starts that service. The service is sought first among the wrapped virtual user's packages, then
 * among system apps of the device. It starts as a foreground service when requested and the
 * platform is O or later. Each start request is closed with stopSelf(startId), and the service is
 * not sticky.
 */
package com.seltatra.gaia.client.stub;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.ipc.ActivityResolver;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.utils.AppUtils;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.PendingIntentData;
import com.seltatra.gaia.server.pm.PackageCenter;

public class GuestPendingServiceProxy extends Service {

    private static final String logTag = LogTags.forClass(GuestPendingServiceProxy.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debugFormat(logTag, "onStartCommand() startId=%s with intent: %s", startId, intent);
        // A null intent, or one with no target or no resolvable service, starts nothing and goes
        // straight to stopSelf.
        if (null != intent) {
            PendingIntentData wrapper = new PendingIntentData(intent);
            Intent service = wrapper.targetIntent;
            if (null != service) {
                ServiceInfo serviceInfo = resolveServiceInfo(service, wrapper.vuserId);
                if (null != serviceInfo) {
                    service.setComponent(ComponentUtils.componentOf(serviceInfo));
                    try {
                        // The foreground flag only takes effect from O on; on earlier releases the
                        // service is started normally.
                        if (wrapper.foreground && SdkCompat.isAtLeastO()) {
                            ClientEnvironment.get().getContext().startForegroundService(service);
                        } else {
                            ClientEnvironment.get().getContext().startService(service);
                        }
                    } catch (Throwable t) {
                        Logger.error(logTag, "start service exception: ", t);
                        ErrorReporter.get().report(t, "", "", "PendingService", null);
                    }
                }
            }
        }
        // stopSelf(startId) stops the service only if no newer start request has arrived since.
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

    @SuppressLint("WrongConstant")
    private ServiceInfo resolveServiceInfo(Intent intent, int vuserId) {
        ResolveInfo resolveInfo = PackageCenter.get().resolveService(intent, intent.getType(),
                ActivityResolver.RESOLVE_FLAGS, vuserId);
        if (null != resolveInfo) {
            return resolveInfo.serviceInfo;
        }
        ResolveInfo serviceInfo = ClientEnvironment.get().getPackageManager().resolveService(intent,
                ActivityResolver.RESOLVE_FLAGS);
        if (null == serviceInfo || null == serviceInfo.serviceInfo
                || !AppUtils.isSystemApp(serviceInfo.serviceInfo.applicationInfo)) {
            return null;
        }
        return serviceInfo.serviceInfo;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only started requests are handled.
        return null;
    }
}
