/*
 * Answers every asBinder call on a proxied interface with the binder given through setBinder,
 * ignoring the target and the arguments; it returns null until setBinder is called.
 */
package com.seltatra.gaia.hook;

import android.os.IBinder;

import java.lang.reflect.Method;

/*
 * handle invocation for {@code asBinder}
 */
public class AsBinderHandler implements MethodHandler {

  private IBinder binder;

  public void setBinder(IBinder binder) {
    this.binder = binder;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    return binder;
  }

  @Override
  public String getName() {
    return "asBinder";
  }
}
