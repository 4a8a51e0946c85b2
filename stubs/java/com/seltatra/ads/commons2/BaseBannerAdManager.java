// Stand-in for the maker's ad library: banner placement; the app only names its sources. Plain: no
// banner is ever filled.
package com.seltatra.ads.commons2;

import android.util.Pair;

import java.util.ArrayList;

public abstract class BaseBannerAdManager {
    protected abstract ArrayList<Pair<String, String>> getBannerAds();
}
