/*
 * Tests the "app" service's clone, list, reload and uninstall jobs on a small apk built with aapt
 * during the test. It also covers parcel and cache round trips of a parsed package, the full
 * refresh that drops clones whose device app is gone, and the refusal of bad paths and invalid
 * files. guestApk links the test manifest and resources, then adds a minimal classes.dex entry;
 * other test classes reuse it. restartRegistry swaps a freshly loaded PackageRegistry into the
 * service to imitate a supervisor restart.
 */
package com.seltatra.gaia.server.pm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;

import com.seltatra.gaia.server.GaiaAppManagerService;
import com.seltatra.gaia.guest.GuestHarness;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.am.BroadcastDispatcher;
import com.seltatra.gaia.server.callback.IAppObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The clone, list and uninstall jobs through the "app" service, on a tiny apk made with aapt.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInstallTest {
    static final String GUEST = "com.example.guest";

    private GaiaAppManagerService app;

    /**
     * Links src/test/resources/guest/AndroidManifest.xml and its res/ into an apk and adds a classes.dex entry.
     */
    public static File guestApk() throws Exception {
        // The apk is built under the app's cache dir, in a guest folder created if it is missing.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "guest");
        dir.mkdirs();
        File apk = new File(dir, "guest.apk");
        String manifest = new File(AppInstallTest.class.getResource("/guest/AndroidManifest.xml").toURI()).getPath();
        // aapt links the manifest (-M) with the res folder next to it (-S) against framework
        // resources read from a fixed system path (-I), writing to -F; -f overwrites an existing
        // apk, so each call rebuilds it.
        run(dir, "aapt", "package", "-f", "-M", manifest, "-S", new File(manifest).getParent() + "/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "classes.dex"))) {
            // The entry holds only the dex magic bytes, encoded as ISO-8859-1 so that each
            // character becomes exactly one byte.
            out.write("dex\n035\0".getBytes("ISO-8859-1"));
        }
        // aapt runs in dir with relative names, so the entry is stored as classes.dex at the
        // archive root.
        run(dir, "aapt", "add", apk.getName(), "classes.dex");
        return apk;
    }

    private static void run(File dir, String... cmd) throws Exception {
        // stderr is merged into stdout, and any exit code other than 0 fails the calling test.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() {
        GaiaUserManagerService.init(RuntimeEnvironment.getApplication());
        BroadcastDispatcher.init(RuntimeEnvironment.getApplication());
        // The user manager and the broadcast dispatcher are initialised before the app manager
        // service, whose instance is read only after its init.
        GaiaAppManagerService.init(RuntimeEnvironment.getApplication());
        app = GaiaAppManagerService.getInstance();
    }

    @Test
    public void clonesListsReloadsAndUninstalls() throws Exception {
        // Starting from a registry that loaded only stored records keeps this test's event log
        // independent of packages loaded in memory by other tests.
        restartRegistry();
        final List<String> events = new ArrayList<>();
        // The observer logs each callback; the log expected at the end is registration with 0
        // apps, a successful action 1 for the install, and a successful action 3 for the
        // uninstall.
        app.registerCallback(new IAppObserver.Stub() {
            @Override
            public void onProceedFinished(List<GuestAppInfo> apps, List<AppProceedInfo> proceeding) {
                events.add("registered " + apps.size());
            }

            @Override
            public void onProceedStart(AppProceedInfo info) {
                events.add("start " + info.action);
            }

            @Override
            public void onProceedEnd(AppProceedInfo info) {
                events.add("end " + info.action + " " + info.code);
            }
        });

        AppProceedInfo result = app.installPackage(guestApk().getPath(), 68);
        assertTrue(result.msg, result.isSuccess());
        // Once the install has finished, the package's progress reads 1.0 and is marked ended.
        assertEquals(1.0f, app.getInstallProgress(GUEST).getProgress(), 0f);
        assertTrue(app.getInstallProgress(GUEST).isProceedEnd());
        GuestAppInfo info = app.getGuestAppInfo(GUEST, 0);
        assertTrue(new File(info.apkPath).isFile());
        assertEquals(1, app.getGuestApps(0).size());
        assertTrue(app.isAppInstalled(GUEST));

        // After a reload, the same apk path and the guest's launcher activity must come back from
        // the stored record alone.
        restartRegistry();
        assertEquals(info.apkPath, app.getGuestAppInfo(GUEST, 0).apkPath);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GUEST);
        assertEquals(GUEST + ".MainActivity", PackageCenter.get().queryIntentActivities(launcher, null, 0, 0).get(0).activityInfo.name);

        assertTrue(app.uninstallPackage(GUEST));
        assertNull(app.getGuestAppInfo(GUEST, 0));
        // Uninstalling removes the guest's record, and the copied apk file is deleted with it.
        assertFalse(new File(info.apkPath).exists());
        assertEquals("[registered 0, start 1, end 1 SUCCESS, start 3, end 3 SUCCESS]", events.toString());
    }

    /**
     * A fresh registry loads what is stored, as the supervisor does after a restart.
     */
    private PackageRegistry restartRegistry() throws Exception {
        // The loaded guest is unloaded first, so that PackageCenter holds only what the new
        // registry loads from storage.
        PackageG loaded = PackageCenter.get().getPackage(GUEST);
        if (loaded != null) {
            PackageCenter.get().unloadPackage(loaded);
        }
        // PackageRegistry's constructor and the service's packageRecords field are reached by
        // reflection; the field is replaced, so later calls on app use the new registry.
        Constructor<PackageRegistry> ctor = PackageRegistry.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        PackageRegistry registry = ctor.newInstance();
        registry.load();
        Field field = GaiaAppManagerService.class.getDeclaredField("packageRecords");
        field.setAccessible(true);
        field.set(app, registry);
        return registry;
    }

    @Test
    public void aPackageReadsBackWithItsSplitsInOrderFromAParcelAndItsCache() throws Exception {
        // Split paths and flags are set by hand, and both the parcel copy and the cached copy must
        // return them in the same order, together with the version code.
        PackageG pkg = PackageParserG.parse(ApkInfo.getApkInfo(guestApk().getPath()));
        pkg.splitCodePaths = new String[]{"a.apk", "b.apk"};
        pkg.splitFlags = new int[]{1, 2};
        Parcel parcel = Parcel.obtain();
        pkg.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The cache is written before the loop so that loadPackage, which is given a setting
        // holding only the package name, can find it; the cache is deleted at the end.
        PackageParserG.savePackageCache(pkg);
        PackageSettingG ps = new PackageSettingG();
        ps.packageName = GUEST;
        for (PackageG read : new PackageG[]{PackageG.CREATOR.createFromParcel(parcel), PackageParserG.loadPackage(ps)}) {
            assertArrayEquals(pkg.splitCodePaths, read.splitCodePaths);
            assertArrayEquals(pkg.splitFlags, read.splitFlags);
            assertEquals(pkg.mVersionCode, read.mVersionCode);
        }
        PackageParserG.deletePackageCache(pkg);
    }

    @Test
    public void aFullRefreshDropsEveryCloneWhoseDeviceAppIsGone() throws Exception {
        PackageRegistry registry = restartRegistry();
        // Each apk is registered as installed on the device through the shadow PackageManager, and
        // oat folders for four instruction sets are created next to it. It is cloned with flag bit
        // 32 added to 68, then removed from the device. After that, a full refresh must drop both
        // clones, leaving a count of 0.
        for (File apk : new File[]{guestApk(), GuestHarness.apk("guest2")}) {
            String pkg = ApkInfo.getApkInfo(apk.getPath()).pkgName;
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.sourceDir = apk.getPath();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            for (String isa : new String[]{"arm", "arm64", "x86", "x86_64"}) {
                new File(apk.getParentFile(), "oat/" + isa).mkdirs(); // its code is the device's
            }
            assertTrue(app.installPackage(apk.getPath(), 68 | 32).isSuccess());
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(pkg);
        }
        registry.refreshAllPackages();
        assertEquals(0, app.getAppCount());
    }

    @Test
    public void badPathAndInvalidApkAreRefused() throws Exception {
        // A path that does not exist and a file that is not a zip are both refused as APK_INVALID,
        // and no clone is counted.
        assertEquals(AppProceedInfo.Code.APK_INVALID, app.installPackage("/no/such.apk", 68).code);
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.apk");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not an apk".getBytes());
        }
        assertEquals(AppProceedInfo.Code.APK_INVALID, app.installPackage(junk.getPath(), 68).code);
        assertEquals(0, app.getAppCount());
    }
}
