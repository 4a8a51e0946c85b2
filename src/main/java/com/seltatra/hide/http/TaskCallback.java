/*
 * Receives a task's outcome: body text on success, a message on failure.
 */
package com.seltatra.hide.http;

interface TaskCallback {
    void onSuccess(String content);
    void onFailure(String errMsg);
}
