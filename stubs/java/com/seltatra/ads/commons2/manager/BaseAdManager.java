// Stand-in for the maker's ad library: loads an ad for a placement from its sources. Plain: no ad
// is ever filled; every request ends in the listener's onAdError.
package com.seltatra.ads.commons2.manager;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.seltatra.ads.commons2.common.AdListener;

import java.util.ArrayList;

public abstract class BaseAdManager {
    public static final String NO_FILL = "no fill";
    protected Context context;

    public abstract String getFrequency();

    public abstract ArrayList<Pair<String, String>> getAdSources();

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void loadAd(Object origin, AdListener listener) {
        Log.i("BaseAdManager", "no fill for " + getAdSources() + " at " + getFrequency());
        listener.onAdError(NO_FILL);
    }
}
