/*
 * Loads main-board card ads through BaseAdManager and shows each one as soon as it loads.
 * loadCardAd wraps the caller's listener in a CardAdListener, which forwards callbacks, calls the
 * loader's onReady, shows a loaded Ad at once and reports impressions and shows to InstallTracker.
 * Sources and frequency come from AdConfig under the main-board card key, with a fixed fallback
 * frequency.
 */
package com.seltatra.hide.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.seltatra.ads.commons2.common.Ad;
import com.seltatra.ads.commons2.common.AdListener;
import com.seltatra.ads.commons2.loader.AdLoader;
import com.seltatra.ads.commons2.loader.DefaultAdLoader;
import com.seltatra.ads.commons2.manager.BaseAdManager;
import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.hide.tracking.InstallTracker;

import java.util.ArrayList;

public class CardAdManager extends BaseAdManager {

    private static CardAdManager instance;

    private static final String TAG = LogTags.forClass(CardAdManager.class);

    public static CardAdManager getInstance() {
        if (instance == null) {
            synchronized (CardAdManager.class) {
                if (instance == null) {
                    instance = new CardAdManager();
                }
            }
        }
        return instance;
    }

    public CardAdManager(){
    }

    /**
     * When remote config yields null or an empty string, the fixed value t:1 is used instead.
     */
    @Override
    public String getFrequency() {
       String frequency = AdConfig.getInstance().getMainBoardCardFrequency();
       if(frequency == null || TextUtils.isEmpty(frequency)){
           return "t:1";
       }
       return frequency;
    }

    @Override
    public ArrayList<Pair<String, String>> getAdSources() {
        return AdConfig.getInstance().getMainBoardCardAds();
    }

    /**
     * The loader is both the origin handed to BaseAdManager.loadAd and the object whose onReady
     * runs when the ad is ready; createAdLoader supplies one.
     */
    public void loadCardAd(Context context, AdListener listener, AdLoader adLoader) {
        Logger.d(TAG, "CardAdManager2");
        super.loadAd(adLoader, new CardAdListener(context, listener, adLoader));
    }

    /**
     * One instance per load; the caller's listener may be null, so each forward is guarded.
     */
    private class CardAdListener implements AdListener {

        private AdListener listener;
        private AdLoader ad;
        private Context context;
        /**
         * Turns true in onAdShown and is passed to the impression tracker, so an impression is
         * tagged by whether the shown callback had already arrived.
         */
        private boolean shown = false;

        public CardAdListener(Context context, AdListener listener, AdLoader ad) {
            this.listener = listener;
            this.ad = ad;
            this.context = context;
        }

        @Override
        public void onAdReady() {
            if (listener != null) {
                listener.onAdReady();
            }
            ad.onReady();
        }

        @Override
        public void onAdLoaded(Object loadedAd) {
            Log.d(TAG, "onAdLoaded ad:" + loadedAd);
            if (listener != null) {
                listener.onAdLoaded(loadedAd);
            }
            // Only objects implementing Ad are shown, with a null second argument; anything else
            // just reaches the caller's listener.
            if (loadedAd instanceof Ad) {
                ((Ad)loadedAd).show(context, null);
            }
        }

        @Override
        public void onAdFailedToShow(Object adListener) {
            if (listener != null) {
                listener.onAdFailedToShow(adListener);
            }
        }

        @Override
        public void onAdClicked() {
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdImpression() {
            if (listener != null) {
                listener.onAdImpression();
            }
            InstallTracker.getInstance().trackCardAdImpression(context);
            InstallTracker.getInstance().trackCardAdImpressionShown(context, shown);
        }

        @Override
        public void onAdShown() {
            if (listener != null) {
                listener.onAdShown();
            }
            InstallTracker.getInstance().trackCardAdShown(context);
            shown = true;
        }

        /**
         * Errors are only logged; the caller's listener never hears about them.
         */
        @Override
        public void onAdError(Object o) {
            Logger.d(TAG,"load ad error.");
        }

        @Override
        public void onAdDismissed() {

        }
    }

    /**
     * Returns a fresh DefaultAdLoader on each call.
     */
    public static AdLoader createAdLoader(Context context){
        return new DefaultAdLoader(context);
    }
}
