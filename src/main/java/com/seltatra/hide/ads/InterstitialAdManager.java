/*
 * Singleton interstitial manager that feeds BaseInterstitialAdManager the import-interstitial
 * sources and frequency from AdConfig.
 */
package com.seltatra.hide.ads;

import android.util.Pair;

import com.seltatra.ads.commons2.manager.BaseInterstitialAdManager;
import com.seltatra.hide.util.LogUtils;

import java.util.ArrayList;

public class InterstitialAdManager extends BaseInterstitialAdManager {

    private static final String TAG = LogUtils.buildTagForClass(InterstitialAdManager.class);
    private static InterstitialAdManager instance;


    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null) {
                    instance = new InterstitialAdManager();
                }
            }
        }
        return instance;
    }


    /**
     * No fallback is applied here, unlike the card and splash managers, so a missing remote value
     * reaches the base class as whatever AdConfig returns.
     */
    @Override
    public String getFrequency() {
        return AdConfig.getInstance().getImportInterstitialFrequency();
    }

    /**
     * Both getters read the same remote key inside AdConfig.
     */
    @Override
    public ArrayList<Pair<String, String>> getInterstitialAds() {
        return AdConfig.getInstance().getImportInterstitialAds();
    }
}
