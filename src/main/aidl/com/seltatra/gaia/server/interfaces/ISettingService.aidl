package com.seltatra.gaia.server.interfaces;

// The "setting_mgr" service (SettingManagerService): engine settings the host UI changes.
interface ISettingService {
    int getNotifyMethod();
    void setNotifyMethod(int method);
    int getHideFromRecents();
    void setHideFromRecents(int option);
}
