package com.seltatra.hide.ads;

import android.util.Pair;

import com.seltatra.ads.commons2.manager.BaseInterstitialAdManager;

import java.util.ArrayList;

/**
 * Singleton for the interstitial shown before a guest app opens, backed by the open-guest-app
 * settings. Like InterstitialAdManager, it adds no default when the remote frequency is missing.
 */
public class AdManager extends BaseInterstitialAdManager {

    private static AdManager instance;

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    @Override
    public String getFrequency() {
        return AdConfig.getInstance().getOpenGuestAppFrequency();
    }

    @Override
    public ArrayList<Pair<String, String>> getInterstitialAds() {
        return AdConfig.getInstance().getOpenGuestAppAds();
    }
}
