/*
 * Tests the ad settings read through RemoteConfig. initConfig points the config at a file through
 * a system property, runs init and pumps the main looper until a callback reports. configFile
 * writes such a file. The tests check which values win: defaults with no keys or no source,
 * per-placement remote values, and earlier values kept after a failed read. They also check that
 * with no ad fill each manager reports an error or stays unloaded. The config is a singleton, so
 * the order of initConfig calls within a test decides what later assertions see.
 */
package com.seltatra.hide.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Pair;

import com.apktool.app.hider.DefaultAdConfig;
import com.seltatra.ads.commons2.common.AdListener;
import com.seltatra.remoteconfig.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's ad settings over remote config, their defaults, and the no-ad path. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs RemoteConfig.init as SplashActivity does on the given source; "ok" or the failure message. */
    public static String initConfig(String source) {
        // A null source clears the property, and init then reports a failure message instead of
        // "ok".
        if (source == null) {
            System.clearProperty(RemoteConfig.SOURCE_PROPERTY);
        } else {
            System.setProperty(RemoteConfig.SOURCE_PROPERTY, source);
        }
        // One-slot array so the anonymous callback can store the outcome. Null means neither
        // callback has run yet.
        String[] result = new String[1];
        RemoteConfig.getInstance().init(RuntimeEnvironment.getApplication(), new RemoteConfig.InitCallback() {
            @Override public void onSuccess() {
                result[0] = "ok";
            }

            @Override public void onFailure(String msg) {
                result[0] = msg;
            }
        });
        // Pumps the main looper for at most 5 s of wall time. If neither callback fires in that
        // time, the method returns null.
        for (long end = System.currentTimeMillis() + 5000; result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    public static String configFile(String... lines) throws Exception {
        // Each argument becomes one line of a new temp file, and the file's path is what
        // initConfig takes.
        File file = File.createTempFile("remote", ".properties");
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.getPath();
    }

    @Test
    public void withoutConfigSourceTheDefaultsApply() throws Exception {
        // The keyless file is read successfully first. The null-source call that follows fails and
        // keeps that empty set, so only defaults remain.
        assertEquals("ok", initConfig(configFile("# no keys")));
        assertEquals("no config source set", initConfig(null));
        AdConfig config = AdConfig.getInstance();
        // 24 is the fallback passed in, and with no splash_ad_timeout key it comes back unchanged.
        assertEquals(24, config.getSplashAdTimeout(24));
        // assertSame: the default list object itself is returned.
        assertSame(DefaultAdConfig.MAIN_BOARD_CARD_ADS, config.getMainBoardCardAds());
        assertTrue(config.getMainBoardIconAds().isEmpty());
        // With no remote keys each manager falls back to its own default frequency. The
        // interstitial has none, so it returns null.
        assertEquals("t:1", CardAdManager.getInstance().getFrequency());
        assertEquals("t:2", SplashAdManager.getInstance().getFrequency());
        assertNull(InterstitialAdManager.getInstance().getFrequency());
        assertTrue(AdNetworkManager.getInstance().initAdNetworks(app));
    }

    @Test
    public void remoteValuesOverrideTheDefaultsPerPlacement() throws Exception {
        // The card placement gets a frequency and one source. The splash placement gets only a
        // frequency.
        assertEquals("ok", initConfig(configFile(
                "MAIN_BOARD_CARD_AD={\"frequency\":\"t:3\",\"sources\":[[\"net\",\"unit\"]]}",
                "OPEN_APP_SPLASH_AD={\"frequency\":\"t:5\"}",
                "splash_ad_timeout=10")));
        // An unreadable source reports failure and keeps the values read before.
        assertTrue(initConfig("/nonexistent/remote.properties").contains("FileNotFound"));
        // These values from the good read survive the failed one.
        assertEquals("t:3", CardAdManager.getInstance().getFrequency());
        // Each inner [network, unit] array in the sources JSON becomes one Pair, in order.
        assertEquals(new ArrayList<>(Arrays.asList(new Pair<>("net", "unit"))), CardAdManager.getInstance().getAdSources());
        assertEquals("t:5", SplashAdManager.getInstance().getFrequency());
        // The splash entry names no sources, so the default list object is kept for that field
        // while its frequency is overridden. Overrides work field by field within a placement.
        assertSame(DefaultAdConfig.SPLASH_ADS, SplashAdManager.getInstance().getAdSources());
        // The remote 10 replaces the fallback 24.
        assertEquals(10, AdConfig.getInstance().getSplashAdTimeout(24));
    }

    @Test
    public void noAdIsFilled() {
        List<String> events = new ArrayList<>();
        // Records the name of each listener callback, in call order.
        AdListener listener = (AdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdListener.class}, (proxy, method, args) -> events.add(method.getName()));
        SplashAdManager splash = SplashAdManager.getInstance();
        splash.init(app);
        // With a null first argument, exactly one callback, onAdError, is expected.
        splash.loadAd(null, listener);
        assertEquals(Arrays.asList("onAdError"), events);
        // A request was made and no splash ad shown: the next unlock asks again.
        assertTrue(splash.shouldLoadOnUnlock());
        events.clear();
        // The card manager keeps its load errors to itself.
        CardAdManager.getInstance().loadCardAd(app, listener, CardAdManager.createAdLoader(app));
        assertTrue(events.isEmpty());
        // LoadingActivity opens the guest app straight away when no interstitial is loaded.
        assertFalse(AdManager.getInstance().isLoaded());
    }
}
