package com.apktool.app.hider;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The built-in ad settings AdConfig falls back to when remote config names no sources for a
 * placement. Sources are (ad network, ad unit) pairs; AD_NETWORKS maps each network's AdNetwork
 * class name to its init parameters. No ad network ships with this build, so every list is empty
 * until remote config names one.
 */
public class DefaultAdConfig {
    public static final ArrayList<Pair<String, String>> SPLASH_ADS = new ArrayList<>();
    public static final ArrayList<Pair<String, String>> MAIN_BOARD_CARD_ADS = new ArrayList<>();
    public static final ArrayList<Pair<String, String>> GALLERY_MAIN_BOARD_BANNER_ADS = new ArrayList<>();
    public static final ArrayList<Pair<String, String>> OPEN_ALBUM_ADS = new ArrayList<>();
    public static final ArrayList<Pair<String, String>> IMPORT_APP_INTERSTITIAL_ADS = new ArrayList<>();
    public static final ArrayList<Pair<String, String>> MAIN_BOARD_BANNER_ADS = new ArrayList<>();
    public static final ArrayList<Pair<String, String>> OPEN_GUEST_APP_ADS = new ArrayList<>();
    public static final HashMap<String, Map<String, String>> AD_NETWORKS = new HashMap<>();
}
