package com.seltatra.hide.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.seltatra.hide.crypto.AesDecrypter;
import com.seltatra.hide.util.Logger;

import java.util.HashMap;

class HttpHelper {

    private static final String TAG = Logger.buildTagForClass(HttpHelper.class);

    private HashMap<HttpCallback, HttpHelper.ResponseHandler> handlers;
    private AsyncHttpClient client;
    private Context context;
    private AesDecrypter decrypter;

    /** @param ctx The context. */
    public HttpHelper(Context ctx) {
        context = ctx;
        client = new AsyncHttpClient();
        handlers = new HashMap<HttpCallback, ResponseHandler>();

        decrypter = AesDecrypter.getInstance();
    }

    /**
     * Sends a HTTP GET request.
     *
     * @param url The request URL.
     * @param params Parameters map.
     * @param httpCallback Callback/listener of the request result.
     */
    public void get(String url, HttpParams params, HttpCallback httpCallback) {
        client.get(params.buildUrl(url), new ResponseHandler(context, httpCallback));
    }

    /**
     * Sends a HTTP POST request.
     *
     * @param url The request URL.
     * @param params Parameters map.
     * @param httpCallback Callback/listener of the request result.
     */
    public void post(String url, HttpParams params, HttpCallback httpCallback) {
        Logger.verbose(TAG, "url:" + url);
        client.post(url, params.toRequestParams(), new ResponseHandler(context, httpCallback));
    }

    private class ResponseHandler extends AsyncHttpResponseHandler {
        private Context context = null;
        private HttpCallback callback = null;

        public ResponseHandler(Context context, HttpCallback callback) {
            this.context = context;
            this.callback = callback;
            handlers.put(this.callback, this);
        }

        @Override
        public void onSuccess(String content) {
            final String decryptContent = decrypter.decrypt(content);
            callback.onSuccess(context, decryptContent);
            handlers.remove(this.callback);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            callback.onFailure(context, content);
            handlers.remove(this.callback);
        }

    }
}
