package com.seltatra.gaia.client.badger;

/**
 * Launchers that take badges through a content provider: by insert/update on a uri, or by a call
 * whose method BadgerManager turns into content://method/method.
 */
public class LauncherProviderHandlers {

    /** Samsung. */
    public static class SamsungProviderHandler extends ProviderHandler {
        public SamsungProviderHandler() {
            super("content://com.sec.badge/apps", "package", "badgecount");
        }
    }

    /** Nova: the tag is "package/class". */
    public static class NovaProviderHandler extends ProviderHandler {
        public NovaProviderHandler() {
            super("content://com.teslacoilsw.notifier/unread_count", "tag", "count");
        }
    }

    /** Huawei and Honor: call "change_badge". */
    public static class HuaweiProviderHandler extends ProviderHandler {
        public HuaweiProviderHandler() {
            super("content://change_badge/change_badge", "package", "badgenumber");
        }
    }

    /** Sony (newer launchers). */
    public static class SonyProviderHandler extends ProviderHandler {
        public SonyProviderHandler() {
            super("content://com.sonymobile.home.resourceprovider/badge", "package_name", "badge_count");
        }
    }

    /** EverythingMe. */
    public static class EverythingMeProviderHandler extends ProviderHandler {
        public EverythingMeProviderHandler() {
            super("content://me.everything.badger/apps", "package_name", "count");
        }
    }

    /** ZUK and Oppo: call "setAppBadgeCount", for the calling app. */
    public static class ZukProviderHandler extends ProviderHandler {
        public ZukProviderHandler() {
            super("content://setAppBadgeCount/setAppBadgeCount", "app_badge_package_name", "app_badge_count");
        }
    }

    /** Yandex: call "setBadgeNumber", the count as text. */
    public static class YandexProviderHandler extends ProviderHandler {
        public YandexProviderHandler() {
            super("content://setBadgeNumber/setBadgeNumber", "package", "badges_count");
        }
    }

    /** ZTE: call "setAppUnreadCount" with a "package/class" component. */
    public static class ZteProviderHandler extends ProviderHandler {
        public ZteProviderHandler() {
            super("content://setAppUnreadCount/setAppUnreadCount", "app_badge_component_name", "app_badge_count");
        }
    }
}
