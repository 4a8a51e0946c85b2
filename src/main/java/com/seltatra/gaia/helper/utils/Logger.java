/*
 * Writes engine messages to Android's Log under a caller-chosen tag. The many entry points differ
 * only in the priority they hand to print. message then decides how to turn the parts into text:
 * it formats them when the first part is a String containing '%' and more parts follow, and
 * concatenates them otherwise. The overloads that take a Throwable bypass message and pass the
 * throwable to Log.w or Log.e, so its stack trace is logged.
 */
package com.seltatra.gaia.helper.utils;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The engine's logger. A message is either a format string followed by its arguments or a list of
 * parts that are joined; LogUtils and GaiaLog are other names for this class.
 */
public class Logger {

    /**
     * Protected so that LogUtils and GaiaLog can extend it; every member is static, so no instance
     * is needed.
     */
    protected Logger() {
    }

    /**
     * For example, FileUtils.class gives the tag "FileUtils".
     */
    public static String buildTagForClass(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    public static void v(String tag, Object... parts) {
        print(Log.VERBOSE, tag, parts);
    }

    public static void verbose(String tag, Object... parts) {
        print(Log.VERBOSE, tag, parts);
    }

    public static void trace(String tag, Object... parts) {
        print(Log.VERBOSE, tag, parts);
    }

    public static void dump(String tag, Object... parts) {
        print(Log.DEBUG, tag, parts);
    }

    public static void d(String tag, Object... parts) {
        print(Log.DEBUG, tag, parts);
    }

    public static void debug(String tag, Object... parts) {
        print(Log.DEBUG, tag, parts);
    }

    /**
     * Same path as d: whether the parts are formatted is decided by message from the parts, not by
     * the method's name.
     */
    public static void debugFormat(String tag, Object... parts) {
        print(Log.DEBUG, tag, parts);
    }

    public static void log(String tag, Object... parts) {
        print(Log.DEBUG, tag, parts);
    }

    public static void logFormat(String tag, Object... parts) {
        print(Log.DEBUG, tag, parts);
    }

    public static void i(String tag, Object... parts) {
        print(Log.INFO, tag, parts);
    }

    public static void info(String tag, Object... parts) {
        print(Log.INFO, tag, parts);
    }

    public static void infoFormat(String tag, Object... parts) {
        print(Log.INFO, tag, parts);
    }

    public static void w(String tag, Object... parts) {
        print(Log.WARN, tag, parts);
    }

    public static void warn(String tag, Object... parts) {
        print(Log.WARN, tag, parts);
    }

    /**
     * A single Throwable argument picks this overload over the varargs one, so the stack trace is
     * logged rather than the throwable's string.
     */
    public static void warn(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public static void warnFormat(String tag, Object... parts) {
        print(Log.WARN, tag, parts);
    }

    public static void e(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void e(String tag, Throwable t) {
        // An empty message, so only the throwable and its stack trace carry information.
        Log.e(tag, "", t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void error(String tag, Object... parts) {
        print(Log.ERROR, tag, parts);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void exception(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    public static void logException(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    private static void print(int priority, String tag, Object... parts) {
        // Log.println writes at any priority; nothing checks Log.isLoggable first.
        Log.println(priority, tag, message(parts));
    }

    static String message(Object... parts) {
        // A call with an explicit null array, or with no parts, logs an empty line.
        if (parts == null || parts.length == 0) {
            return "";
        }
        // ("took %d ms", 12) gives "took 12 ms"; a lone "100%" has no arguments, so it is not
        // formatted and is printed as is.
        if (parts.length > 1 && parts[0] instanceof String && ((String) parts[0]).contains("%")) {
            Object[] args = new Object[parts.length - 1];
            System.arraycopy(parts, 1, args, 0, args.length);
            try {
                // A mismatch such as ("%d", "x") or ("%s %s", "a") throws an
                // IllegalFormatException subclass and falls through to joining, giving "%dx" or
                // "%s %sa".
                return String.format((String) parts[0], args);
            } catch (IllegalFormatException ignored) {
                // not a format string: the parts are joined below
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // An array part is expanded element by element, nested arrays included, and a null
            // part appends "null".
            sb.append(part instanceof Object[] ? java.util.Arrays.deepToString((Object[]) part) : part);
        }
        return sb.toString();
    }
}
