/*
 * Installs a group of hooks: if the client environment enables hooking when it is constructed, it
 * collects the clipboard hook and, on API 24 and up, a package hook; otherwise the list stays
 * empty and install does nothing. Each hook is installed in order, and one that fails is logged
 * and reported without stopping the rest.
 */
package com.seltatra.gaia.hook;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.core.hooks.nougat.PackageHook24;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.hook.clipboard.ClipboardHook;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/*
 * Hook Manager
 */
public class HookManager implements Hook {

  private static final String TAG = LogTags.tagOf(HookManager.class);
  private List<Hook> hooks = new ArrayList<>();

  public HookManager() {
    if (ClientEnvironment.getInstance().isHookEnabled()) {
      hooks.add(new ClipboardHook());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        hooks.add(new PackageHook24());
      }

    }
  }

  @Override
  public void install() {
    for (Hook hook : hooks) {
      // Catches Throwable, not only Exception, so errors thrown during reflection are also
      // contained.
      try {
        hook.install();
      } catch (Throwable throwable) {
        Logger.error(TAG, "hook failed ", throwable);
        ErrorReporter.getInstance().report(throwable, "unknown", "unknown", "HOOK_FAILED", null);
      }
    }
  }


}
