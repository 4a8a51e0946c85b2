/*
 * Drives the app picker: start shows a loading state and asks an InstalledAppLoader for
 * candidates, whose list is passed straight to the view. onLoadStarted does nothing.
 */
package com.seltatra.hide.presenter;

import android.content.Context;

import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.contract.picker.AppLoader;
import com.seltatra.hide.contract.picker.AppPickerCallback;
import com.seltatra.hide.contract.picker.AppPickerView;
import com.seltatra.hide.model.InstalledAppLoader;

import java.util.List;

public class AppPickerPresenter implements AppPickerCallback, Starter {
    private AppPickerView view;
    private Context context;
    private AppLoader loader;

    public AppPickerPresenter(Context context, AppPickerView view) {
        this.view = view;
        this.context = context;

        loader = new InstalledAppLoader(context);
    }

    @Override
    public void start() {
        // Loading is shown before the scan starts, and only onAppsLoaded hands the view its list.
        view.showLoading();
        loader.loadApps(this);
    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onAppsLoaded(List<AppCandidate> candidates) {
        view.onAppsLoaded(candidates);
    }
}
