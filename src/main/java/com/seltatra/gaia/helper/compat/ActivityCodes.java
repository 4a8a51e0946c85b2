package com.seltatra.gaia.helper.compat;

/**
 * Result codes of the engine's activity starts, as the framework's ActivityManager codes.
 */
public final class ActivityCodes {

    /** The framework's START_INTENT_NOT_RESOLVED. */
    public static final int NOT_RESOLVED = -92;

    private ActivityCodes() {
    }
}
