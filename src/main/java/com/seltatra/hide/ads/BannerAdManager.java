/*
 * Singleton banner manager whose only own behaviour is pointing BaseBannerAdManager at the
 * main-board banner sources from AdConfig.
 */
package com.seltatra.hide.ads;

import android.util.Pair;

import com.seltatra.ads.commons2.BaseBannerAdManager;

import java.util.ArrayList;

public class BannerAdManager extends BaseBannerAdManager {

    private static BannerAdManager instance;

    public static BannerAdManager getInstance() {
        if (instance == null) {
            synchronized (BannerAdManager.class) {
                if (instance == null) {
                    instance = new BannerAdManager();
                }
            }
        }
        return instance;
    }


    /**
     * Protected, so subclasses can extend it; other code goes through getInstance.
     */
    protected BannerAdManager() {
    }


    @Override
    protected ArrayList<Pair<String, String>> getBannerAds() {
        return AdConfig.getInstance().getMainBoardBannerAds();
    }

}
