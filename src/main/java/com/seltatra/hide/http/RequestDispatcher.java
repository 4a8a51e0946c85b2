package com.seltatra.hide.http;

import android.content.Context;

import java.util.HashMap;

class RequestDispatcher {

    private HashMap<HttpCallback, RequestDispatcher.CallbackAdapter> callbacks;
    private TaskExecutor executor;
    private Context context;

    /** @param ctx The context.  */
    public RequestDispatcher(Context ctx) {
        context = ctx;
        executor = new TaskExecutor();
        callbacks = new HashMap<HttpCallback, RequestDispatcher.CallbackAdapter>();
    }

    /**
     * Initiate the asynchronous GET task.
     *
     * @param url The request URL.
     * @param params Parameters map.
     * @param callback Callback/listener of the request result.
     * @param response The prepared response object correlated to the requested url and params.
     */
    public void get(String url, HttpParams params, HttpCallback callback, Response response) {
        executor.execute(params.buildUrl(url), new CallbackAdapter(context, callback), response);
    }

    /**
     * Initiate the asynchronous POST task.
     *
     * @param url The request URL.
     * @param params Parameters map.
     * @param callback Callback/listener of the request result.
     * @param response The prepared response object correlated to the requested url and params.
     */
    public void post(String url, HttpParams params, HttpCallback callback, Response response) {
        executor.executeWithParams(url, params.toParamList(), new CallbackAdapter(context, callback), response);
    }

    private class CallbackAdapter implements TaskCallback {
        private Context context = null;
        private HttpCallback callback = null;

        public CallbackAdapter(Context context, HttpCallback callback) {
            this.context = context;
            this.callback = callback;
            callbacks.put(this.callback, this);
        }

        @Override
        public void onSuccess(String content) {
            callback.onSuccess(context, content);
            callbacks.remove(callback);
        }

        @Override
        public void onFailure(String errMsg) {
            callback.onFailure(context, errMsg);
            callbacks.remove(callback);
        }
    }
}
