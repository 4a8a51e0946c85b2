/*
 * Names the platform class android.content.res.AssetManager by string, together with its
 * constructor and its addAssetPath method, so they can be reached through Naked handles.
 */
package com.seltatra.gaia.naked.victims.android.content.res;

import android.content.res.AssetManager;

import com.seltatra.gaia.naked.entity.NakedConstructor;
import com.seltatra.gaia.naked.entity.NakedMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class AssetManagerN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.content.res.AssetManager");

        public static NakedConstructor<AssetManager> ctor;

        /**
         * addAssetPath takes one String path and returns an Integer.
         */
        @NIMethodParams({String.class})
        public static NakedMethod<Integer> addAssetPath;
    }
}
