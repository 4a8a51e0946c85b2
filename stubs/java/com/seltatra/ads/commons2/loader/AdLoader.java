// Stand-in for the maker's ad library: the place a card ad is loaded into.
package com.seltatra.ads.commons2.loader;

public interface AdLoader {
    void onReady();
}
