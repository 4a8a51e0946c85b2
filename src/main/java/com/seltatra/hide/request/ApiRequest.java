package com.seltatra.hide.request;

import android.content.Context;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.hide.http.HttpCallback;
import com.seltatra.hide.http.HttpParams;
import com.seltatra.hide.http.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the app's server. Its params go out through hide.http (a POST whose body is the
 * AES-encrypted JSON of the params); the server answers the encrypted JSON {"code": 200, "data": ...}
 * and Callback.onResult gets its code and data. A failed or unreadable answer gives ERROR.
 * The server address is the string api_server; the system property hide.api.server overrides it.
 */
public abstract class ApiRequest {
    public static final String SERVER_PROPERTY = "hide.api.server";
    private static final int ERROR = -1;

    public interface Callback {
        void onResult(int errorCode, Object data);
    }

    private final Context context;
    protected final HttpParams params = new HttpParams();
    private final String path;

    protected ApiRequest(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public void send(final Callback callback) {
        String server = System.getProperty(SERVER_PROPERTY, context.getString(R.string.api_server));
        new RequestManager(context).post(server + path, params, new HttpCallback() {
            @Override
            public void onSuccess(Context ctx, String content) {
                try {
                    JSONObject answer = new JSONObject(content);
                    callback.onResult(answer.getInt("code"), answer.opt("data"));
                } catch (JSONException e) {
                    callback.onResult(ERROR, content);
                }
            }

            @Override
            public void onFailure(Context ctx, String errMsg) {
                callback.onResult(ERROR, errMsg);
            }
        });
    }
}
