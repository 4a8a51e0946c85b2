package com.seltatra.gaia.server.callback;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;

// Install/uninstall events of the "app" service. onProceedFinished is sent once on registration.
oneway interface IAppObserver {
    void onProceedFinished(in List<GuestAppInfo> apps, in List<AppProceedInfo> proceeding);
    void onProceedStart(in AppProceedInfo info);
    void onProceedEnd(in AppProceedInfo info);
}
