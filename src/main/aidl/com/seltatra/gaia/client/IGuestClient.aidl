package com.seltatra.gaia.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import com.seltatra.gaia.remote.PendingResultData;

// The supervisor's handle on a guest process (GuestClientThread).
interface IGuestClient {
    IBinder getApplicationThread();
    void performNewIntent(String creator, IBinder token, in Intent intent);
    void unbindFinished(IBinder token);
    void scheduleBindService(IBinder token, in ServiceInfo info);
    void scheduleStartService(IBinder token, in ServiceInfo info, int startId, int flags, in Intent args);
    void scheduleRebindService(IBinder token, in Intent intent, boolean rebind);
    void scheduleUnbindService(IBinder token, in Intent intent);
    void binderDied(IBinder token);
    void performReceiver(String processName, in ComponentName component, in Intent intent, in PendingResultData result);
    void onRequestPermissionsResult(int requestCode, in String[] permissions);
    IBinder acquireProviderBinder(in ProviderInfo providerInfo);
    String getStatus();
    void handleInternalIntent(in Intent intent);
}
