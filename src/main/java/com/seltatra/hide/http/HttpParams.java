/*
 * Collects name/value pairs for one request and turns them into a single JSON object, which the
 * shared AesEncrypter encrypts into hex text under the name "body". That value is appended to the
 * URL for GET or sent as a form field for POST. toParamList copies the pairs unencrypted for the
 * delayed mocked tasks. contains lets RequestSpec check whether a request carries a required pair.
 */
package com.seltatra.hide.http;

import com.loopj.android.http.RequestParams;
import com.seltatra.hide.crypto.AesEncrypter;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to wrap HTTP parameters.
 */
public class HttpParams {
    private ArrayList<Param> params = new ArrayList<Param>();
    private AesEncrypter encrypter;

    public HttpParams() {
        encrypter = AesEncrypter.getInstance();
    }

    /**
     * Adds a new parameter.
     *
     * @param name Key of the parameter.
     * @param value Value of the parameter.
     */
    public void add(String name, Object value) {
        // Pairs with a null name or value are dropped silently.
        if (name == null || value == null) {
            return;
        }

        params.add(new Param(name, value));
    }

    /**
     * Adds new parameters.
     *
     * @param params Parameter map.
     */
    public void addAll(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }

        // Map entries are appended without a null check, and a name that is already present is
        // added again rather than replaced.
        for (String key : params.keySet()) {
            this.params.add(new Param(key, params.get(key)));
        }
    }

    boolean contains(Param tested) {
        for (Param param : params) {
            if (param.compareParam(tested) == 0) {
                return true;
            }
        }

        return false;
    }

    String buildUrl(String url) {
        // With no parameters the URL is returned unchanged, with no "?" and no body.
        if (params.size() == 0) {
            return url;
        }

        return url + "?" + buildEncryptedBody();
    }

    private String buildEncryptedBody() {
        final JSONObject jo = new JSONObject();
        for (Param param : params) {
            try {
                // put replaces an earlier value for the same name, so with duplicate names the
                // last one added ends up in the JSON.
                jo.put(param.name, param.value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The hex output has only 0-9 and a-f, so it needs no URL escaping. If encryption fails,
        // the result is just "body=".
        return "body=" + encrypter.encrypt(jo.toString());
    }

    RequestParams toRequestParams() {
        final JSONObject jo = new JSONObject();
        for (Param param : params) {
            try {
                jo.put(param.name, param.value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String encryptedBody = encrypter.encrypt(jo.toString());
        final RequestParams requestParams = new RequestParams();
        requestParams.put("body", encryptedBody);
        return requestParams;
    }

    ParamList toParamList() {
        ParamList paramList = new ParamList();
        for (Param param : params) {
            paramList.add(param.name, param.value);
        }

        return paramList;
    }
}
