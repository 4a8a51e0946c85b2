/*
 * Initialises each ad network listed in DefaultAdConfig.AD_NETWORKS, creating it by class name and
 * passing it the context and its own parameter map.
 */
package com.seltatra.hide.ads;

import android.content.Context;

import com.apktool.app.hider.DefaultAdConfig;
import com.seltatra.ads.commons2.common.AdNetwork;
import com.seltatra.gaia.helper.utils.Logger;

import java.util.Map;

public class AdNetworkManager {

    private static final String TAG = "a";
    private static AdNetworkManager instance;

    private AdNetworkManager(){}

    public static AdNetworkManager getInstance() {
        if(instance == null){
            synchronized (AdNetworkManager.class){
                instance = new AdNetworkManager();
            }
        }
        return instance;
    }

    /**
     * Returns true only when every entry initialises; the first exception stops the loop, is
     * logged and yields false, leaving earlier networks initialised and later ones untouched.
     */
    public boolean initAdNetworks(Context context){
        Logger.d(TAG,"begin initial adnetwork:");
        try {
            // Keys are ad network class names, values are their init parameters
            Map<String, Map<String, String>> adNetworkMap = DefaultAdConfig.AD_NETWORKS;
            for (Map.Entry<String, Map<String,String>> entry:adNetworkMap.entrySet()){
                // Each key must name an AdNetwork class with an accessible no-argument
                // constructor, or this line throws into the catch below.
                AdNetwork network = (AdNetwork) Class.forName(entry.getKey()).newInstance();
                network.init(context, entry.getValue());
                Logger.d(TAG,"initial adnetwork:"+ entry.getKey());
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG,"init ad network failed",e);
        }
        return false;
    }
}
