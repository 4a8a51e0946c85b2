package com.seltatra.hide.contract.picker;

/**
 * Loads the installed apps that can be cloned.
 */
public interface AppLoader {
    void loadApps(AppPickerCallback callback);

    void stop(AppPickerCallback callback);
}
