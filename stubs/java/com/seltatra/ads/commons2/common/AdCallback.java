// Stand-in for the maker's ad library: events of an interstitial request.
package com.seltatra.ads.commons2.common;

public interface AdCallback {
    void onAdClosed();

    void onAdLoaded(Object data);

    void onAdLoadError(Object error);

    void onAdCanceled();

    void onAdFailed(Object error);

    void onAdShown();

    void onAdClicked();

    void onAdImpression();
}
