package com.seltatra.gaia.client.badger;

/**
 * Badge broadcasts of the common launchers.
 */
public class BadgerHookGroupC {

    /** The generic badge broadcast (also LG, Asus, Samsung). */
    public static class FirstBroadcastHandler extends BundleHandler {
        public FirstBroadcastHandler() {
            super("android.intent.action.BADGE_COUNT_UPDATE", "badge_count_package_name", "badge_count");
        }
    }

    /** Sony. */
    public static class SecondBroadcastHandler extends BundleHandler {
        public SecondBroadcastHandler() {
            super("com.sonyericsson.home.action.UPDATE_BADGE",
                    "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                    "com.sonyericsson.home.intent.extra.badge.MESSAGE");
        }
    }

    /** HTC, per package. */
    public static class ThirdBroadcastHandler extends BundleHandler {
        public ThirdBroadcastHandler() {
            super("com.htc.launcher.action.UPDATE_SHORTCUT", "packagename", "count");
        }
    }

    /** HTC, per component. */
    public static class FourthBroadcastHandler extends BundleHandler {
        public FourthBroadcastHandler() {
            super("com.htc.launcher.action.SET_NOTIFICATION", "com.htc.launcher.extra.COMPONENT",
                    "com.htc.launcher.extra.COUNT");
        }
    }

    /** Apex. */
    public static class FifthBroadcastHandler extends BundleHandler {
        public FifthBroadcastHandler() {
            super("com.anddoes.launcher.COUNTER_CHANGED", "package", "count");
        }
    }

    /** ADW. */
    public static class SixthBroadcastHandler extends BundleHandler {
        public SixthBroadcastHandler() {
            super("org.adw.launcher.counter.SEND", "PNAME", "COUNT");
        }
    }

    /** Vivo. */
    public static class SeventhBroadcastHandler extends BundleHandler {
        public SeventhBroadcastHandler() {
            super("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM", "packageName", "notificationNum");
        }
    }
}
