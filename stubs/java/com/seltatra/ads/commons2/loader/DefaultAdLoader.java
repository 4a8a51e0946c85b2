// Stand-in for the maker's ad library's default card loader. Plain: no ad is ever filled, so it is
// never ready.
package com.seltatra.ads.commons2.loader;

import android.content.Context;

public class DefaultAdLoader implements AdLoader {
    public DefaultAdLoader(Context context) {
    }

    @Override
    public void onReady() {
    }
}
