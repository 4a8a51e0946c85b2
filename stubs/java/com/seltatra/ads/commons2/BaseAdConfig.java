// Stand-in for the maker's ad library: ad placement settings read from remote config. A
// placement's value is JSON: {"frequency":"t:2","sources":[["network","ad unit"],...]}; a
// placement without a readable "sources" list gets the app's default list.
package com.seltatra.ads.commons2;

import android.util.Pair;

import com.seltatra.remoteconfig.RemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class BaseAdConfig {

    private JSONObject placement(String key) {
        try {
            return new JSONObject(RemoteConfig.getInstance().getProvider().getString(key));
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<Pair<String, String>> getAdSources(String key, ArrayList<Pair<String, String>> defaults) {
        JSONObject placement = placement(key);
        JSONArray sources = placement == null ? null : placement.optJSONArray("sources");
        if (sources == null) {
            return defaults;
        }
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        for (int i = 0; i < sources.length(); i++) {
            JSONArray source = sources.optJSONArray(i);
            list.add(new Pair<>(source.optString(0), source.optString(1)));
        }
        return list;
    }

    /** The placement's frequency, or null when the config gives none. */
    public String getFrequency(String key) {
        JSONObject placement = placement(key);
        return placement == null ? null : placement.optString("frequency", null);
    }

    public int getInt(String key, int defValue) {
        try {
            return Integer.parseInt(RemoteConfig.getInstance().getProvider().getString(key).trim());
        } catch (Exception e) {
            return defValue;
        }
    }
}
