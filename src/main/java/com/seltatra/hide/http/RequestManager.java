package com.seltatra.hide.http;

import android.content.Context;

import java.util.ArrayList;

/**
 * This class is responsible for initiating either a real HTTP request or a mock request and handling the result.
 */
public class RequestManager {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;

    private HttpHelper helper;
    private RequestDispatcher dispatcher;
    private ArrayList<RequestSpec> entries;

    /** @param ctx The context.  */
    public RequestManager(Context ctx) {
        helper = new HttpHelper(ctx);
        dispatcher = new RequestDispatcher(ctx);
        entries = new ArrayList<RequestSpec>();
    }

    /**
     * Adds a new {@link RequestSpec}, its response field will be used later for requests
     * with the url and parameters that match the spec.
     *
     * @param entry The entry to add.
     */
    public void addEntry(RequestSpec entry) {
    	for (RequestSpec spec : entries) {
    		if (spec.compareWith(entry) == 0) {
    			spec.setResponse(entry.getResponse());
    			return;
    		}
    	}
    	
        entries.add(entry);
    }

    private Response findResponse(String url, HttpParams params) {
        for (RequestSpec entry : entries) {
            if (entry.matches(url, params)) {
                return entry.getResponse();
            }
        }

        return null;
    }

    /**
     * Sends a HTTP GET request.
     *
     * @param url The request URL.
     * @param params Parameters map.
     * @param callback Callback/listener of the request result.
     */
    public void get(String url, HttpParams params, HttpCallback callback) {
        if (url == null) {
            throw new NullPointerException("url is null");
        } else if (params == null) {
            throw new NullPointerException("httpParams is null");
        } else if (callback == null) {
            throw new NullPointerException("httpCallback is null");
        }

        final Response response = findResponse(url, params);
        if (response == null) {
            helper.get(url, params, callback);
        } else {
            dispatcher.get(url, params, callback, response);
        }
    }

    /**
     * Sends a HTTP POST request.
     *
     * @param url The request URL.
     * @param params Parameters map.
     * @param callback Callback/listener of the request result.
     */
    public void post(String url, HttpParams params, HttpCallback callback) {
        if (url == null) {
            throw new NullPointerException("url is null");
        } else if (params == null) {
            throw new NullPointerException("httpParams is null");
        } else if (callback == null) {
            throw new NullPointerException("httpCallback is null");
        }

        Response response = findResponse(url, params);
        if (response == null) {
            helper.post(url, params, callback);
        } else {
            dispatcher.post(url, params, callback, response);
        }
    }
}
