/*
 * Reports a request's outcome, with its context, as success text or an error message.
 */
package com.seltatra.hide.http;

import android.content.Context;

public interface HttpCallback {
	public void onSuccess(Context context, String content);
	public void onFailure(Context context, String errMsg);
}
