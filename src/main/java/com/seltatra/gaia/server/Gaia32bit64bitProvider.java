/*
 * Acts as a dispatcher on ContentProvider.call. onCreate stores the instance and fills a map from
 * method name to Callback. call looks up the handler, passes it the caller's extras and a fresh
 * result Bundle, and returns that Bundle. Two authority URIs are defined, one for the main package
 * and one for helper64, and every other URI constant is an alias of one of them. query, getType,
 * insert, update and delete do nothing and return null or 0.
 */
package com.seltatra.gaia.server;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.seltatra.gaia.helper.compat.bit32bit64.MirrorRunnable;
import com.seltatra.gaia.helper.compat.bit32bit64.RecentTasksProvider;
import com.seltatra.gaia.helper.compat.bit32bit64.RunningAppProcessesProvider;
import com.seltatra.gaia.helper.compat.bit32bit64.ServiceMetaDataProviders;
import com.seltatra.gaia.helper.compat.bit32bit64.StubActivityDialogProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge between the main package and the helper64 package: each answers calls on its own
 * authority with the handler named by the method.
 */
public class Gaia32bit64bitProvider extends ContentProvider {

    public static final Uri MAIN_URI = Uri.parse("content://com.app.hider.master.vault.dialer._gaia_32bit_64bit_provider");
    public static final Uri SECONDARY_URI = Uri.parse("content://com.app.hider.master.vault.dialer.helper64._gaia_32bit_64bit_provider");
    public static final Uri LOCAL_URI = MAIN_URI;
    public static final Uri DUPLICATE_URI = MAIN_URI;
    public static final Uri HELPER64_URI = SECONDARY_URI;
    /**
     * Installing into the helper's storage means installing through the helper64 provider.
     */
    public static final Uri MIRROR_URI = HELPER64_URI;

    /**
     * Set only in onCreate, so getInstance returns null until the system has created this provider
     * in the current process.
     */
    private static Gaia32bit64bitProvider sInstance;

    /**
     * Filled once in onCreate and afterwards only read by call.
     */
    private final Map<String, Callback> callbacks = new HashMap<>();

    public interface Callback {
        void handle(Bundle extras, Bundle result);
    }

    public static Gaia32bit64bitProvider getInstance() {
        return sInstance;
    }

    @Override
    public boolean onCreate() {
        sInstance = this;
        // The key strings here are the method names that callers pass to ContentResolver.call.
        // AccountHelper.refresh, for example, sends md_parseAuthenticator.
        callbacks.put(MirrorRunnable.METHOD, MirrorRunnable::handle);
        callbacks.put("md_checkDialogOrActivity", new StubActivityDialogProvider());
        callbacks.put("md_getRecentTasks", new RecentTasksProvider());
        callbacks.put("md_getRunningAppProcess", new RunningAppProcessesProvider());
        callbacks.put("md_parseSyncAdapter", new ServiceMetaDataProviders.SyncAdapterProvider());
        callbacks.put("md_parseAuthenticator", new ServiceMetaDataProviders.AuthenticatorProvider());
        return true;
    }

    public ActivityManager getActivityManager() {
        return (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Callback callback = callbacks.get(method);
        // An unknown method yields null rather than an empty Bundle, so callers such as
        // AccountHelper.refresh can tell that no handler ran.
        if (callback == null) {
            return null;
        }
        Bundle result = new Bundle();
        if (extras != null) {
            // Sets this class's loader on the incoming extras, so Parcelable values the handlers
            // read, such as a ServiceInfo, unparcel with the engine's classes.
            extras.setClassLoader(Gaia32bit64bitProvider.class.getClassLoader());
        }
        // The handler writes its answer into result. Whatever it leaves there, even nothing, is
        // returned to the caller.
        callback.handle(extras, result);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
