/*
 * Replaces a system service's interface in this process. install wraps the current interface in a
 * proxy with the subclass's handlers plus an asBinder handler, then stores the proxy through
 * setInterface. It also puts a BinderWrapper over the real binder into the ServiceManager cache
 * under the service name.
 */
package com.seltatra.gaia.hook;

import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.naked.victims.android.os.ServiceManagerN;

import java.util.List;

/*
 * hook a system service by replacing its interface and its cached binder
 */
public abstract class ServiceHook implements Hook {

  protected abstract IInterface fetchInterface();

  protected abstract List<MethodHandler> getMethodHooks();

  protected abstract String getServiceName();

  protected abstract void setInterface(IInterface iInterface);

  private IBinder fetchBinder() {
    return ServiceManagerN.G.getService.call(getServiceName());
  }

  private void registerBinder(IBinder binder) {
    ServiceManagerN.G.sCache.get().put(getServiceName(), binder);
  }

  @Override
  public final void install() {
    IInterface iif = fetchInterface();
    IBinder binder = fetchBinder();

    ProxyBuilder<IInterface> builder = new ProxyBuilder<IInterface>(iif);
    List<MethodHandler> handlers = getMethodHooks();
    if (handlers != null) {
      for (MethodHandler handler : handlers) {
        builder.addHandler(handler);
      }
    }
    // Added last: ProxyBuilder uses the first handler whose name matches, so a subclass handler
    // named asBinder would take precedence over this one.
    AsBinderHandler asBinderHandler = new AsBinderHandler();
    builder.addHandler(asBinderHandler);

    IInterface newInter = builder.build();
    BinderWrapper wrappedBinder = new BinderWrapper(newInter, binder);
    // Set after the wrapper exists, so asBinder on the proxy returns the wrapper rather than the
    // real binder.
    asBinderHandler.setBinder(wrappedBinder);
    setInterface(newInter);
    registerBinder(wrappedBinder);
  }
}
