package com.seltatra.gaia.client.core.hooks.nougat;

import android.content.Context;
import android.os.IInterface;

import com.seltatra.gaia.hook.MethodHandler;
import com.seltatra.gaia.hook.ReflectInvocationHandler;
import com.seltatra.gaia.hook.ServiceHook;
import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;

import java.util.ArrayList;
import java.util.List;

/*
 * hook the package manager from N on: a permission check that names the guest package is asked
 * for the host package, under whose uid the guest runs
 */
public class PackageHook24 extends ServiceHook {

  @Override
  protected IInterface fetchInterface() {
    return ActivityThreadN.G.sPackageManager.get();
  }

  @Override
  protected void setInterface(IInterface iInterface) {
    ActivityThreadN.G.sPackageManager.set(iInterface);
  }

  @Override
  protected List<MethodHandler> getMethodHooks() {
    List<MethodHandler> handlers = new ArrayList<>();
    handlers.add(new ReflectInvocationHandler("checkPermission"));
    return handlers;
  }

  @Override
  protected String getServiceName() {
    return "package";
  }
}
