// Stand-in for the maker's ad library: events of one ad request.
package com.seltatra.ads.commons2.common;

public interface AdListener {
    void onAdReady();

    void onAdLoaded(Object ad);

    void onAdFailedToShow(Object error);

    void onAdClicked();

    void onAdImpression();

    void onAdShown();

    void onAdError(Object error);

    void onAdDismissed();
}
