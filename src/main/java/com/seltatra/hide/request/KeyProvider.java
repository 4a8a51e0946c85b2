package com.seltatra.hide.request;

/**
 * The AES key and IV that the app and its server share for request bodies.
 */
public final class KeyProvider {
    private static final String KEY = "hider.vault.k3y!";
    private static final String IV = "hider.vault.iv16";

    private KeyProvider() {
    }

    public static String getKey() {
        return KEY;
    }

    public static String getIv() {
        return IV;
    }
}
