/*
 * Client-side facade that forwards guest-app management calls (install, uninstall, queries,
 * progress and observer registration) to a remote service, which a ServiceFetcher obtains under
 * the name "app". It also builds home-screen shortcuts that route through the host's shortcut
 * proxy activity. A shared instance is created eagerly, but attachBaseContext must run before any
 * method that reads the context or the host package name. Those methods are createResources, the
 * shortcut methods, hasInstalledUser and getLaunchIntent. Shortcut creation resolves the guest's
 * label, icon and launch intent, then picks the dynamic, pinned or launcher-broadcast route by SDK
 * level.
 */
package com.seltatra.gaia.shortcut;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;

import com.seltatra.commons.graphics.DrawableUtils;
import com.seltatra.gaia.GaiaConfig;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.ipc.ActivityResolver;
import com.seltatra.gaia.client.ipc.ServiceFetcher;
import com.seltatra.gaia.client.invocation.ClientComponentInstaller;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.invocation.ProceedCallback;
import com.seltatra.gaia.helper.utils.GaiaLog;
import com.seltatra.gaia.helper.utils.ImageUtils;
import com.seltatra.gaia.naked.victims.android.content.res.AssetManagerN;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.callback.IAppObserver;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class AppManager {
    public static final String MSG_NO_SPACE = "No enough space left on disk.";
    public static final String MSG_HELPER_NOT_INSTALLED = "helper not been installed";
    public static final String MSG_HELPER_BUSY = "helper can not been start by other";
    public static final String MSG_INSTALL_FAILED = "install failed";
    private static final String TAG = GaiaConfig.logTag(AppManager.class);
    /**
     * Built when the class loads; the constructor touches no Context, so the instance can exist
     * before attachBaseContext supplies one.
     */
    private static AppManager sInstance = new AppManager();
    private String hostPackage;
    private ServiceFetcher<com.seltatra.gaia.server.AppManager> service;
    private Context context;

    public AppManager() {
        // The adapter turns the raw IBinder for the "app" service into the server-side AppManager
        // interface through its generated Stub.asInterface.
        service = new ServiceFetcher<>("app", com.seltatra.gaia.server.AppManager.class,
                new ServiceFetcher.BinderAdapter() {
                    @Override
                    public IInterface adapt(IBinder binder) {
                        return asAppManager(binder);
                    }

                    public com.seltatra.gaia.server.AppManager asAppManager(IBinder binder) {
                        return com.seltatra.gaia.server.AppManager.Stub.asInterface(binder);
                    }
                });
    }

    public static AppManager getInstance() {
        return sInstance;
    }

    /**
     * Must run before any method that reads context. The host package stored here is the package
     * of the proxy activity that every shortcut intent names.
     */
    public void attachBaseContext(Context appContext) {
        this.context = appContext;
        this.hostPackage = ClientEnvironment.getInstance().getHostPackageName();
        GaiaLog.debug(TAG, "onAttachBaseContext over");
    }

    public String getHostPackage() {
        return hostPackage;
    }

    /**
     * As in most wrappers below, a RemoteException goes to ClientEnvironment.handleRemoteError;
     * where a value is expected, that handler's result is returned in place of the service's.
     */
    public void reinstallAll() {
        try {
            getService().reinstallAll();
        } catch (RemoteException e) {
            ClientEnvironment.handleRemoteError(e);
        }
    }

    public AppProceedInfo installPackage(String apkPath, int flags) {
        try {
            return getService().installPackage(apkPath, flags);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Asks the fetcher on every call rather than holding an interface reference in this class.
     */
    private com.seltatra.gaia.server.AppManager getService() {
        return service.get();
    }

    public boolean isInstalled(String pkg) {
        try {
            return getService().isAppInstalled(pkg);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public GuestAppInfo getAppInfo(String packageName, int flags) {
        try {
            return getService().getGuestAppInfo(packageName, flags);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public int getInstalledCount() {
        try {
            return getService().getAppCount();
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public GInstallProgress getInstallProgress(String packageName) {
        try {
            return getService().getInstallProgress(packageName);
        } catch (RemoteException e) {
            GaiaLog.error(TAG, "getAppInstallProgress error: " + e.getMessage(), e);
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public void updateInstallProgress(GInstallProgress progress) {
        try {
            getService().reportInstallProgress(progress);
        } catch (RemoteException e) {
            GaiaLog.error(TAG, "updAppInstallProgress error: " + e.getMessage(), e);
            ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Unlike the other wrappers, a RemoteException here becomes false directly, with no call to
     * handleRemoteError.
     */
    public boolean uninstall(String pkg) {
        try {
            return getService().uninstallPackage(pkg);
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Throws Resources.NotFoundException when the guest package is unknown. Otherwise it adds the
     * base APK path and every split path to a new AssetManager. It pairs that manager with the
     * host's display metrics and configuration, so lookups follow the current screen and
     * configuration.
     */
    public Resources createResources(String packageName) {
        GuestAppInfo setting = getAppInfo(packageName, 0);
        if (setting == null) {
            throw new Resources.NotFoundException(packageName);
        }
        AssetManager assetManager = AssetManagerN.G.ctor.newInstance();
        AssetManagerN.G.addAssetPath.call(assetManager, setting.apkPath);
        // When splitCodePaths is null, only the base APK path is added.
        if (setting.splitCodePaths != null) {
            for (String path : setting.splitCodePaths) {
                AssetManagerN.G.addAssetPath.call(assetManager, path);
            }
        }
        //先获取一个自己的Resource
        Resources appRes = context.getResources();
        return new Resources(assetManager, appRes.getDisplayMetrics(), appRes.getConfiguration());
    }

    /**
     * Passes RemoteException to the caller, whereas listAppsOrNull below routes it through
     * handleRemoteError.
     */
    public List<GuestAppInfo> listApps(int flags) throws RemoteException {
        return getService().getGuestApps(flags);
    }

    public List<GuestAppInfo> listAppsOrNull(int flags) {
        try {
            return getService().getGuestApps(flags);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public boolean isLaunchable(String pkg) {
        try {
            return getService().isAppLaunchable(pkg);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    public int[] getInstalledUserIds(String packageName) {
        try {
            return getService().getAppUids(packageName);
        } catch (RemoteException e) {
            return ClientEnvironment.handleRemoteError(e);
        }
    }

    /**
     * Wraps the ProceedCallback in an IAppObserver stub and registers it remotely. Exceptions
     * thrown by the callback's start and end hooks are logged and dropped, so they do not leave
     * the observer methods. A registration failure is logged and rethrown.
     */
    public void registerCallback(ProceedCallback callback) throws RemoteException {
        IAppObserver.Stub observer = new IAppObserver.Stub() {
            @Override
            public void onProceedFinished(List<GuestAppInfo> appInfoList, List<AppProceedInfo> abortedApps) {
                try {
                    // The first delivery passes a null error. If it throws, the same lists are
                    // delivered a second time with that exception, and an exception from the
                    // second call is not caught.
                    callback.onProceedFinished(appInfoList, abortedApps, null);
                } catch (Exception e) {
                    GaiaLog.error(AppManager.TAG, "initApps callback error ", e);
                    callback.onProceedFinished(appInfoList, abortedApps, e);
                }
            }

            @Override
            public void onProceedStart(AppProceedInfo processingPkg) {
                try {
                    callback.onProceedStart(processingPkg);
                } catch (Exception e) {
                    GaiaLog.error(AppManager.TAG, "onStartProceed callback error ", e);
                }
            }

            @Override
            public void onProceedEnd(AppProceedInfo appProceedInfo) {
                try {
                    callback.onProceedEnd(appProceedInfo);
                } catch (Exception e) {
                    GaiaLog.error(AppManager.TAG, "onFinishProceed callback error ", e);
                }
            }
        };
        try {
            getService().registerCallback(observer);
        } catch (RemoteException e) {
            GaiaLog.error(TAG, "AppManager registerObserver failed", e);
            throw e;
        }
    }

    public boolean removeShortcut(int vUserId, String packageName, ClientComponentInstaller.Customizer callback) {
        return removeShortcut(vUserId, packageName, null, callback);
    }

    /**
     * Returns false when the guest is unknown, its label cannot be loaded or it has no launch
     * intent. Otherwise it sends an UNINSTALL_SHORTCUT broadcast and returns true without learning
     * whether a launcher acted on it.
     */
    public boolean removeShortcut(int vUserId, String packageName, Intent splashIntent,
                                  ClientComponentInstaller.Customizer callback) {
        GuestAppInfo setting = getAppInfo(packageName, 0);
        if (setting == null) {
            return false;
        }

        ApplicationInfo appInfo = setting.getApplicationInfo(vUserId);
        PackageManager pm = context.getPackageManager();

        String label;
        try {
            label = appInfo.loadLabel(pm).toString();
        } catch (Throwable e) {
            return false;
        }
        // Only the label is customised here; a null result from the customizer keeps the loaded
        // label.
        if (callback != null) {
            String rlt = callback.customizeLabel(label);
            label = (rlt == null) ? label : rlt;
        }
        Intent targetIntent = getLaunchIntent(packageName, vUserId);
        if (targetIntent == null) {
            return false;
        }
        // These extras mirror those installShortcut sets on its broadcast path, so the removal
        // request carries the same shortcut intent and the same customised label.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(getHostPackage(), GaiaConfig.SHORTCUT_PROXY_ACTIVITY);
        shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (splashIntent != null) { // add splash
            shortcutIntent.putExtra("_GAIA|_splash_uri_", splashIntent.toUri(0));
        }

        shortcutIntent.putExtra("GaiaKey@_guest_intent_", targetIntent);
        shortcutIntent.putExtra("GaiaKey@_target_uri_", targetIntent.toUri(0));
        shortcutIntent.putExtra("GaiaKey@_vuser_id_", vUserId);

        // Then, set up the container intent for the launcher broadcast
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        context.sendBroadcast(intent);

        return true;
    }

    /**
     * 创建快捷方式
     * <p/>
     * TargetApi(Build.VERSION_CODES.O) 采用Android O的ShortcutInfo API接口来创建
     *
     * @param bitmapIcon 图标
     * @param strName    名称
     * @param shortcutIntent 启动Intent
     * @return true：加入请求创建成功; false:加入请求创建失败
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean createPinnedShortcut(
            Bitmap bitmapIcon, String strName, Intent shortcutIntent) {

        // Returns true once pinning is supported and the request has been handed to
        // ShortcutManager; the rlt value from requestPinShortcut is only logged. Returns false
        // when the launcher does not support pinned shortcuts.
        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        GaiaLog.debug(TAG, "create short cut. after Build.VERSION_CODES.O");
        if (shortcutManager.isRequestPinShortcutSupported()) {
            // Changes the caller's intent in place, replacing the ACTION_MAIN that installShortcut
            // set.
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            // The label doubles as the shortcut ID, so two guests with the same label produce the
            // same ID.
            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, strName) // shortcut ID  不可与其他快捷方式重复
                    .setIcon(Icon.createWithAdaptiveBitmap(bitmapIcon)) // 支持bitmap,资源ID
                    .setShortLabel(strName)
                    .setIntent(shortcutIntent)
                    .build();

            Intent pinnedShortcutCallbackIntent =
                    new Intent();
            // Wraps an empty Intent with request code 0; FLAG_UPDATE_CURRENT lets repeated calls
            // reuse one PendingIntent instead of creating another.
            PendingIntent successCallback = PendingIntent.getBroadcast(
                    context, /* request code */
                    0,
                    pinnedShortcutCallbackIntent,
                    /* flags */ PendingIntent.FLAG_UPDATE_CURRENT);

            boolean rlt = shortcutManager.requestPinShortcut(
                    pinShortcutInfo,
                    successCallback.getIntentSender());

            GaiaLog.debug(TAG, "create shortcut. over: rlt=" + rlt);
            return true;
        }
        GaiaLog.debug(TAG, "create shortcut. shortcutManager.isRequestPinShortcutSupported() == false");
        return false;
    }

    /**
     * 创建动态的快捷方式
     *
     * @param bitmapIcon 图标
     * @param strName    名称
     * @param shortcutIntent 启动Intent
     * @return true：加入请求创建成功; false:加入请求创建失败
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    public boolean createDynamicShortcut(
            Bitmap bitmapIcon, String strName, Intent shortcutIntent) {

        // The per-activity maximum and the current dynamic shortcut list are read only for the
        // debug logs.
        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        int maxShortcuts = shortcutManager.getMaxShortcutCountPerActivity();
        GaiaLog.debug(TAG, "createDynamicShortcutNMR1, lable:" + strName + "; getMaxShortcutCountPerActivity=" + maxShortcuts);
        // The label serves as the ID as well as the short and long labels, so a shortcut whose
        // label matches an existing one gets that same ID.
        ShortcutInfo dynamicShortcut = new ShortcutInfo.Builder(context, strName)
                .setShortLabel(strName)
                .setLongLabel(strName)
                .setIcon(Icon.createWithBitmap(bitmapIcon))
                .setIntent(shortcutIntent)
                .build();

        List<ShortcutInfo> shortcutInfoList = shortcutManager.getDynamicShortcuts();
        GaiaLog.debug(TAG, "shortcuts count=" + (shortcutInfoList == null ? 0 : shortcutInfoList.size()));
        try {
            // toInsecureString is looked up by reflection only to produce the verbose log line;
            // any failure in the lookup or the call is swallowed.
            Method method = ShortcutInfo.class.getMethod("toInsecureString");
            method.setAccessible(true);
            GaiaLog.verbose(TAG, " to add shortcut: " + method.invoke(dynamicShortcut));
        } catch (Exception e) {

        }
        // Returns true whatever addDynamicShortcuts reports; its result only reaches the debug
        // log.
        boolean rlt = shortcutManager.addDynamicShortcuts(Arrays.asList(dynamicShortcut));
        GaiaLog.debug(TAG, "createDynamicShortcutNMR1: rlt=" + rlt);
        return true;
    }

    /**
     * 安装快捷方式
     * <p/>
     * 准备依据系统自身版本采用不同的API
     * 1.android<7.1,采用原来的安装快捷方式方案
     * 2.android=7.1,采用 dynamic shortcut 模式
     * 3.android>=8 ,采用 pinned shortcut 模式
     *
     * @param strTargetPkg 目标包名
     * @param vUserId      虚拟用户ID
     * @param splashIntent splash Intent, 可为null
     * @param callback     定制化图标/名称接口
     * @return true: 请求添加快捷方式成功; false: 请求添加快捷方式失败
     */

    public boolean installShortcut(int vUserId, String strTargetPkg, Intent splashIntent, ClientComponentInstaller.Customizer callback) {
        // Builds one proxy intent that names the host's SHORTCUT_PROXY_ACTIVITY and carries the
        // guest's launch intent as a URI string plus the virtual user ID. It then hands that
        // intent to the route for the current SDK.
        GuestAppInfo setting = getAppInfo(strTargetPkg, 0);
        GaiaLog.info(TAG, "enter createShortcut： target: " + setting);
        if (setting == null) {
            GaiaLog.info(TAG, "createShortcut; setting == null");
            return false;
        }

        ApplicationInfo appInfo = setting.getApplicationInfo(vUserId);
        PackageManager pm = context.getPackageManager();

        String label;
        Bitmap icon;
        // Label and icon come from the guest's ApplicationInfo for this virtual user, resolved by
        // the host's PackageManager; any Throwable while loading them ends in false.
        try {
            label = appInfo.loadLabel(pm).toString();
            icon = DrawableUtils.toBitmap(appInfo.loadIcon(pm));
        } catch (Throwable e) {
            GaiaLog.error(TAG, "createShortcut; excption", e);
            return false;
        }
        if (callback != null) {
            String rlt = callback.customizeLabel(label);
            label = (rlt == null) ? label : rlt;

            // A null icon from the customizer keeps the loaded icon, just as a null label keeps
            // the loaded label.
            Bitmap bitmapRlt = callback.customizeIcon(icon, true);
            icon = (bitmapRlt == null) ? icon : bitmapRlt;
        }
        Intent targetIntent = getLaunchIntent(strTargetPkg, vUserId);
        if (targetIntent == null) {
            GaiaLog.info(TAG, "createShortcut; targetIntent == null");
            return false;
        }
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(getHostPackage(), GaiaConfig.SHORTCUT_PROXY_ACTIVITY);
        shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (splashIntent != null) { // add splash
            shortcutIntent.putExtra("_GAIA|_splash_uri_", splashIntent.toUri(0));
        }
        shortcutIntent.putExtra("GaiaKey@_target_uri_", targetIntent.toUri(0)); // 直接序列化成字符串
        shortcutIntent.putExtra("GaiaKey@_vuser_id_", vUserId);
        GaiaLog.info(TAG, "shortcutIntent:", shortcutIntent);
        // API 25 (N_MR1) takes the dynamic route, and API 26 (O) and above take the pinned route;
        // only older systems fall through to the launcher broadcast below. The dynamic and pinned
        // routes carry the target only as the URI string, without the _guest_intent_ Parcelable
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return createDynamicShortcut(icon, label, shortcutIntent); // 7.x系统
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createPinnedShortcut(icon, label, shortcutIntent); // 8.x系统
        }
        // shrink the icon (at most 8 times) until it fits the size limit
        int shrinkCount = 0;
        boolean needUpdate = true;
        while (needUpdate) {
            needUpdate = false;
            // Size is getRowBytes() × getHeight(): a 192×192 ARGB_8888 icon has 768 row bytes,
            // giving 147456 bytes. Each pass hands the current bitmap to ImageUtils.shrink with 50
            // and tests the result again.
            if (icon.getRowBytes() * icon.getHeight() > GaiaConfig.MAX_SHORTCUT_ICON_SIZE && shrinkCount < 8) {
                icon = ImageUtils.shrink(icon, 50);
                shrinkCount++;
                needUpdate = true;
            }
        }
        // After eight shrinks the icon may still exceed MAX_SHORTCUT_ICON_SIZE; in that case no
        // broadcast is sent and false is returned.
        if (icon.getRowBytes() * icon.getHeight() > GaiaConfig.MAX_SHORTCUT_ICON_SIZE) {
            return false;
        }
        // Only this broadcast route adds the launch intent itself as a Parcelable extra, next to
        // its URI form.
        shortcutIntent.putExtra("GaiaKey@_guest_intent_", targetIntent);

        // Then, set up the container intent for the launcher broadcast
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        // The bitmap travels in the broadcast's extras, and its byte count is what the shrink loop
        // above bounds.
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // 发送广播，添加到桌面，继续处理
        context.sendBroadcast(intent);
        GaiaLog.debug(TAG, "createShortcut sendBroadcast");
        // True means the broadcast was sent, not that a launcher created the shortcut.
        return true;
    }

    public boolean installShortcut(int vUserId, String strTargetPkg, ClientComponentInstaller.Customizer callback) {
        return installShortcut(vUserId, strTargetPkg, null, callback);
    }


    /**
     * Returns false when the guest is unknown or has no installed users. The no-user case is also
     * reported to ErrorReporter as PKG_WITH_NO_USER, together with the host package name.
     * Otherwise only the first listed user is checked, and the result is whether that user has a
     * launch intent.
     */
    public boolean hasInstalledUser(String pkg) {
        GuestAppInfo setting = getAppInfo(pkg, 0);
        if (setting == null) {
            return false;
        }
        int[] installedUsers = setting.getInstalledUsers();
        if (installedUsers == null || installedUsers.length <= 0) {
            ClientEnvironment clientEnv = ClientEnvironment.getInstance();
            ErrorReporter.getInstance()
                    .report(
                            new IllegalStateException("PKG_WITH_NO_USER:" + pkg),
                            clientEnv.getHostPackageName(),
                            clientEnv.getHostPackageName(),
                            "PKG_WITH_NO_USER",
                            null);
            return false;
        }

        Intent launchIntent = getLaunchIntent(pkg, installedUsers[0]);
        return launchIntent != null;
    }

    /**
     * Looks first for an ACTION_MAIN activity in CATEGORY_INFO. Only when that finds nothing does
     * it swap the category for CATEGORY_LAUNCHER and query again. Both queries go through
     * ActivityResolver for the given virtual user, and the result is null when neither matches.
     */
    public Intent getLaunchIntent(String packageName, int vUserId) {
        Intent launcherActivity = null;
        ActivityResolver resolver = ActivityResolver.getInstance();

        // find launcher activity
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_INFO);
        intent.setPackage(packageName);
        List<ResolveInfo> apps = resolver.queryIntentActivities(intent, intent.resolveType(context), 0, vUserId);
        if (apps == null || apps.size() <= 0) {
            intent.removeCategory(Intent.CATEGORY_INFO);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);
            apps = resolver.queryIntentActivities(intent, intent.resolveType(context), 0, vUserId);
        }
        if (apps != null && apps.size() > 0) {
            // The copy keeps the action, category and package of the query that matched. setFlags
            // replaces any flags with FLAG_ACTIVITY_NEW_TASK, and the first ResolveInfo's activity
            // becomes the explicit component.
            launcherActivity = new Intent(intent);
            launcherActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launcherActivity.setClassName(
                    apps.get(0).activityInfo.packageName,
                    apps.get(0).activityInfo.name);
        }

        return launcherActivity;
    }
}
