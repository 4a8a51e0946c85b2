/*
 * Builds a theme from a guest package's own resources, loaded through getResourcesForApplication,
 * and reads the requested attributes from it. The values come back in a ResolvedTheme, or null on
 * any failure.
 */
package com.seltatra.gaia.server.am;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.pm.PackageCenter;

/**
 * Resolves style attributes of a guest's theme from the guest's own resources.
 */
public class ThemeAttributeResolver {

    private static final String TAG = LogTags.tagOf(ThemeAttributeResolver.class);

    private static final ThemeAttributeResolver INSTANCE = new ThemeAttributeResolver();

    public static ThemeAttributeResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Null when the package is not installed or its resources can't be loaded.
     */
    public ResolvedTheme resolve(String packageName, int theme, int[] attrs) {
        ApplicationInfo info = PackageCenter.get().getApplicationInfo(packageName, 0, 0);
        if (info == null) {
            return null;
        }
        try {
            Resources.Theme t = ClientEnvironment.get().getPackageManager().getResourcesForApplication(info).newTheme();
            // A theme of 0 falls back to the application's default theme in info.theme.
            t.applyStyle(theme != 0 ? theme : info.theme, true);
            // The TypedArray goes to the caller inside ResolvedTheme, and nothing here recycles
            // it.
            return new ResolvedTheme(t.obtainStyledAttributes(attrs));
        } catch (Exception e) {
            Logger.warn(TAG, e);
            return null;
        }
    }

    public static class ResolvedTheme {
        public final TypedArray attributes;

        ResolvedTheme(TypedArray attributes) {
            this.attributes = attributes;
        }
    }
}
