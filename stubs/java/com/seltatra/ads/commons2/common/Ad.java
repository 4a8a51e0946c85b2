// Stand-in for the maker's ad library: a loaded ad.
package com.seltatra.ads.commons2.common;

import android.content.Context;

public interface Ad {
    Object getRawAd();

    void load(Context context, AdListener listener);

    void show(Context context, Object activity);
}
