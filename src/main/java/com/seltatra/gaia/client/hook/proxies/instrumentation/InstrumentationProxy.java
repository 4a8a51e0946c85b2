package com.seltatra.gaia.client.hook.proxies.instrumentation;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.hook.Hook;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.stub.PermissionActivity;
import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Takes the place of ActivityThread's Instrumentation in a guest process. It keeps the state of the
 * one it replaces, so the calls it does not override run as before; it hands the application
 * calls on to that one and remembers the activity resumed last.
 */
public class InstrumentationProxy extends Instrumentation implements Hook {

    private static final InstrumentationProxy INSTANCE = new InstrumentationProxy();

    private Instrumentation base;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static InstrumentationProxy get() {
        return INSTANCE;
    }

    @Override
    public void install() {
        Object mainThread = ClientEnvironment.get().getMainThread();
        Instrumentation current = ActivityThreadN.G.mInstrumentation.get(mainThread);
        if (current == this) {
            return;
        }
        base = current;
        try {
            for (Field field : Instrumentation.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(this, field.get(base));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        ActivityThreadN.G.mInstrumentation.set(mainThread, this);
    }

    @Override
    public boolean isEnvBad() {
        return ActivityThreadN.G.mInstrumentation.get(ClientEnvironment.get().getMainThread()) != this;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /** The supervisor hears of the guest activity's lifecycle, by its stub's token (its record's). */
    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        base.callActivityOnCreate(activity, icicle);
        ActivityRecordManager.get().onActivityLifecycle(activity.getActivityToken(), 0);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        base.callActivityOnResume(activity);
        ActivityRecordManager.get().onActivityLifecycle(activity.getActivityToken(), 1);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        base.callActivityOnDestroy(activity);
        if (activity.isFinishing()) {
            ActivityRecordManager.get().onActivityLifecycle(activity.getActivityToken(), 2);
        }
        ActivityRecordManager.get().onActivityLifecycle(activity.getActivityToken(), 3);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        base.callApplicationOnCreate(app);
    }

    /**
     * True when the replaced Instrumentation handles the exception.
     */
    @Override
    public boolean onException(Object obj, Throwable e) {
        return base.onException(obj, e);
    }

    /**
     * A clone's runtime permission request (Activity.requestPermissions) is made by the host's
     * PermissionActivity, through requestPermissionsForResult.
     */
    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target,
                                            Intent intent, int requestCode, Bundle options) {
        if (who instanceof Activity && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            PermissionActivity.requestPermissionsForResult((Activity) who, PERMISSION_ACTIVITY, requestCode,
                    ClientEnvironment.get().getCurrentPackageName(),
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            return null;
        }
        return base.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    /**
     * PermissionActivity's answer comes back as a permission request's result, so the clone's
     * onRequestPermissionsResult gets it.
     */
    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                            Intent intent, int requestCode, Bundle options) {
        if (PERMISSION_ACTIVITY.equals(intent.getComponent())) {
            return base.execStartActivity(who, contextThread, token, "@android:requestPermissions:", intent,
                    requestCode, options);
        }
        return base.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    private static final ComponentName PERMISSION_ACTIVITY =
            new ComponentName(LogTags.HOST_PACKAGE, PermissionActivity.class.getName());
}
