package com.seltatra.gaia.client.invocation;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;

import java.util.List;

/**
 * Receives a start and an end event for each proceeded app, plus a finishing call with all the
 * results.
 */
public interface ProceedCallback {
  void onProceedEnd(AppProceedInfo app);

  void onProceedStart(AppProceedInfo app);

  /**
   * reports the GuestAppInfo and AppProceedInfo results when proceed finished
   *
   * @param guestAppInfo    the guest app infos
   * @param appProceedInfos the proceed infos
   * @param appProceedError the error that occurred while proceeding, if any
   */
  void onProceedFinished(List<GuestAppInfo> guestAppInfo,
                         List<AppProceedInfo> appProceedInfos,
                         Throwable appProceedError);
}
