package com.seltatra.gaia.helper.interfaces;

/**
 * Receives progress steps of a long operation.
 */
public interface ProgressCallback<T> {
    void onProgress(T progress);
}
