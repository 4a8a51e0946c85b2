// Stand-in for the maker's ad library: an interstitial placement. Plain: no ad is ever loaded, so
// isLoaded is false, a request fails at once and there is nothing to show.
package com.seltatra.ads.commons2.manager;

import android.util.Pair;

import com.seltatra.ads.commons2.common.AdCallback;

import java.util.ArrayList;

public abstract class BaseInterstitialAdManager {
    public abstract String getFrequency();

    public abstract ArrayList<Pair<String, String>> getInterstitialAds();

    public boolean isLoaded() {
        return false;
    }

    /** A null callback only clears the one given before. */
    public void loadAd(AdCallback callback) {
        if (callback != null) {
            callback.onAdLoadError(BaseAdManager.NO_FILL);
        }
    }

    public void showAd() {
    }
}
