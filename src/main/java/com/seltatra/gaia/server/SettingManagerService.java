package com.seltatra.gaia.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltatra.gaia.server.interfaces.ISettingService;

/**
 * The "setting_mgr" service: engine settings the host UI changes, kept in the supervisor's
 * preferences.
 */
public class SettingManagerService extends ISettingService.Stub {

    private static final String KEY_NOTIFY_METHOD = "notify_method";
    private static final String KEY_HIDE_FROM_RECENTS = "hide_from_recents";

    private static SettingManagerService sInstance;

    private final SharedPreferences prefs;

    private SettingManagerService(Context context) {
        prefs = context.getSharedPreferences("gaia_settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        sInstance = new SettingManagerService(context);
    }

    public static SettingManagerService getInstance() {
        return sInstance;
    }

    @Override
    public int getNotifyMethod() {
        return prefs.getInt(KEY_NOTIFY_METHOD, 0);
    }

    @Override
    public void setNotifyMethod(int method) {
        prefs.edit().putInt(KEY_NOTIFY_METHOD, method).apply();
    }

    /**
     * 0 shows guest tasks in recents, 1 hides them, -1 (the default) leaves it to each activity.
     */
    @Override
    public int getHideFromRecents() {
        return prefs.getInt(KEY_HIDE_FROM_RECENTS, -1);
    }

    @Override
    public void setHideFromRecents(int option) {
        prefs.edit().putInt(KEY_HIDE_FROM_RECENTS, option).apply();
    }
}
