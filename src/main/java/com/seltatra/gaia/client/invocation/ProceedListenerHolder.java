/*
 * Holds one ProceedListener for the whole process: getInstance returns the eagerly created
 * INSTANCE, and setListener replaces any earlier listener, null included.
 */
package com.seltatra.gaia.client.invocation;

import com.seltatra.gaia.client.core.proceed.ProceedListener;

public class ProceedListenerHolder {

  public static ProceedListenerHolder INSTANCE = new ProceedListenerHolder();


  public static ProceedListenerHolder getInstance() {
    return INSTANCE;
  }

  private ProceedListener listener;

  private ProceedListenerHolder() {

  }

  public ProceedListener getListener() {
    return listener;
  }

  public void setListener(ProceedListener listener) {
    this.listener = listener;
  }


}
