package com.seltatra.gaia.client.badger;

/**
 * Badge broadcasts of further vendors' launchers.
 */
public class BadgerHookGroupB {

    /** Oppo (the key is spelled as Oppo spells it). */
    public static class FirstBroadcastHandler extends BundleHandler {
        public FirstBroadcastHandler() {
            super("com.oppo.unsettledevent", "pakeageName", "number");
        }
    }

    /** Xiaomi (older MIUI): a "package/class" component and the count as text. */
    public static class SecondBroadcastHandler extends BundleHandler {
        public SecondBroadcastHandler() {
            super("android.intent.action.APPLICATION_MESSAGE_UPDATE",
                    "android.intent.extra.update_application_component_name",
                    "android.intent.extra.update_application_message_text");
        }
    }

    /** Solid launcher. */
    public static class ThirdBroadcastHandler extends BundleHandler {
        public ThirdBroadcastHandler() {
            super("com.majeur.launcher.intent.action.UPDATE_BADGE",
                    "com.majeur.launcher.intent.extra.BADGE_PACKAGE",
                    "com.majeur.launcher.intent.extra.BADGE_COUNT");
        }
    }
}
