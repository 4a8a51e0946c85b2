package com.seltatra.gaia.server.interfaces;

oneway interface IAppOpenObserver {
    void onAppOpened(String packageName, int userId);
}
