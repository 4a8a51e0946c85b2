package com.seltatra.gaia.client.hook.activity;

import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.InterfaceHookProxy;
import com.seltatra.gaia.client.stub.proxies.Rules;

/**
 * The proxy over the IActivityManager that ActivityManagerHook installs. A launcher badge broadcast
 * becomes the guest's badge, a guest's activity start goes to the engine (Rules.activityStart) and
 * its activities' tokens are answered from the engine's records;
 * the calls for the clones' services, manifest receivers and pending intents go through the engine
 * (GuestComponentCalls); every other call reaches the real interface unchanged.
 */
public class ActivityManagerProxy extends InterfaceHookProxy<IInterface> {

    public ActivityManagerProxy(IInterface base) {
        super(base);
    }

    @Override
    protected void installHooks() {
        addMethodHook(Rules.badgeBroadcast("broadcastIntent"));
        addMethodHook(Rules.badgeBroadcast("broadcastIntentWithFeature"));
        addMethodHook(Rules.activityStart("startActivity"));
        addMethodHook(Rules.activityStarts("startActivities"));
        addMethodHook(Rules.callerFromRecords("getCallingPackage"));
        addMethodHook(Rules.callerFromRecords("getCallingActivity"));
        addMethodHook(Rules.recordOfToken("getPackageForToken"));
        addMethodHook(Rules.recordOfToken("getActivityClassForToken"));
        addMethodHook(Rules.releaseActivity("releaseActivityInstance"));
        addMethodHook(GuestComponentCalls.startService("startService"));
        addMethodHook(GuestComponentCalls.stopService("stopService"));
        addMethodHook(GuestComponentCalls.bindService("bindService"));
        addMethodHook(GuestComponentCalls.bindService("bindServiceInstance"));
        addMethodHook(GuestComponentCalls.unbindService("unbindService"));
        addMethodHook(GuestComponentCalls.intentSender("getIntentSender"));
        addMethodHook(GuestComponentCalls.intentSender("getIntentSenderWithFeature"));
    }
}
