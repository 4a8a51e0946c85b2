/*
 * Turns badge-count requests from a guest app into BadgerInfo records and hands them to
 * ActivityRecordManager. There are three ways in: a broadcast intent whose action picks a handler
 * from a map, an intercepted content provider call whose URI is matched by a UriMatcher whose
 * codes are indexes into the provider handler list, and a notification read by NotificationParser.
 * The registries are static and are filled once in the static initializer, so they are shared by
 * the whole process. Every way ends in sendBadger, which fills in a missing package name from the
 * current client environment.
 */
package com.seltatra.gaia.client.badger;

import android.app.Notification;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.GuestClientThread;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.BadgerInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class BadgerManager {

    private static final String TAG = LogTags.tagOf(BadgerManager.class);

    /**
     * Keyed by the action each handler reports; a second handler with the same action would
     * replace the first, since put overwrites.
     */
    private static HashMap<String, BundleHandler> bundleHandlers = new HashMap<>();
    /**
     * A handler's position here is its UriMatcher code, so entries must only ever be appended.
     */
    private static ArrayList<ProviderHandler> providerHandlers = new ArrayList<>();
    private static UriMatcher uriMatcher;

    private static NotificationParser notificationParser;


    static {
        // Runs once when the class loads; the bundle handlers do not depend on the matcher, but
        // the provider handlers do.
        addBundleHandler(new CommonBroadcastHandlers.GenericBroadcastHandler());
        addBundleHandler(new CommonBroadcastHandlers.SonyBroadcastHandler());
        addBundleHandler(new CommonBroadcastHandlers.HtcPackageBroadcastHandler());
        addBundleHandler(new CommonBroadcastHandlers.HtcComponentBroadcastHandler());
        addBundleHandler(new CommonBroadcastHandlers.ApexBroadcastHandler());
        addBundleHandler(new CommonBroadcastHandlers.AdwBroadcastHandler());
        addBundleHandler(new CommonBroadcastHandlers.VivoBroadcastHandler());
        addBundleHandler(new VendorBroadcastHandlers.OppoBroadcastHandler());
        addBundleHandler(new VendorBroadcastHandlers.XiaomiBroadcastHandler());
        addBundleHandler(new VendorBroadcastHandlers.SolidBroadcastHandler());

        // Must exist before the first addProviderHandler call, which adds to it; the NO_MATCH root
        // makes unregistered URIs match as -1.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        addProviderHandler(new LauncherProviderHandlers.SamsungProviderHandler());
        addProviderHandler(new LauncherProviderHandlers.NovaProviderHandler());
        addProviderHandler(new LauncherProviderHandlers.HuaweiProviderHandler());
        addProviderHandler(new LauncherProviderHandlers.SonyProviderHandler());
        addProviderHandler(new LauncherProviderHandlers.EverythingMeProviderHandler());
        addProviderHandler(new LauncherProviderHandlers.ZukProviderHandler());
        addProviderHandler(new LauncherProviderHandlers.YandexProviderHandler());
        addProviderHandler(new LauncherProviderHandlers.ZteProviderHandler());

        notificationParser = new NotificationParser();
    }

    private static void addBundleHandler(BundleHandler bundleHandler) {
        bundleHandlers.put(bundleHandler.getAction(), bundleHandler);
    }

    // the handler's index in providerHandlers is used as the match code
    private static void addProviderHandler(ProviderHandler providerHandler) {
        Uri uri = Uri.parse(providerHandler.getUri());
        String path = uri.getPath();
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        Logger.info(TAG, "initial: " + uri.toString() + "; authority:" + uri.getAuthority() + "; path=" + path);
        // The code is the list size before the add, which is the index the handler is about to
        // get: the first handler is 0, the second 1.
        uriMatcher.addURI(uri.getAuthority(), path, providerHandlers.size());
        providerHandlers.add(providerHandler);
    }

    public static boolean handleBroadcast(Intent intent) {
        Logger.debug(TAG, "enter handleBroadcastBadger", intent);
        // An action with no registered handler, null included, gives false so the broadcast is not
        // treated as a badge.
        if (!bundleHandlers.containsKey(intent.getAction())) {
            return false;
        }

        // A null result from the handler makes sendBadger return false.
        return sendBadger(bundleHandlers.get(intent.getAction()).handle(intent));
    }

    /**
     * Matches the provider uri of an intercepted call against the registered provider handlers.
     */
    public static boolean handleProviderCall(Method method, Object... args) {
        if (args == null || method == null) {
            return false;
        }

        try {
            // Position of the first argument read below: 1 on API 18 and up, 0 on earlier levels.
            int index = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? 1 : 0;
            String methodName = method.getName();
            Logger.debug(TAG, "enter handleProviderBadger," + methodName, (Object) args);
            String uri;
            if (methodName.equals("call")) {
                // For call, the method, arg and extras are read from consecutive positions. From
                // API 29 on the authority comes before them, and on API 30 a feature id too. A
                // short array or a wrong type throws, and the catch turns that into false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Worked offsets: API 28 starts at 1, so method, arg and extras sit at 1, 2,
                    // 3; API 29 starts at 2 (2, 3, 4); API 30 at 3 (3, 4, 5).
                    index += Build.VERSION.SDK_INT == Build.VERSION_CODES.R ? 2 : 1;
                }
                String callMethod = (String) args[index];
                index++;
                String arg = (String) args[index];
                index++;
                Bundle extras = (Bundle) args[index];
                Logger.debug(TAG, "call call:method=" + callMethod + ";arg=" + arg + ";", extras);
                uri = new Uri.Builder().scheme("content").authority(callMethod).path(callMethod).build().toString();
            } else {
                // Other provider methods must carry a Uri at the computed position; a missing or
                // non-Uri argument gives false.
                if (args.length < index + 1 || !(args[index] instanceof Uri)) {
                    return false;
                }
                uri = args[index].toString();
            }
            Logger.debug(TAG, "uri=" + uri + ";", providerHandlers);
            int code = uriMatcher.match(Uri.parse(uri));
            // Guards against -1 and against any code that is not an index into providerHandlers.
            if (code == UriMatcher.NO_MATCH || code >= providerHandlers.size()) {
                return false;
            }

            // The handler receives the original method name and the whole argument array, not the
            // offset worked out above.
            return sendBadger(providerHandlers.get(code).handle(methodName, args));
        } catch (Exception e) {
            // Errors thrown by a handler or by sendBadger also end here as false.
            return false;
        }
    }

    public static boolean handleNotification(String packageName, Notification notification) {
        BadgerInfo badgerInfo = null;
        // A null notification clears the badge: a record with count 0 for the package is sent.
        if (notification == null) {
            badgerInfo = new BadgerInfo();
            badgerInfo.packageName = packageName;
            badgerInfo.badgerCount = 0;
        } else {
            badgerInfo = notificationParser.parse(packageName, notification);
        }
        if (badgerInfo != null) {
            BadgerManager.sendBadger(badgerInfo);
        }
        // Returns false whether or not a badge was sent.
        return false;
    }

    public static boolean sendBadger(BadgerInfo badgerInfo) {
        if (badgerInfo != null) {
            if (badgerInfo.packageName != null) {
                // A record that already names a package is forwarded as it is.
                ActivityRecordManager.getInstance().notifyBadger(badgerInfo);
            } else if (GuestClientThread.getInstance() != null
                    && ClientEnvironment.getInstance().getCurrentPackageName() != null) {
                // A missing package name is taken from the current client environment, and only
                // while a GuestClientThread instance exists; if neither holds, nothing is sent but
                // true is still returned.
                badgerInfo.packageName = ClientEnvironment.getInstance().getCurrentPackageName();
                ActivityRecordManager.getInstance().notifyBadger(badgerInfo);
            }
            // True means a record was given, not that it was delivered.
            return true;
        }
        return false;
    }
}
