package com.seltatra.hide.util;

/**
 * The UI's logger; it writes through the engine's logger. LogUtils is another name for it.
 */
public class Logger extends com.seltatra.gaia.helper.utils.Logger {
}
