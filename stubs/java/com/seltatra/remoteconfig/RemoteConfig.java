// Stand-in for the maker's remote config client:
// reads key=value lines (java.util.Properties) from the source the system property
// "remoteconfig.source" names - a file path, or an http:// address of a server on this machine -
// and keeps them. With no source, or one that cannot be read, init reports failure and the values
// stay as they were (none at first), so the app's defaults apply.
package com.seltatra.remoteconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class RemoteConfig {
    public static final String SOURCE_PROPERTY = "remoteconfig.source";

    public interface InitCallback {
        void onSuccess();

        void onFailure(String msg);
    }

    /** The values read last. */
    public static class Provider {
        private volatile Properties values = new Properties();

        /** The value under the key, or null when the config has none. */
        public String getString(String key) {
            return values.getProperty(key);
        }
    }

    private static final RemoteConfig instance = new RemoteConfig();
    private final Provider provider = new Provider();

    public static RemoteConfig getInstance() {
        return instance;
    }

    public Provider getProvider() {
        return provider;
    }

    /** Reads the source on a worker thread; the callback runs on the main thread. */
    public void init(Context context, InitCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String source = System.getProperty(SOURCE_PROPERTY, "");
            if (source.isEmpty()) {
                main.post(() -> callback.onFailure("no config source set"));
                return;
            }
            Properties values = new Properties();
            try (InputStream in = source.startsWith("http://") ? new URL(source).openStream() : new FileInputStream(source)) {
                values.load(in);
            } catch (Exception e) {
                main.post(() -> callback.onFailure(e.toString()));
                return;
            }
            provider.values = values;
            main.post(callback::onSuccess);
        }, "RemoteConfig").start();
    }
}
