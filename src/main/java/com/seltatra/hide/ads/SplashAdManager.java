/*
 * Drives splash ads and switches from open-app to resume-app settings once a splash ad has been
 * shown in this process. Two static fields hold the shared state: adShownOnThisProcess, set only
 * when a wrapped ad is shown, and intentCount, raised by each loadAd. getAdSources and
 * getFrequency pick their AdConfig keys from the flag, loadAd captures the flag for tracking, and
 * SplashAdListener wraps each loaded ad so that showing it sets the flag.
 */
package com.seltatra.hide.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.seltatra.ads.commons2.common.Ad;
import com.seltatra.ads.commons2.common.AdListener;
import com.seltatra.ads.commons2.manager.BaseAdManager;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.hide.tracking.InstallTracker;
import com.seltatra.hide.util.LogUtils;

import java.util.ArrayList;

public class SplashAdManager extends BaseAdManager {

    private static SplashAdManager instance;
    private static final String TAG = "ad--" + LogUtils.buildTagForClass(SplashAdManager.class);

    /**
     * Counts loadAd calls; nothing in this class resets it.
     */
    private static int intentCount = 0;


    /**
     * Used only to build the fallback frequency, giving t:2.
     */
    private static int DEFAULT_FREQUENCY = 2;

    public static SplashAdManager getInstance(){
        if(instance == null){
            synchronized (SplashAdManager.class){
                if (instance == null) {
                    instance = new SplashAdManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context context){
        super.init(context);
    }
    /**
     * Static, so it lasts as long as the process keeps this class loaded, and nothing here sets it
     * back to false.
     */
    private static boolean adShownOnThisProcess = false;

    @Override
    public ArrayList<Pair<String, String>> getAdSources() {
        ArrayList<Pair<String, String>> adConfig;
        if(!adShownOnThisProcess){
            adConfig = AdConfig.getInstance().getOpenAppSplashAds();
        }else{
            adConfig = AdConfig.getInstance().getResumeAppSplashAds();
        }
        Logger.d(TAG,"adConfig: " +  adConfig.toString());
        return adConfig;
    }

    /**
     * Example: before any show, with an empty open-app value, this returns t:2; after a show it
     * reads the resume-app value instead.
     */
    @Override
    public String getFrequency() {
        String frequency;
        if(!adShownOnThisProcess){
            frequency = AdConfig.getInstance().getOpenAppSplashFrequency();
        }else{
            frequency = AdConfig.getInstance().getResumeAppSplashFrequency();
        }
        if(frequency == null || TextUtils.isEmpty(frequency)){
            frequency = "t:"+ DEFAULT_FREQUENCY;
        }
        LogUtils.verbose(TAG,"Get frequency: adSHownOnThisProcess="+adShownOnThisProcess+"; frequency="+frequency);
        return frequency;
    }

    /**
     * True only when no splash ad has been shown yet and loadAd has run at least once; one load
     * whose ad is not yet shown gives true, and any show afterwards gives false.
     */
    public boolean shouldLoadOnUnlock(){

        Log.d(TAG, "shouldLoadWhenUnlock isAdSHownOnThisProcess:"+ adShownOnThisProcess+ " intentionCount:" + intentCount);
       return !adShownOnThisProcess && intentCount != 0;
    }

    /**
     * Capturing the flag now lets tracking reflect which kind of request this was even if another
     * ad sets it before these callbacks arrive; intentCount rises only after the base call
     * returns.
     */
    @Override
    public void loadAd(Object origin, AdListener listener) {
        // Ads loaded before any splash ad was shown count as open-app ads
        boolean currentFrequencyFlag;
        if(!adShownOnThisProcess){
            currentFrequencyFlag = true;
        }else{
            currentFrequencyFlag = false;
        }
        super.loadAd(origin, new SplashAdListener(context, listener, currentFrequencyFlag));
        intentCount++;
    }

    /**
     * Forwards callbacks without null checks, so loadAd needs a non-null listener; it adds
     * tracking and ad wrapping on top.
     */
    private static class SplashAdListener implements AdListener {

        private Context context;
        private AdListener listener;
        private boolean frequencyFlag;

        private SplashAdListener(Context context, AdListener listener, boolean frequencyFlag) {
            this.context = context;
            this.listener = listener;
            this.frequencyFlag = frequencyFlag;
        }

        @Override
        public void onAdReady() {
            this.listener.onAdReady();
        }

        @Override
        public void onAdLoaded(Object loadedAd) {
            // Wraps the loaded ad so that showing it marks this process as having shown a splash ad
            Ad ad = new Ad() {
                @Override
                public Object getRawAd() {
                    return null;
                }

                @Override
                public void load(Context context, AdListener listener) {

                }

                // Only show does work here: getRawAd gives null and load is empty, and the cast
                // means a loadedAd that is not an Ad fails at show time rather than at load.
                @Override
                public void show(Context context, Object activity) {
                    ((Ad)loadedAd).show(context,activity);
                    // Set after the real show returns, so later source and frequency lookups use
                    // the resume-app keys.
                    adShownOnThisProcess = true;
                }
            };
            this.listener.onAdLoaded(ad);

        }

        @Override
        public void onAdFailedToShow(Object adListener) {
            this.listener.onAdFailedToShow(adListener);
        }

        @Override
        public void onAdClicked() {
            this.listener.onAdClicked();
        }

        @Override
        public void onAdImpression() {
            this.listener.onAdImpression();
            InstallTracker.getInstance().trackSplashAdImpression(context, frequencyFlag);
        }

        @Override
        public void onAdShown() {
            this.listener.onAdShown();
            InstallTracker.getInstance().trackSplashAdShown(context, frequencyFlag);
        }

        @Override
        public void onAdError(Object o) {
            this.listener.onAdError(o);
        }

        /**
         * Dismissal is not forwarded to the caller's listener.
         */
        @Override
        public void onAdDismissed() {
        }
    }
}
