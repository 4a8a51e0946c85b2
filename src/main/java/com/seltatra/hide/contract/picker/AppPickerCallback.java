/*
 * Callbacks a picker loader makes: one when loading begins, one with the candidate apps.
 */
package com.seltatra.hide.contract.picker;

import com.seltatra.hide.bean.AppCandidate;

import java.util.List;

/**
 * Receives the loader's results.
 */
public interface AppPickerCallback {
    void onLoadStarted();

    void onAppsLoaded(List<AppCandidate> candidates);
}
