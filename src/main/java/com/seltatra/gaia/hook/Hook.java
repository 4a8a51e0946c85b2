package com.seltatra.gaia.hook;

/*
 * a hook that can be installed with {@code install}
 */
public interface Hook {

  /**
   * Installs the hook. HookManager catches any Throwable thrown here.
   */
  void install();

}
