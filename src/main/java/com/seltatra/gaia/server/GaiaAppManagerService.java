/*
 * Installs, updates and uninstalls guest packages and reports their progress to remote observers.
 * installPackage validates the source APK, takes a per-package lock, chooses an action and checks,
 * then runs one InstallSession through the stages of performInstall in order: parseApk,
 * copyLibraries, copyPackageFiles, generateOat and saveInstall. Each stage records its results in
 * the shared session, and any stage may end the session through fail, which stops the stages after
 * it. Per-package state lives in three maps: locks, the latest AppProceedInfo and a
 * GInstallProgress that clients poll or update. Start and end events go to registered
 * IAppObservers, and PACKAGE_ADDED or PACKAGE_REMOVED intents go to every virtual user.
 */
package com.seltatra.gaia.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.seltatra.gaia.DuplicateChecker;
import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.PackageFlags;
import com.seltatra.gaia.Stopwatch;
import com.seltatra.gaia.client.appfilter.AppFilter;
import com.seltatra.gaia.client.invocation.ClientComponentInstaller;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.exception.DiskNoSpaceException;
import com.seltatra.gaia.helper.compat.NativeLibraryHelperCompat;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.MirrorRunnable;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.DexUtils;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.helper.utils.OatUtils;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.accounts.AccountHelper;
import com.seltatra.gaia.server.am.AmHelper;
import com.seltatra.gaia.server.am.BroadcastDispatcher;
import com.seltatra.gaia.server.callback.IAppObserver;
import com.seltatra.gaia.server.pm.PackageCenter;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageParserG;
import com.seltatra.gaia.server.pm.PackageRegistry;
import com.seltatra.gaia.server.pm.PackageSettingG;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide singleton built in the static block; AppManager calls from clients land on the
 * instance returned by getInstance.
 */
public class GaiaAppManagerService extends AppManager.Stub {

	private static final String logTag;
	private static final GaiaAppManagerService instance;

	private final PackageRegistry packageRecords;
	/**
	 * Latest AppProceedInfo per package name, replaced by each new install or uninstall; guarded
	 * by its own monitor, because a plain HashMap is read by registerCallback while install
	 * threads write to it.
	 */
	private final Map<String, AppProceedInfo> proceedInfos;
	private final AmHelper amHelper;
	// lock for PKG install / update / uninstall
	private final Map<String, Object> pkgLocks;
	/**
	 * One GInstallProgress per package name, created on the first install and then reset and
	 * reused, so getInstallProgress keeps returning the same object across later installs.
	 */
	private final ConcurrentMap<String, GInstallProgress> installProgresses;
	/**
	 * Observers told about the start and end of each install or uninstall; each broadcast over it
	 * holds the list's own monitor, so broadcasts never overlap.
	 */
	private RemoteCallbackList<IAppObserver> callbacks;

	/**
	 * Every map and the callback list start empty; packageRecords is the shared registry
	 * singleton, not a private copy.
	 */
	private GaiaAppManagerService() {
		amHelper = new AmHelper();
		packageRecords = PackageRegistry.getInstance();
		proceedInfos = new HashMap<>();
		pkgLocks = new HashMap<>();
		installProgresses = new ConcurrentHashMap<>();
		callbacks = new RemoteCallbackList<>();
	}

	public static GaiaAppManagerService getInstance() {
		return instance;
	}

	/**
	 * Goes through getInstance, so the static block has already built the singleton by the time
	 * amHelper is initialised.
	 */
	public static void init(Context context) {
		getInstance().initAmHelper(context);
	}

	/**
	 * The context argument is not used; only amHelper.init runs.
	 */
	private void initAmHelper(Context context) {
		amHelper.init();
	}

	/**
	 * Fills the shared registry with what it stores; PackageCenter lookups elsewhere in this class
	 * read from that registry.
	 */
	public void scanApps() {
		Logger.debug(logTag, "scanApps start ");
		packageRecords.load();
		Logger.debug(logTag, "scanApps over ");
	}

	/**
	 * Returns one lock object per package name, creating it the first time, so the same package is
	 * never installed and uninstalled at once while different packages proceed in parallel. The
	 * map itself is guarded because two callers may ask for a new name together; entries are never
	 * removed.
	 */
	private Object getPkgLock(String pkgName) {
		synchronized (pkgLocks) {
			Object lock = pkgLocks.get(pkgName);
			if (lock == null) {
				lock = new Object();
				pkgLocks.put(pkgName, lock);
			}
			return lock;
		}
	}

	private void putProceedInfo(String pkgName, AppProceedInfo proceedInfo) {
		synchronized (proceedInfos) {
			proceedInfos.put(pkgName, proceedInfo);
		}
	}

	@Override
	public void reinstallAll() {
		// Each stored package is reinstalled on its own background thread, so this returns before
		// any reinstall finishes; installs of the same package still wait on each other through
		// getPkgLock.
		for (PackageSettingG pkgSetting : PackageCenter.get().getAllSettings()) {
			rescanPackage(pkgSetting);
		}
	}

	private void rescanPackage(final PackageSettingG pkgSetting) {
		new Thread() {
			@Override
			public void run() {
				// Flag 8 is added on top of the package defaults; on an existing package
				// installPackage then skips the flag 2 cancel and the flag 4 version check, and
				// parseApk keeps the app directory.
				int flags = PackageFlags.defaultInstallFlags(pkgSetting.packageName);
				flags |= 8;

				// The stored apkPath is used as the source, and the result is discarded: failures
				// are only logged through the session.
				installPackage(pkgSetting.apkPath, flags);
			}
		}.start();
	}

	@Override
	public AppProceedInfo installPackage(final String sourceApkPath, int flags) {
		// Action starts as 1 and is changed to 2 below when the package already exists; early
		// returns before putProceedInfo are never recorded in proceedInfos or sent to observers.
		AppProceedInfo proceedInfo = new AppProceedInfo(1, -1, sourceApkPath);
		if (sourceApkPath == null) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkPath == NULL");
		}

		// Checks run from cheapest to costliest: null path, then existence, file type and read
		// access, and only then parsing of the base info.
		File sourceFile = new File(sourceApkPath);
		if (!sourceFile.exists()) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkPath not exist");
		} else if (!sourceFile.isFile()) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkPath is not file");
		} else if (!sourceFile.canRead()) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkFile not readable");
		}

		ApkInfo apkInfo = ApkInfo.getApkInfo(sourceApkPath);
		if (apkInfo == null) {
			return proceedInfo.make(AppProceedInfo.Code.APK_INVALID, "apkFile extract baseInfo failed");
		}
		Logger.info(logTag, "install apkInfo: %s", apkInfo);

		// Everything from here to the end of the install holds this package's lock, including
		// nested installs of required packages started from parseApk; Java monitors are reentrant,
		// so a nested install of the same name does not block itself.
		synchronized (getPkgLock(apkInfo.pkgName)) {
			apkInfo.ensureCached();

			proceedInfo.setApkInfo(apkInfo);
			// The existing package decides the branch: none gives action 1, flag 8 gives an update
			// without the cancel and version checks, and any other flags give an update that may
			// still be cancelled.
			PackageG oldPackage = PackageCenter.get().getPackage(apkInfo.pkgName);
			// new package installation
			if (oldPackage == null) {
				proceedInfo.action = 1;
			} else if ((flags & 8) != 0) {
				proceedInfo.action = 2;

				// consistency check
				if (!oldPackage.packageName.equals(apkInfo.pkgName)) {
					return proceedInfo.make(AppProceedInfo.Code.FAIL, "Weird inconsistent packageName('"
							+ oldPackage.packageName + "' vs '" + apkInfo.pkgName + "') for package: " + apkInfo.apkPath);
				}
			} else {
				proceedInfo.action = 2;

				// With flag 2 set an existing package is left alone and the result is CANCEL
				// rather than a failure.
				if ((flags & 2) != 0) {
					return proceedInfo.make(AppProceedInfo.Code.CANCEL, "cancel updating due to TERMINATE_IF_EXIST");
				}

				// consistency check
				if (!oldPackage.packageName.equals(apkInfo.pkgName)) {
					return proceedInfo.make(AppProceedInfo.Code.FAIL, "Weird inconsistent packageName('"
							+ oldPackage.packageName + "' vs '" + apkInfo.pkgName + "') for package: " + apkInfo.apkPath);
				}

				// With flag 4, an APK whose version compares equal to or older than the installed
				// one is refused; compareVersion >= 0 covers both, so reinstalling the same
				// version returns UPDATE_NO_NEED.
				if ((flags & 4) != 0) {
					if (oldPackage.compareVersion(apkInfo.getPackageInfo()) >= 0) {
						return proceedInfo.make(AppProceedInfo.Code.UPDATE_NO_NEED, "cancel updating due to version not newer");
					}
				}
			}

			// Recorded only after all early checks pass, so observers that register later see only
			// installs that really started.
			putProceedInfo(apkInfo.pkgName, proceedInfo);

			GInstallProgress installProgress = installProgresses.get(apkInfo.pkgName);
			if (installProgress == null) {
				installProgress = new GInstallProgress();
				installProgress.setPkgName(apkInfo.pkgName);
				installProgresses.put(apkInfo.pkgName, installProgress);
			} else {
				installProgress.reset();
			}

			// unload the old package
			if (oldPackage != null) {
				packageRecords.unloadPackage(oldPackage.packageName);
			}

			// oldPackage is kept on the session so saveInstall can reuse its PackageSettingG and
			// first install time.
			InstallSession session = new InstallSession(apkInfo, flags, proceedInfo, installProgress);
			session.oldPackage = oldPackage;

			// Failures inside the stages end the session and come back in proceedInfo; only an
			// unexpected Throwable reaches here, and it is reported and rethrown to the caller as
			// a RuntimeException.
			try {
				performInstall(session, true);
			} catch (Throwable th) {
				Logger.error(logTag, "install ", th);
				ErrorReporter.get().report(th, apkInfo.pkgName, ClientEnvironment.get().getProcessName(), "INSTALL_FAILED", null);
				throw new RuntimeException(th);
			}

			return session.proceedInfo;
		}
	}

	/**
	 * Runs the install stages in a fixed order, each given its own slice of the progress bar;
	 * after every stage isEnded is checked, so the first fail stops the rest and its code stays in
	 * proceedInfo.
	 */
	private void performInstall(InstallSession session, boolean notify) {
		session.begin("installPackageAsFirstUser performance", 0, notify);
		session.progress.setProgresses(0, 0.1f, 20000, true);

		Logger.warn(logTag, new Object[]{"installPackageAsFirstUser path: ", session.apkInfo.apkPath, " dependsSystem:",
			session.hasFlag(32)});
		parseApk(session);
		if (session.isEnded()) {
			return;
		}

		Logger.verbose(logTag, "pkg:%s versionName:%s versionCode:%s", session.parsedPackage.packageName, session.parsedPackage
			.mVersionName, session.parsedPackage.mVersionCode);

		session.logStep("install(" + session.apkInfo.pkgName + ") prepare OK using: ");

		// dependSystem is known only after parseApk, which is why this split is computed here: a
		// package that uses the system APK copies no libraries, so 0.1 to 0.4 is spent almost at
		// once.
		float progressStart = session.dependSystem ? 0.4f : 0.15f;
		session.progress.setProgresses(0.1f, progressStart, 10000L, true);

		// copy libraries
		copyLibraries(session);
		if (session.isEnded()) {
			return;
		}
		session.logStep("install(" + session.apkInfo.pkgName + ") copy libraries OK using: ");

		// copy files
		session.progress.setProgresses(progressStart, 0.4f, 0, true);
		copyPackageFiles(session, progressStart, 0.4f);
		if (session.isEnded()) {
			return;
		}
		session.logStep("install(" + session.apkInfo.pkgName + ") copy files OK using: ");

		// generate optimized files
		long maxOatTime = session.dexSize / (8 * 75L);
		if (maxOatTime < 60000) {
			maxOatTime = 60000;
		}

		session.progress.setProgresses(0.4f, 0.9f, maxOatTime, true);
		generateOat(session);
		if (session.isEnded()) {
			return;
		}
		session.logStep("install(" + session.apkInfo.pkgName + ") generate oat-files OK using: ");

		session.progress.setProgresses(0.9f, 0.95f, 10000, true);
		// save install
		saveInstall(session);
		if (session.isEnded()) {
			return;
		}
		session.logStep("install(" + session.apkInfo.pkgName + ") save package OK using: ");

		// The bar is pinned to 1.0 before succeed so pollers never see an ended install short of
		// completion.
		session.progress.setProgresses(1.00f, 1.00f, 0L, true);

		// broadcast ACTION_PACKAGE_ADDED to app
		session.succeed();

		// The PACKAGE_ADDED broadcast and the account refresh happen only on success, after the
		// registry already holds the package.
		sendPackageAdded(session.apkInfo.pkgName);
		if (AccountHelper.get() != null) {
			AccountHelper.get().refresh((String) null);
		}
	}

	/**
	 * Fills the session with everything later stages need: the parsed package, provider URI,
	 * directories, whether the system APK is used, the pathMap of files to copy, the dex files to
	 * optimise, and any needed libraries and related packages. Every failure path calls
	 * session.fail and returns at once.
	 */
	private void parseApk(InstallSession session) {
		// collect source data
		session.parsedPackage = null;
		try {
			session.parsedPackage = PackageParserG.parse(session.apkInfo);
		} catch (Throwable th) {
			Logger.warn(logTag, th);
			session.fail(AppProceedInfo.Code.APK_INVALID, "apkFile parse failed: " + th.getMessage());
			return;
		}
		if ((session.parsedPackage == null) || (session.parsedPackage.packageName == null)) {
			session.fail(AppProceedInfo.Code.APK_INVALID, "apkFile parse failed");
			return;
		}

		// consistency check
		if (session.oldPackage != null && !session.parsedPackage.packageName.equals(session.apkInfo.pkgName)) {
			session.fail(AppProceedInfo.Code.FAIL, "Weird inconsistent packageName('" + session.parsedPackage.packageName
				+ "' vs '" + session.apkInfo.pkgName + "') for package: " + session.apkInfo.apkPath);
			return;
		}

		// kill running clients if needed
		if (session.proceedInfo.action == 2) {
			// Action 2 means a package with this name already existed, so its running processes
			// are stopped before its files change.
			BroadcastDispatcher.get().killApp(session.apkInfo.pkgName, -1);
		}

		// create data
		session.apkFile = new File(session.apkInfo.apkPath);
		session.abiHelper = NativeLibraryHelperCompat.createAbiHelper(session.parsedPackage.packageName, session.apkInfo);

		// A null URI means no helper that can host these ABIs is present, so the install cannot go
		// on.
		session.providerUri = chooseProviderUri(session.apkInfo.pkgName, session.abiHelper.getSupportedAbis());
		if (session.providerUri == null) {
			session.fail(AppProceedInfo.Code.HELPER_NO_INSTALL, "helper not been installed");
			return;
		}

		// use32bit is true only when the chosen URI equals MIRROR_URI; it then selects mirror-side
		// paths in every resolve call and file operation below.
		session.use32bit = session.providerUri.equals(Gaia32bit64bitProvider.MIRROR_URI);
		if (session.use32bit && !ClientComponentInstaller.isHelperStartable()) {
			session.fail(AppProceedInfo.Code.HELPER_NO_REL_START, "helper can not been start by other");
			return;
		}

		//create dir for data
		session.appDir = AppPathProvider.appDir(session.parsedPackage.packageName).resolve(session.use32bit);
		session.libDir = new GFile(session.appDir, "lib");
		// On ART the native libraries go one level deeper, into a folder named after the primary
		// ABI.
		if (SdkCompat.isArtRuntime()) {
			session.libDir = new GFile(session.libDir, session.abiHelper.getPrimaryAbiDirName());
		}

		try {
			if (session.proceedInfo.action == 2) {
				// Flag 8 keeps the existing app directory; any other update wipes it before the
				// directories are made again.
				if (session.hasFlag(8)) {
					Logger.verbose(logTag, "pkg(%s) reinstall skip delete app dir", session.apkInfo.pkgName);
				} else {
					FileCompat.deleteDir(session.appDir, session.use32bit);
					session.apkInfo.ensureCached();
				}
			}

			FileCompat.mkdirs(session.appDir, 0755, session.use32bit);
			FileCompat.mkdirs(session.libDir, 0755, session.use32bit);
		} catch (IOException ioe) {
			Logger.error(logTag, "mkdirs failed", ioe);
			session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "mkdirs failed");
			ErrorReporter.get().report(new RuntimeException("mkdirs failed", ioe), session.parsedPackage.packageName,
				"supervisor", "INSTALL_FAIL", null);
			return;
		}

		//prepare
		boolean runtimeARTSupport = SdkCompat.isArtRuntime();
		boolean hasDex = DexUtils.apkHasDex(session.apkInfo);
		// dependSystem ends up true only when flag 32 is set, the package is also installed in the
		// system, and the APK holds library folders for its ABIs.
		boolean dependSystem = ClientEnvironment.get().isInstalledInSystem(session.parsedPackage.packageName);

		session.hasDexExt = false;
		session.dependSystem = session.hasFlag(32);
		session.dependSystem = session.dependSystem && dependSystem;

		Logger.verbose(logTag, "chkDexExist: %s", hasDex);

		ApkClassInfo apkClassInfo = null;
		if (session.dependSystem) {
			apkClassInfo = ApkClassInfo.load(session.apkFile);
			if (!hasAbiDirs(apkClassInfo, session.abiHelper)) {
				session.dependSystem = false;
			}
		}

		// An APK without its own dex must be usable another way: through the system copy if its
		// ABI folders exist, or on ART through an extracted dex written to the OAT cache; without
		// ART and without those folders the install fails.
		if (!hasDex && !session.dependSystem) {
			if (apkClassInfo == null) {
				apkClassInfo = ApkClassInfo.load(session.apkFile);
			}

			if (!apkClassInfo.hasClasses()) {
				String msg = "No classes found in any readable file for pre-optimized app(" + session.apkInfo.pkgName + ").";
				session.fail(AppProceedInfo.Code.OAT_NO_READABLE, msg);
				ErrorReporter.get().report(new RuntimeException(msg), session.parsedPackage.packageName, "supervisor", "INSTALL_PRE_BUILD", null);

				return;
			}

			if (hasAbiDirs(apkClassInfo, session.abiHelper)) {
				session.dependSystem = true;
			} else if (!runtimeARTSupport) {
				String msg = "Can not get classes from any readable file for pre-optimized app(" + session.apkInfo.pkgName + ").";
				session.fail(AppProceedInfo.Code.OAT_NO_READABLE, msg);
				ErrorReporter.get().report(new RuntimeException(msg), session.parsedPackage.packageName, "supervisor", "INSTALL_PRE_BUILD", null);

				return;
			} else {
				// Any old cached file is deleted first, so writeExtDex starts from an empty file.
				GFile cacheOatPath = AppPathProvider.oatCache(session.apkInfo.pkgName);
				FileUtils.delete(cacheOatPath);
				try {
					FileUtils.prepareFile(cacheOatPath);
					// hasDexExt is true only if writeExtDex reports that it wrote dex data; only
					// then is oatFile added to dexFiles below.
					session.hasDexExt = OatUtils.writeExtDex(cacheOatPath.getAbsolutePath(), apkClassInfo.getDexEntries());
					session.oatFile = cacheOatPath.resolve(session.use32bit);
					FileUtils.chmod(cacheOatPath.getAbsolutePath(), 0755);

					// The cache is written on the local side, so a mirror install must also copy
					// it into the mirror.
					if (session.use32bit) {
						FileCompat.syncToMirror(cacheOatPath, null);
					}
				} catch (DiskNoSpaceException e) {
					Logger.error(logTag, "No enough space left on disk.", e);
					session.fail(AppProceedInfo.Code.DISK_NO_SPACE, "No enough space left on disk.");
					return;
				} catch (Throwable t) {
					String msg = "Failed to get classes from any readable file for pre-optimized app(" + session.apkInfo.pkgName + ").";
					Logger.error(logTag, msg, t);
					session.fail(AppProceedInfo.Code.FILE_OP_ERROR, msg);
					ErrorReporter.get().report(new RuntimeException(msg, t), session.parsedPackage.packageName,
						"supervisor", "INSTALL_PRE_BUILD", null);
					return;
				}
			}
		}

		// These fields are reset each run, so a session never keeps paths from an earlier attempt.
		session.mirrorApk = null;
		session.splitPaths = null;
		session.pathMap = new HashMap<>();
		session.totalSize = 0;
		session.dexFiles = new LinkedList<>();
		session.dexSize = 0;
		if (!session.dependSystem) {
			session.mirrorApk = AppPathProvider.baseApk(session.apkInfo.pkgName).resolve(session.use32bit);
			session.splitPaths = new LinkedList<>();

			// With flag 8 nothing is put in pathMap; if the source APK is not already the mirror
			// APK, the whole source folder is synced instead in copyPackageFiles.
			if (session.hasFlag(8)) {
				if (!session.apkFile.equals(session.mirrorApk)) {
					session.reinstallMirror = true;
					Logger.verbose(logTag, "pkg(%s) reinstallMirror", session.apkInfo.pkgName);
				}
			} else {
				session.pathMap.put(session.apkFile.getAbsolutePath(), session.mirrorApk.getAbsolutePath());
			}

			// totalSize counts the base APK and every kept split even when pathMap stays empty, so
			// progress fractions always use the full size.
			session.totalSize += session.apkFile.length();
			// The base APK is optimised from its mirror copy; with no dex of its own, the
			// extracted OAT cache file is used if one was written, and otherwise nothing is added.
			if (hasDex) {
				session.dexFiles.add(session.mirrorApk.getAbsolutePath());
				session.dexSize += session.apkFile.length();
			} else if (session.hasDexExt) {
				session.dexFiles.add(session.oatFile.getAbsolutePath());
				session.dexSize += session.oatFile.length();
			}

			if (session.parsedPackage.splitCodePaths != null) {
				for (String srcSplitPath : session.parsedPackage.splitCodePaths) {
					File srcSplitFile = new File(srcSplitPath);
					// Split paths that are missing or are directories are skipped silently, so
					// they are neither copied nor saved in splitPaths.
					if (!srcSplitFile.exists() || srcSplitFile.isDirectory()) {
						continue;
					}

					File splitFile = AppPathProvider.splitApk(session.apkInfo.pkgName, srcSplitFile.getName()).resolve(session.use32bit);
					session.splitPaths.add(splitFile.getAbsolutePath());

					// copy files
					if (!session.hasFlag(8)) {
						session.pathMap.put(srcSplitPath, splitFile.getAbsolutePath());
					}

					session.totalSize += srcSplitFile.length();
					if (DexUtils.fileHasDex(srcSplitFile)) {
						session.dexFiles.add(splitFile.getAbsolutePath());
						session.dexSize += srcSplitFile.length();
					}
				}
			}
		} else {
			// A package that uses the system APK keeps its source paths and copies nothing:
			// pathMap and dexFiles stay empty.
			session.mirrorApk = new GFile(session.apkFile.getAbsolutePath());
			if (session.parsedPackage.splitCodePaths != null) {
				session.splitPaths = Arrays.asList(session.parsedPackage.splitCodePaths);
			} else {
				session.splitPaths = new LinkedList<>();
			}
		}

		// A required library that fails to install fails the whole install.
		if (session.parsedPackage.usesLibraries != null) {
			for (String lib : session.parsedPackage.usesLibraries) {
				try {
					PackageCenter.installLibrary(lib, session.use32bit);
				} catch (DiskNoSpaceException e) {
					Logger.error(logTag, "No enough space left on disk.", e);
					session.fail(AppProceedInfo.Code.DISK_NO_SPACE, "No enough space left on disk.");
					return;
				} catch (Throwable th) {
					String msg = "install used library(" + lib + ") failed";
					Logger.error(logTag, msg, th);
					session.fail(AppProceedInfo.Code.USE_LIBRARY_INSTALL_FAIL, msg);
					ErrorReporter.get().report(new RuntimeException(msg, th), session.parsedPackage.packageName, "supervisor",
						"INSTALL", null);

					return;
				}
			}
		}

		if (session.parsedPackage.usesLibrariesOptional != null) {
			for (Iterator<String> iter = session.parsedPackage.usesLibrariesOptional.iterator(); iter.hasNext(); ) {
				String lib = iter.next();
				try {
					PackageCenter.installLibrary(lib, session.use32bit);
				} catch (DiskNoSpaceException e) {
					Logger.error(logTag, "No enough space left on disk.", e);
					session.fail(AppProceedInfo.Code.DISK_NO_SPACE, "No enough space left on disk.");
					return;
				} catch (Throwable th) {
					String msg = "install used library(" + lib + ")(optional) failed";
					Logger.error(logTag, msg);
					// An optional library that fails is removed from the parsed package, so the
					// saved package does not list it; only a full disk still fails the install.
					iter.remove();
				}
			}
		}

		// Each required package is installed from its system APK path with its default flags, as a
		// nested installPackage call; one that the system lacks is logged and skipped.
		List<String> pkgList = AppFilter.getRequiredPackages(session.parsedPackage);
		if (pkgList.size() > 0) {
			PackageManager pm = ClientEnvironment.get().getPackageManager();
			for (String pkgName : pkgList) {
				try {
					AppProceedInfo appInfo = installPackage(
						PackageFlags.sourceApkPath(pm.getPackageInfo(pkgName, 0).applicationInfo),
						PackageFlags.defaultInstallFlags(pkgName));
					if (appInfo.isFailed()) {
						String msg = "related app(" + pkgName + ") install failed: " + appInfo.msg;
						Logger.error(logTag, msg, new RuntimeException(msg));

						// A failed install of this one hard-coded package is tolerated, and the
						// loop moves on to the next required package.
						if ("com.google.android.gms".equals(pkgName)) {
							continue;
						}

						session.fail(AppProceedInfo.Code.REL_APP_INSTALL_FAIL, msg);
						return;
					}
				} catch (PackageManager.NameNotFoundException e) {
					String msg = "related app(" + pkgName + ") not exist in system, skip";
					Logger.error(logTag, msg);
				}
			}
		}

		Logger.info(logTag, "package(%s) dependSystem=%s hasExtDex=%s installToMirror=%s, dexFiles=%s", session.parsedPackage
			.packageName, session.dependSystem, session.hasDexExt, session.use32bit, session.dexFiles);
	}

	/**
	 * Native libraries are copied only when the app does not use the system APK; the copy runs as
	 * a ChkInstallCopyLibraries through the provider chosen in parseApk.
	 */
	private void copyLibraries(InstallSession session) {
		if (!session.dependSystem) {
			ChkInstallCopyLibraries.exec(session);
		}
	}

	/**
	 * Copies each pathMap entry and gives each file a share of the progress range equal to its
	 * share of totalSize; the map is a HashMap, so the copy order is not fixed.
	 */
	private void copyPackageFiles(final InstallSession session, final float progressStart, final float progressEnd) {
		final float progressRange = progressEnd - progressStart;
		long finishedSize = 0;

		for (Map.Entry<String, String> entry : session.pathMap.entrySet()) {
			File from = new File(entry.getKey());
			File dest = new File(entry.getValue());
			long fileSize = from.length();
			// With range 0.25 from 0.15, totalSize 100 MB, 20 MB already copied and a 40 MB file,
			// this file runs from 0.15 + 20*0.25/100 = 0.2 to 0.2 + 40*0.25/100 = 0.3.
			float singleProgressStart = progressStart + (finishedSize * progressRange / session.totalSize);
			float singleProgressEnd = singleProgressStart + (fileSize * progressRange / session.totalSize);
			try {
				copyFileWithProgress(from, dest, session.progress, singleProgressStart, singleProgressEnd, session.use32bit);

				FileCompat.chmod(dest, 0755, false, session.use32bit);
				// finishedSize grows only after a file is both copied and set to 0755, so the next
				// file's slice starts where this one's ended.
				finishedSize += fileSize;
			} catch (IOException e) {
				if (e instanceof DiskNoSpaceException) {
					Logger.error(logTag, "No enough space left on disk.", e);
					session.fail(AppProceedInfo.Code.DISK_NO_SPACE, "No enough space left on disk.");
					return;
				} else {
					Logger.error(logTag, "Unable to copy the package file.", e);
					session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to copy the package file.");
					return;
				}
			}
		}

		// Set in parseApk only for flag 8 reinstalls whose source APK is not the mirror APK; the
		// whole source folder is then synced instead of copied file by file.
		if (session.reinstallMirror) {
			try {
				ProgressCallback<Long> callback = new ProgressCallback<Long>() {
					private long finishedSize = 0;

					@Override
					public void onProgress(Long fileSize) {
						finishedSize += fileSize;
						session.progress.setProgress(progressStart + (finishedSize * progressRange / session.totalSize));
					}
				};

				// The sync runs toward the side the package is installed on: into the mirror for
				// 32-bit installs, otherwise out of it.
				if (session.use32bit) {
					FileCompat.syncToMirror(new File(session.apkFile.getParent()), callback);
				} else {
					FileCompat.syncFromMirror(new File(session.apkFile.getParent()), callback);
				}
			} catch (IOException e) {
				if (e instanceof DiskNoSpaceException) {
					Logger.error(logTag, "No enough space left on disk.", e);
					session.fail(AppProceedInfo.Code.DISK_NO_SPACE, "No enough space left on disk.");
					return;
				} else {
					Logger.error(logTag, "Unable to copy the package file.", e);
					session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to copy the package file.");
					return;
				}
			}
		}
	}

	/**
	 * Optimises each dex file for the primary ABI only; the first failure ends the session, and
	 * the OAT path is attached to the error report.
	 */
	private void generateOat(InstallSession session) {
		String supportedAbi = session.abiHelper.getPrimaryAbi();
		for (String dex : session.dexFiles) {
			File dexFile = new File(dex);
			String oatFileName = OatUtils.getOatPath(dexFile, session.parsedPackage.packageName, supportedAbi);
			try {
				OatUtils.generateOat(dexFile, oatFileName, supportedAbi, session.use32bit);
			} catch (Throwable th) {
				String msg = "generate optimized file(" + oatFileName + ") failed";
				Logger.error(logTag, msg, th);

				session.fail(AppProceedInfo.Code.OAT_GEN_FAIL, "Generate optimized apk failed.");
				Bundle reportBundle = new Bundle();
				reportBundle.putString("odex-path", oatFileName);
				ErrorReporter.get().report(th, session.parsedPackage.packageName, "supervisor", "INSTALL", reportBundle);
				return;
			}
		}
	}

	/**
	 * Saves the finished install to the registry; it ends the session only on failure, and success
	 * is marked later by performInstall.
	 */
	private void saveInstall(InstallSession session) {
		// clone app files
		if (DuplicateChecker.shouldCloneToMirror(session.apkInfo.pkgName) && ClientEnvironment.get().supportsMirror()) {
			try {
				FileCompat.cloneToMirror(session.mirrorApk, null);
			} catch (IOException e) {
				String msg = "GApp32bit64bitDuplicate for pkg(" + session.apkInfo.pkgName + ") cloneToMirror failed";
				Logger.warn(logTag, e);

				session.fail(AppProceedInfo.Code.FILE_OP_ERROR, msg);
				ErrorReporter.get().report(e, session.parsedPackage.packageName, "supervisor", "INSTALL", null);

				return;
			}
		}

		// The parsed package now records the installed split paths from parseApk in place of the
		// source paths given by the parser.
		session.parsedPackage.splitCodePaths = session.splitPaths.toArray(new String[session.splitPaths.size()]);
		PackageSettingG pkgSetting;

		// An update reuses the old setting object, so firstInstallTime and anything else stored
		// there carry over, and only lastUpdateTime moves forward.
		if (session.oldPackage != null) {
			pkgSetting = session.oldPackage.mPackageSettingG;
			pkgSetting.lastUpdateTime = session.startTime;
		} else {
			pkgSetting = new PackageSettingG();
			pkgSetting.firstInstallTime = session.startTime;
			pkgSetting.lastUpdateTime = session.startTime;
		}

		session.parsedPackage.mPackageSettingG = pkgSetting;

		pkgSetting.splitCodePaths = session.splitPaths.toArray(new String[session.splitPaths.size()]);
		pkgSetting.packageName = session.parsedPackage.packageName;
		pkgSetting.apkPath = session.mirrorApk.getAbsolutePath();
		pkgSetting.libPath = session.libDir.getAbsolutePath();
		pkgSetting.primaryAbi = session.abiHelper.getPrimaryAbi();
		pkgSetting.supportedAbis = session.abiHelper.getSupportedAbis();
		pkgSetting.secondaryAbi = session.abiHelper.getSecondaryAbi();
		pkgSetting.runningAbi = pkgSetting.primaryAbi;
		pkgSetting.dependSystem = session.dependSystem;
		pkgSetting.useSystemApk = session.dependSystem;
		pkgSetting.useSystemOat = session.dependSystem;
		pkgSetting.hasDexExt = session.hasDexExt;
		// The appId comes from the uid that amHelper assigns to the parsed package.
		pkgSetting.appId = GaiaUserHandle.getVappId(amHelper.assignUid(session.parsedPackage));
		pkgSetting.dexFilePaths = new String[session.dexFiles.size()];

		pkgSetting.launchable = session.parsedPackage.isLaunchable();

		// Paths are stored in canonical form; index moves only after a path is stored, and any
		// failure ends the save before the registry is touched.
		int index = 0;
		for (String dexFile : session.dexFiles) {
			try {
				pkgSetting.dexFilePaths[index] = new File(dexFile).getCanonicalPath();
				index++;
			} catch (IOException e) {
				String msg = "NEVER HAPPEN: calc canonical path of file(" + dexFile + ") failed";
				Logger.error(logTag, msg, e);

				session.fail(AppProceedInfo.Code.FAIL, msg);
				ErrorReporter.get().report(new RuntimeException(msg, e), session.parsedPackage.packageName, "supervisor",
					"INSTALL", null);

				return;
			}
		}

		// Until this call succeeds nothing is saved, even though files were already copied and
		// optimised.
		try {
			packageRecords.installPackage(session.parsedPackage);
		} catch (IOException e) {
			if (e instanceof DiskNoSpaceException) {
				Logger.error(logTag, "No enough space left on disk.", e);
				session.fail(AppProceedInfo.Code.DISK_NO_SPACE, "No enough space left on disk.");
			} else {
				Logger.error(logTag, "Unable to save installed package info.", e);
				session.fail(AppProceedInfo.Code.FILE_OP_ERROR, "Unable to save installed package info.");
			}
		}
	}

	/**
	 * Maps copy progress inside one file onto progressStart..progressEnd: a 10 MB file in 0.2..0.3
	 * reports 0.25 once 5 MB are copied.
	 */
	private void copyFileWithProgress(final File srcFile, final File destFile, final GInstallProgress progress, final float
		progressStart, final float progressEnd, boolean use32bit) throws IOException {
		Logger.verbose(logTag, "copy file '%s' to '%s'", srcFile.getAbsolutePath(), destFile.getAbsolutePath());
		final float progressRange = progressEnd - progressStart;
		final long fileSize = srcFile.length();

		FileCompat.copy(srcFile, destFile, new ProgressCallback<Long>() {
			private long finishedSize = 0;

			@Override
			public void onProgress(Long copySize) {
				finishedSize += copySize;
				progress.setProgress(progressStart + (progressRange * finishedSize / fileSize));
			}
		}, use32bit);
	}

	/**
	 * True when the APK has a library folder for the primary ABI and, if a secondary ABI exists,
	 * for that one too.
	 */
	private boolean hasAbiDirs(ApkClassInfo apkClassInfo, NativeLibraryHelperCompat.ABIHelper abiHelper) {
		return apkClassInfo.hasAbiDir(abiHelper.getPrimaryAbiDirName())
			&& (abiHelper.getSecondaryAbi() == null || apkClassInfo.hasAbiDir(abiHelper.getSecondaryAbiDirName()));
	}

	/**
	 * Picks the provider that will host the install by checking in order: the duplicate-app list,
	 * helper mode, a need for 64-bit, and finally the local provider. A null result means the
	 * needed helper is missing.
	 */
	@SuppressWarnings("ConstantConditions")
	private Uri chooseProviderUri(String sourcePkg, String[] abis) {
		if (DuplicateChecker.isDuplicateApp(sourcePkg)) {
			return Gaia32bit64bitProvider.DUPLICATE_URI;
		} else if (LogTags.helperMode) {
			if (!NativeLibraryHelperCompat.supports32bitOnly(abis)) {
				return Gaia32bit64bitProvider.HELPER64_URI;
			} else {
				return null;
			}
		} else if (NativeLibraryHelperCompat.requires64bit(abis)) {
			return ClientComponentInstaller.get().isPackageInstalled("com.app.hider.master.vault.dialer.helper64") ? Gaia32bit64bitProvider
				.HELPER64_URI : null;
		} else {
			return Gaia32bit64bitProvider.LOCAL_URI;
		}
	}

	@Override
	public synchronized boolean uninstallPackage(String pkgName) {
		PackageSettingG pkgSetting = PackageCenter.get().getSetting(pkgName);
		if (pkgSetting == null) {
			return false;
		}

		// try waiting latest action on package to finish
		synchronized (getPkgLock(pkgName)) {
			uninstallPackageLocked(pkgSetting, true);
			return true;
		}
	}

	/**
	 * Caller must hold the package lock. The outcome goes into an action 3 AppProceedInfo, and the
	 * finally block makes sure observers get the end event whenever they got the start.
	 */
	private void uninstallPackageLocked(PackageSettingG pkgSetting, boolean notify) {
		Logger.verbose(logTag, "uninstallPackageLocked with pkg(%s)", pkgSetting.packageName);
		AppProceedInfo appInfo = new AppProceedInfo(3, -1, pkgSetting
			.apkPath);
		appInfo.setApkInfo(new ApkInfo(pkgSetting.packageName, pkgSetting.apkPath, pkgSetting.splitCodePaths));

		putProceedInfo(pkgSetting.packageName, appInfo);

		if (notify) {
			broadcastProceedStart(appInfo);
		}

		try {
			packageRecords.uninstallPackage(pkgSetting.packageName);
			// PACKAGE_REMOVED and the account refresh run only if the registry removal did not
			// throw.
			sendPackageRemoved(pkgSetting.packageName);
			if (AccountHelper.get() != null) {
				AccountHelper.get().refresh((String) null);
			}

			appInfo.success();
		} catch (Throwable th) {
			Logger.warn(logTag, th);
			appInfo.make(AppProceedInfo.Code.FAIL, "Weired fail to uninstall package(" + pkgSetting.packageName + "): " +
				th.getMessage());
		} finally {
			if (notify) {
				broadcastProceedEnd(appInfo);
			}
		}
	}

	@Override
	public boolean isAppLaunchable(String pkgName) {
		PackageSettingG pkgSetting = PackageCenter.get().getSetting(pkgName);
		return pkgSetting != null && pkgSetting.launchable;
	}

	@Override
	public int getAppCount() {
		return PackageCenter.get().getCount();
	}

	@Override
	public List<GuestAppInfo> getGuestApps(int vuid) {
		List<PackageSettingG> pkgList = PackageCenter.get().getAllSettings();
		List<GuestAppInfo> appList = new LinkedList<>();
		for (PackageSettingG pkgSetting : pkgList) {
			appList.add(pkgSetting.getAppInfo());
		}

		return appList;
	}

	@Override
	public GuestAppInfo getGuestAppInfo(String pkgName, int vuid) {
		PackageSettingG pkgSettings = PackageCenter.get().getSetting(pkgName);
		return pkgSettings == null ? null : pkgSettings.getAppInfo();
	}

	@Override
	public boolean isAppInstalled(String pkgName) {
		// A null name is answered false at once instead of being passed to PackageCenter.
		return pkgName != null && PackageCenter.get().isLoaded(pkgName);
	}

	@Override
	public int[] getAppUids(String pkgName) {
		PackageSettingG pkgSettings = PackageCenter.get().getSetting(pkgName);
		// An unknown package gets an empty array, never null.
		return pkgSettings == null ? (new int[0]) : pkgSettings.getVuserIds();
	}

	/**
	 * Counts down from the number beginBroadcast returns; a RemoteException from one observer is
	 * logged and the rest are still called, and finishBroadcast must always follow beginBroadcast.
	 */
	private void broadcastProceedStart(AppProceedInfo proceedInfo) {
		synchronized (callbacks) {
			for (int i = callbacks.beginBroadcast(); i > 0; ) {
				try {
					callbacks.getBroadcastItem(--i).onProceedStart(proceedInfo);
				} catch (RemoteException e) {
					Logger.warn(logTag, e);
				}
			}
			callbacks.finishBroadcast();
		}
	}

	private void broadcastProceedEnd(AppProceedInfo proceedInfo) {
		synchronized (callbacks) {
			for (int i = callbacks.beginBroadcast(); i > 0; ) {
				try {
					callbacks.getBroadcastItem(--i).onProceedEnd(proceedInfo);
				} catch (RemoteException e) {
					Logger.warn(logTag, e);
				}
			}
			callbacks.finishBroadcast();
		}
	}

	/**
	 * The package: URI carries the name, and the intent goes to every virtual user.
	 */
	private void sendPackageAdded(String pkgName) {
		Intent launchIntent = new Intent(Intent.ACTION_PACKAGE_ADDED);
		launchIntent.setData(Uri.parse("package:" + pkgName));
		BroadcastDispatcher.get().sendBroadcast(launchIntent, GaiaUserHandle.VUSER_ALL);
	}

	private void sendPackageRemoved(String pkgName) {
		Intent launchIntent = new Intent(Intent.ACTION_PACKAGE_REMOVED);
		launchIntent.setData(Uri.parse("package:" + pkgName));
		BroadcastDispatcher.get().sendBroadcast(launchIntent, GaiaUserHandle.VUSER_ALL);
	}

	@Override
	public void registerCallback(IAppObserver callback) {
		synchronized (callbacks) {
			try {
				callbacks.register(callback);
				List<GuestAppInfo> appInfos = getGuestApps(0);
				List<AppProceedInfo> proceedInfos = new LinkedList<>();
				synchronized (this.proceedInfos) {
					for (AppProceedInfo proceedInfo : this.proceedInfos.values()) {
						if (!proceedInfo.isProceeding()) {
							continue;
						}

						proceedInfos.add(proceedInfo);
					}
				}
				callback.onProceedFinished(appInfos, proceedInfos);
			} catch (Throwable th) {
				Logger.warn(logTag, th);
			}
		}
	}

	@Override
	public void unregisterCallback(IAppObserver callback) {
		synchronized (callbacks) {
			try {
				callbacks.unregister(callback);
			} catch (Throwable th) {
				Logger.warn(logTag, th);
			}
		}
	}

	@Override
	public GInstallProgress getInstallProgress(String pkgName) {
		GInstallProgress progress = installProgresses.get(pkgName);
		Logger.verbose(logTag, "install(%s) progress: %s", pkgName, progress);
		return progress;
	}

	@Override
	public int reportInstallProgress(GInstallProgress progress) {
		GInstallProgress curProgress = installProgresses.get(progress.getPkgName());
		if (curProgress != null) {
			curProgress.updProgress(progress);
		}
		return 0;
	}

	static {
		// logTag is assigned before the singleton is built.
		logTag = LogTags.tag(GaiaAppManagerService.class);
		instance = new GaiaAppManagerService();
	}

	/**
	 * State of one install run, shared across the stages of performInstall; each stage reads
	 * fields set by earlier ones, so the stage order must not change.
	 */
	private static class InstallSession {
		public final ApkInfo apkInfo;
		public final int installFlags;
		public final GInstallProgress progress;
		public int mode;
		public PackageG oldPackage;
		public PackageG parsedPackage;
		public AppProceedInfo proceedInfo;
		public boolean use32bit;
		public File apkFile;
		public GFile appDir;
		public GFile libDir;
		public GFile oatFile;
		public NativeLibraryHelperCompat.ABIHelper abiHelper;
		public boolean dependSystem;
		public boolean hasDexExt;
		public long dexSize;
		public List<String> splitPaths;
		public GFile mirrorApk;
		public Map<String, String> pathMap;
		public long totalSize;
		public List<String> dexFiles;
		public Uri providerUri;
		private Stopwatch trace;
		private boolean reinstallMirror = false;
		private long startTime;
		private boolean notifyEnabled;
		private boolean ended;

		public InstallSession(ApkInfo apkInfo, int installFlags, AppProceedInfo proceedInfo, GInstallProgress progress) {
			this.apkInfo = apkInfo;
			this.installFlags = installFlags;
			this.proceedInfo = proceedInfo;
			this.progress = progress;
		}

		/**
		 * Marks the session as running and starts the stopwatch; startTime becomes the
		 * first-install and last-update time stored by saveInstall.
		 */
		private void begin(String desc, int mode, boolean notify) {
			if (notify) {
				getInstance().broadcastProceedStart(proceedInfo);
			}

			this.notifyEnabled = notify;
			ended = false;
			this.mode = mode;
			trace = new Stopwatch(desc);
			startTime = System.currentTimeMillis();
			trace.start();
		}

		/**
		 * The ended guard makes the end broadcast go out at most once, and only if begin was
		 * called with notify; the progress is marked ended in every case.
		 */
		private void finish() {
			if (notifyEnabled && !ended)
				getInstance().broadcastProceedEnd(proceedInfo);
			ended = true;
			progress.setProceedEnd(true);
		}

		public boolean isEnded() {
			return ended;
		}

		public void succeed() {
			proceedInfo.make(AppProceedInfo.Code.SUCCESS, null);
			finish();
		}

		/**
		 * Logged after finish, so proceedInfo.msg already holds failedMsg.
		 */
		public void fail(AppProceedInfo.Code code, String failedMsg) {
			proceedInfo.make(code, failedMsg);
			finish();

			Logger.warn(logTag, "install package(%s) failed: %s", proceedInfo.apkInfo.pkgName, proceedInfo.msg);
		}

		/**
		 * True if any bit of flag is set in the install flags.
		 */
		public boolean hasFlag(int flag) {
			return ((installFlags & flag) != 0);
		}

		/**
		 * Logs the time since the previous lap together with desc.
		 */
		public void logStep(String desc) {
			Logger.debug(logTag, trace.lap(desc).describe());
		}
	}

	/**
	 * Carries libDir and abiHelper as a Parcelable through MirrorRunnable, so the native library
	 * copy can run in the process reached through the session's provider URI.
	 */
	private static class ChkInstallCopyLibraries extends MirrorRunnable {
		/**
		 * Parcelable factory that rebuilds a task from a Parcel through the private Parcel
		 * constructor.
		 */
		public static final Creator<ChkInstallCopyLibraries> CREATOR = new Creator<ChkInstallCopyLibraries>() {
			@Override
			public ChkInstallCopyLibraries createFromParcel(Parcel source) {
				return new ChkInstallCopyLibraries(source);
			}

			@Override
			public ChkInstallCopyLibraries[] newArray(int size) {
				return new ChkInstallCopyLibraries[size];
			}
		};
		private static final String RESULT_MESSAGE = "result_message";
		private GFile libDir;
		private NativeLibraryHelperCompat.ABIHelper abiHelper;

		private ChkInstallCopyLibraries() {
		}

		/**
		 * Reads fields in the same order writeToParcel writes them: the base class data, then
		 * libDir, then abiHelper.
		 */
		private ChkInstallCopyLibraries(Parcel in) {
			super(in);
			libDir = FileUtils.readGFile(in);
			abiHelper = in.readParcelable(NativeLibraryHelperCompat.ABIHelper.class.getClassLoader());
		}

		private static void exec(InstallSession session) {
			ChkInstallCopyLibraries r = new ChkInstallCopyLibraries();
			r.libDir = session.libDir;
			r.abiHelper = session.abiHelper;

			// A negative start result means the run failed; the message the run stored under
			// RESULT_MESSAGE becomes the failure message of the session.
			if (r.start(session.providerUri) < 0) {
				String error = r.getResultBundle().getString(RESULT_MESSAGE);

				session.fail(AppProceedInfo.Code.FILE_OP_ERROR, error);
				ErrorReporter.get().report(new RuntimeException(error), session.parsedPackage.packageName, "supervisor", "INSTALL_FAIL",
					null);
			}
		}

		@Override
		protected void onMirrorRun() {
			int ret = abiHelper.copyNativeLibrary(libDir);
			if (ret < 0) {
				setResultCode(ret);
				getResultBundle().putString(RESULT_MESSAGE, "copy native library failed: " + abiHelper.getError());
				return;
			}

			// fix permission
			try {
				// The parent of libDir and everything under libDir are set to 0755; failure gives
				// result code -1 with the exception message.
				FileUtils.mkdirsWithMode(libDir.getParent(), 0755);
				FileUtils.chmodRecursive(libDir.getAbsolutePath(), 0755, true);
			} catch (IOException e) {
				setResultCode(-1);
				getResultBundle().putString(RESULT_MESSAGE, "fix mode of library failed: " + e.getMessage());
			}
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			FileUtils.writeGFile(dest, libDir);
			dest.writeParcelable(abiHelper, flags);
		}
	}
}
