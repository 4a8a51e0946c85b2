package com.seltatra.gaia.client.badger;

/**
 * Badge broadcasts of further vendors' launchers.
 */
public class VendorBroadcastHandlers {

    /** Oppo (the key is spelled as Oppo spells it). */
    public static class OppoBroadcastHandler extends BundleHandler {
        public OppoBroadcastHandler() {
            super("com.oppo.unsettledevent", "pakeageName", "number");
        }
    }

    /** Xiaomi (older MIUI): a "package/class" component and the count as text. */
    public static class XiaomiBroadcastHandler extends BundleHandler {
        public XiaomiBroadcastHandler() {
            super("android.intent.action.APPLICATION_MESSAGE_UPDATE",
                    "android.intent.extra.update_application_component_name",
                    "android.intent.extra.update_application_message_text");
        }
    }

    /** Solid launcher. */
    public static class SolidBroadcastHandler extends BundleHandler {
        public SolidBroadcastHandler() {
            super("com.majeur.launcher.intent.action.UPDATE_BADGE",
                    "com.majeur.launcher.intent.extra.BADGE_PACKAGE",
                    "com.majeur.launcher.intent.extra.BADGE_COUNT");
        }
    }
}
