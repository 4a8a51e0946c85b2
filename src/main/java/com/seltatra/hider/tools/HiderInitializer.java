/*
 * Offers a static initialization entry point that takes a Context.
 */
package com.seltatra.hider.tools;

import android.content.Context;

public class HiderInitializer {

    public static void init(Context context) {
    }

}
