package com.seltatra.gaia;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.invocation.InvocationStubManager;
import com.seltatra.gaia.hook.HookManager;
import com.seltatra.gaia.shortcut.AppManager;

/**
 * The app's Application, in every process (host, supervisor, guest stubs). The engine is set up
 * in attachBaseContext, before any provider of the process is created.
 */
public class GaiaApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ClientEnvironment.get().init(this, ActivityThread.currentProcessName());
        new HookManager().install();
        AppManager.getInstance().attachBaseContext(this);
        // This process's hooks: registered, then installed, once per process.
        InvocationStubManager stubs = InvocationStubManager.getInstance();
        if (!stubs.isInitialized()) {
            stubs.attachBaseContext();
            stubs.rehookAll();
        }
    }
}
