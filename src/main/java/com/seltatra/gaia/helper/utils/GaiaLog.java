package com.seltatra.gaia.helper.utils;

/**
 * Another name for the engine's {@link Logger}.
 */
public final class GaiaLog extends Logger {
}
