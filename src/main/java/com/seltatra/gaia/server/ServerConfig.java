package com.seltatra.gaia.server;

/**
 * The supervisor's view of the engine settings.
 */
public class ServerConfig {

    private static final ServerConfig INSTANCE = new ServerConfig();

    public static ServerConfig get() {
        return INSTANCE;
    }

    /**
     * How guest tasks show in recents: 0 shown, 1 hidden, otherwise as each activity says.
     */
    public int getMode() {
        SettingManagerService settings = SettingManagerService.getInstance();
        return settings == null ? -1 : settings.getHideFromRecents();
    }
}
