/*
 * Supplies the ad settings for each placement as a lazily created singleton. Each placement has
 * one remote key: its source getter passes that key and a built-in list from DefaultAdConfig to
 * the inherited getAdSources, and its frequency getter passes the same key to getFrequency. Icon
 * ads are read separately as JSON from remote config, and the splash timeout comes from an integer
 * key with a default the caller gives.
 */
package com.seltatra.hide.ads;

import android.text.TextUtils;
import android.util.Pair;

import com.apktool.app.hider.DefaultAdConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltatra.ads.commons2.BaseAdConfig;
import com.seltatra.hide.bean.RemoteIconItem;
import com.seltatra.remoteconfig.RemoteConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AdConfig extends BaseAdConfig {

    private static AdConfig instance;
    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two threads that both saw null from creating two instances.
     */
    public static AdConfig getInstance() {
        if (instance == null) {
            synchronized (AdConfig.class) {
                if (instance == null) {
                    instance = new AdConfig();
                }
            }
        }
        return instance;
    }

    public ArrayList<Pair<String, String>> getOpenAppSplashAds() {
        return getAdSources("OPEN_APP_SPLASH_AD", DefaultAdConfig.SPLASH_ADS);
    }

    public ArrayList<Pair<String, String>> getResumeAppSplashAds() {
        return getAdSources("RESUME_APP_SPLASH_AD", DefaultAdConfig.SPLASH_ADS);
    }

    public ArrayList<Pair<String, String>> getMainBoardCardAds() {
        return getAdSources("MAIN_BOARD_CARD_AD", DefaultAdConfig.MAIN_BOARD_CARD_ADS);
    }
    public ArrayList<Pair<String, String>> getGalleryBannerAds() {
        return getAdSources("GALLERY_MAIN_BOARD_BANNER_AD", DefaultAdConfig.GALLERY_MAIN_BOARD_BANNER_ADS);
    }
    public ArrayList<Pair<String, String>> getOpenAlbumAds() {
        return getAdSources("OPEN_ALBUM_AD", DefaultAdConfig.OPEN_ALBUM_ADS);
    }
    /**
     * The import interstitial key ends in _CONFIG, and getImportInterstitialFrequency reads the
     * frequency under that same key.
     */
    public ArrayList<Pair<String, String>> getImportInterstitialAds() {
        return getAdSources("IMPORT_APP_INTERSTITIAL_AD_CONFIG", DefaultAdConfig.IMPORT_APP_INTERSTITIAL_ADS);
    }

    public ArrayList<Pair<String, String>> getMainBoardBannerAds() {
        return getAdSources("MAIN_BOARD_BANNER_AD", DefaultAdConfig.MAIN_BOARD_BANNER_ADS);
    }

    public ArrayList<Pair<String, String>> getOpenGuestAppAds() {
        return getAdSources("OPEN_GUEST_APP_AD", DefaultAdConfig.OPEN_GUEST_APP_ADS);
    }

    public String getOpenGuestAppFrequency() {
        return getFrequency("OPEN_GUEST_APP_AD");
    }

    public String getImportInterstitialFrequency() {
        return getFrequency("IMPORT_APP_INTERSTITIAL_AD_CONFIG");
    }

    public String getOpenAlbumFrequency() {
        return getFrequency("OPEN_ALBUM_AD");
    }

    public String getMainBoardCardFrequency() {
        return getFrequency("MAIN_BOARD_CARD_AD");
    }

    public String getResumeAppSplashFrequency() {
        return getFrequency("RESUME_APP_SPLASH_AD");
    }

    public String getOpenAppSplashFrequency() {
        return getFrequency("OPEN_APP_SPLASH_AD");
    }
    /**
     * Returns an empty, non-null list when the remote string is missing or empty, or when reading
     * or parsing throws anything; otherwise it returns the list Gson builds from the JSON array.
     */
    public ArrayList<RemoteIconItem> getMainBoardIconAds(){
        ArrayList<RemoteIconItem> iconAdvertise = new ArrayList<>();
        try {
            String str = RemoteConfig.getInstance().getProvider().getString("main_board_icon_ads");
            if (str != null && !TextUtils.isEmpty(str)) {
                // The anonymous TypeToken subclass keeps the generic element type, which erasure
                // would otherwise lose, so Gson creates RemoteIconItem objects.
                Type type = new TypeToken<ArrayList<RemoteIconItem>>() {
                }.getType();
                iconAdvertise = new Gson().fromJson(str, type);
            }
        } catch (Throwable ignored) {}
        return iconAdvertise;
    }
    public int getSplashAdTimeout(int defaultValue){
        return getInt("splash_ad_timeout", defaultValue);
    }
}
