package com.seltatra.gaia.client.badger;

/**
 * Launchers that take badges through a content provider: by insert/update on a uri, or by a call
 * whose method BadgerManager turns into content://method/method.
 */
public class BadgerHookGroupD {

    /** Samsung. */
    public static class FirstProviderHandler extends ProviderHandler {
        public FirstProviderHandler() {
            super("content://com.sec.badge/apps", "package", "badgecount");
        }
    }

    /** Nova: the tag is "package/class". */
    public static class SecondProviderHandler extends ProviderHandler {
        public SecondProviderHandler() {
            super("content://com.teslacoilsw.notifier/unread_count", "tag", "count");
        }
    }

    /** Huawei and Honor: call "change_badge". */
    public static class ThirdProviderHandler extends ProviderHandler {
        public ThirdProviderHandler() {
            super("content://change_badge/change_badge", "package", "badgenumber");
        }
    }

    /** Sony (newer launchers). */
    public static class FourthProviderHandler extends ProviderHandler {
        public FourthProviderHandler() {
            super("content://com.sonymobile.home.resourceprovider/badge", "package_name", "badge_count");
        }
    }

    /** EverythingMe. */
    public static class FifthProviderHandler extends ProviderHandler {
        public FifthProviderHandler() {
            super("content://me.everything.badger/apps", "package_name", "count");
        }
    }

    /** ZUK and Oppo: call "setAppBadgeCount", for the calling app. */
    public static class SixthProviderHandler extends ProviderHandler {
        public SixthProviderHandler() {
            super("content://setAppBadgeCount/setAppBadgeCount", "app_badge_package_name", "app_badge_count");
        }
    }

    /** Yandex: call "setBadgeNumber", the count as text. */
    public static class SeventhProviderHandler extends ProviderHandler {
        public SeventhProviderHandler() {
            super("content://setBadgeNumber/setBadgeNumber", "package", "badges_count");
        }
    }

    /** ZTE: call "setAppUnreadCount" with a "package/class" component. */
    public static class EighthProviderHandler extends ProviderHandler {
        public EighthProviderHandler() {
            super("content://setAppUnreadCount/setAppUnreadCount", "app_badge_component_name", "app_badge_count");
        }
    }
}
