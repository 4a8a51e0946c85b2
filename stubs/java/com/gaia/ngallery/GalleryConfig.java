// Stand-in for the photo-vault gallery library's configuration: where captures are stored, the
// FileProvider authority that hands their files to the camera, the tracker and the bug reporter.
package com.gaia.ngallery;

import android.content.Context;

import com.seltatra.bugreport.commons.BugReporter;
import com.seltatra.hider.app.info.AppItem;

import java.util.List;

public class GalleryConfig {
    public interface Tracker {
        void track(String event);
    }

    boolean captureEnabled;
    String storagePath;
    Tracker tracker;
    BugReporter bugReporter;
    String providerAuthority;
    boolean debugMode;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final GalleryConfig config = new GalleryConfig();

        public Builder setCaptureEnabled(boolean enabled) {
            config.captureEnabled = enabled;
            return this;
        }

        public Builder setStoragePath(String path) {
            config.storagePath = path;
            return this;
        }

        public Builder setTracker(Tracker tracker) {
            config.tracker = tracker;
            return this;
        }

        public Builder setBugReporter(BugReporter reporter) {
            config.bugReporter = reporter;
            return this;
        }

        public Builder setProviderAuthority(String authority) {
            config.providerAuthority = authority;
            return this;
        }

        /** The stand-in has no gallery screen of its own to list the items on. */
        public Builder setItemList(List<Class<? extends AppItem>> items) {
            return this;
        }

        public Builder setDebugMode(boolean debug) {
            config.debugMode = debug;
            return this;
        }

        public GalleryConfig build() {
            return config;
        }
    }
}
