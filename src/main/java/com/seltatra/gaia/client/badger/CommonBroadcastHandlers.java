/*
 * Each nested handler below only fixes the three strings BundleHandler reads for one launcher: the
 * broadcast action it is matched on, the extra naming the package, and the extra holding the
 * count. The parsing lives in BundleHandler, so a new launcher needs just another subclass with
 * its own keys.
 */
package com.seltatra.gaia.client.badger;

/**
 * Badge broadcasts of the common launchers.
 */
public class CommonBroadcastHandlers {

    /** The generic badge broadcast (also LG, Asus, Samsung). */
    public static class GenericBroadcastHandler extends BundleHandler {
        public GenericBroadcastHandler() {
            // The count extra is read as text and parsed after trimming, so an int 4 and a string
            // " 4" both give 4, while non-numeric text gives no badge.
            super("android.intent.action.BADGE_COUNT_UPDATE", "badge_count_package_name", "badge_count");
        }
    }

    /** Sony. */
    public static class SonyBroadcastHandler extends BundleHandler {
        public SonyBroadcastHandler() {
            super("com.sonyericsson.home.action.UPDATE_BADGE",
                    "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                    "com.sonyericsson.home.intent.extra.badge.MESSAGE");
        }
    }

    /** HTC, per package. */
    public static class HtcPackageBroadcastHandler extends BundleHandler {
        public HtcPackageBroadcastHandler() {
            super("com.htc.launcher.action.UPDATE_SHORTCUT", "packagename", "count");
        }
    }

    /** HTC, per component. */
    public static class HtcComponentBroadcastHandler extends BundleHandler {
        public HtcComponentBroadcastHandler() {
            // The package extra here holds a flattened component, so packageOf keeps the text
            // before the slash: "com.example/.Main" gives "com.example".
            super("com.htc.launcher.action.SET_NOTIFICATION", "com.htc.launcher.extra.COMPONENT",
                    "com.htc.launcher.extra.COUNT");
        }
    }

    /** Apex. */
    public static class ApexBroadcastHandler extends BundleHandler {
        public ApexBroadcastHandler() {
            super("com.anddoes.launcher.COUNTER_CHANGED", "package", "count");
        }
    }

    /** ADW. */
    public static class AdwBroadcastHandler extends BundleHandler {
        public AdwBroadcastHandler() {
            // Keys are matched exactly as written, so ADW's upper-case "PNAME" and "COUNT" do not
            // match the lower-case keys other launchers use.
            super("org.adw.launcher.counter.SEND", "PNAME", "COUNT");
        }
    }

    /** Vivo. */
    public static class VivoBroadcastHandler extends BundleHandler {
        public VivoBroadcastHandler() {
            super("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM", "packageName", "notificationNum");
        }
    }
}
