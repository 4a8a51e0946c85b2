package com.seltatra.gaia;

/**
 * Engine settings used by the host facades.
 */
public final class GaiaConfig {

    /** The host activity a launcher shortcut opens; the guest target travels in its extras. */
    public static final String SHORTCUT_PROXY_ACTIVITY = "com.seltatra.gaia.client.stub.ShortcutProxyActivity";

    /** Bytes a shortcut icon may take in the launcher broadcast (which goes through a binder). */
    public static final int MAX_SHORTCUT_ICON_SIZE = 256 * 1024;

    private GaiaConfig() {
    }

    public static String logTag(Class<?> clazz) {
        return LogTags.forClass(clazz);
    }
}
