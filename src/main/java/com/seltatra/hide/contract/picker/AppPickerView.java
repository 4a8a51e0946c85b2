package com.seltatra.hide.contract.picker;

import com.seltatra.hide.bean.AppCandidate;

import java.util.List;

/**
 * The picker screen as its presenter sees it.
 */
public interface AppPickerView {
    void showLoading();

    void onAppsLoaded(List<AppCandidate> candidates);
}
