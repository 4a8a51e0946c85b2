/*
 * Applies the ServiceHook proxy to the clipboard service. On Oreo and later the interface lives in
 * the mService field of the context's ClipboardManager; before that it lives in a static field.
 * fetchInterface and setInterface use the same version test, so the proxy is written where it was
 * read. Handlers are added only when hooking is enabled, and all except getPrimaryClip only above
 * API 17. isEnvBad reports whether the interface is still the installed proxy.
 */
package com.seltatra.gaia.hook.clipboard;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.hook.MethodHandler;
import com.seltatra.gaia.hook.ReflectInvocationHandler;
import com.seltatra.gaia.hook.ServiceHook;
import com.seltatra.gaia.naked.victims.android.content.ClipboardManagerN;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/*
 * hook clipboard using reflect proxy
 */
public class ClipboardHook extends ServiceHook implements com.seltatra.gaia.client.hook.Hook {

  private static final String TAG = LogTags.tagOf(ClipboardHook.class);

  @Override
  protected IInterface fetchInterface() {
    Logger.debug(TAG, "getIInterfaceBase: brand:", Build.BRAND);
    // From Oreo on, the interface is read from the ClipboardManager instance
    // field. Otherwise it comes from the static service getter.
    if (SdkCompat.isOreoOrLater()) {
      ClipboardManager cm = (ClipboardManager) ClientEnvironment.getInstance().getContext()
          .getSystemService(Context.CLIPBOARD_SERVICE);
      return ClipboardManagerN.O26.mService.get(cm);
    } else {
      return ClipboardManagerN._N24.getService.call();
    }
  }

  @Override
  protected void setInterface(IInterface iInterface) {
    if (SdkCompat.isOreoOrLater()) {
      ClipboardManager cm = (ClipboardManager) ClientEnvironment.getInstance().getContext()
          .getSystemService(Context.CLIPBOARD_SERVICE);
      // Only the ClipboardManager returned for this context is updated, the same object
      // fetchInterface reads.
      ClipboardManagerN.O26.mService.set(cm, iInterface);
    } else {
      // A static field, so the change reaches every caller in the process that goes through
      // sService.
      ClipboardManagerN._N24.sService.set(iInterface);
    }
  }

  @Override
  protected List<MethodHandler> getMethodHooks() {
    List<MethodHandler> handlers = new ArrayList<>();


    // With hooking off the list is empty, so the proxy forwards every call unchanged and only
    // asBinder is handled.
    if (ClientEnvironment.getInstance().isHookEnabled()) {
      handlers.add(new ReflectInvocationHandler("getPrimaryClip"));

      // Example: on API 17 (JELLY_BEAN_MR1) only getPrimaryClip is handled; on API 18 all seven
      // methods are.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
        handlers.add(new ReflectInvocationHandler("setPrimaryClip"));
        handlers.add(new ReflectInvocationHandler("getPrimaryClipDescription"));
        handlers.add(new ReflectInvocationHandler("hasPrimaryClip"));
        handlers.add(new ReflectInvocationHandler("addPrimaryClipChangedListener"));
        handlers.add(new ReflectInvocationHandler("removePrimaryClipChangedListener"));
        handlers.add(new ReflectInvocationHandler("hasClipboardText"));
      }
    }
    return handlers;
  }

  @Override
  protected String getServiceName() {
    return Context.CLIPBOARD_SERVICE;
  }

  /** The interface the clipboard is reached through is no longer the hook's proxy. */
  @Override
  public boolean isEnvBad() {
    // Reads the interface again through the same branch used at install, so it checks the same
    // place the proxy was written.
    return !Proxy.isProxyClass(fetchInterface().getClass());
  }
}
