package com.seltatra.gaia.helper.utils;

/**
 * Another name for the engine's {@link Logger}.
 */
public final class LogUtils extends Logger {
}
