package com.seltatra.hide.util;

/**
 * Another name for the UI's {@link Logger}.
 */
public final class LogUtils extends Logger {
}
