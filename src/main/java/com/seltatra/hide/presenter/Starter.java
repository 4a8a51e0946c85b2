/*
 * Declares one no-argument start hook, implemented by AppPickerPresenter.
 */
package com.seltatra.hide.presenter;

public interface Starter {
    void start();
}
