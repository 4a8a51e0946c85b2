// Stand-in for the maker's ad library: an ad network's SDK set-up, created by class name.
package com.seltatra.ads.commons2.common;

import android.content.Context;

import java.util.Map;

public interface AdNetwork {
    void init(Context context, Map<String, String> params);
}
