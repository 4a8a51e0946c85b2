/*
 * Decides whether an activity's theme makes its window look like a dialog. handle reads the
 * ActivityInfo and resolves three Window theme attributes for its package and theme through
 * ThemeAttributeResolver. If that yields nothing, it falls back to a theme built from AppManager's
 * Resources for the same package. Success writes RESULT_KEY 0 together with LIKELY_DIALOG_KEY; any
 * Throwable writes RESULT_KEY -1 without the flag.
 */
package com.seltatra.gaia.helper.compat.bit32bit64;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.victims.com.android.internal.RN;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.am.ThemeAttributeResolver;

/**
 * Provider to check if the activity given by activity_info is dialog like based on window's attributes
 */
public class StubActivityDialogProvider implements Gaia32bit64bitProvider.Callback {

    public static final String ACTIVITY_INFO_KEY = ".activity_info";
    public static final String VPID_KEY = ".vpid";

    public static final String RESULT_KEY = ".result";
    public static final String LIKELY_DIALOG_KEY = ".likely_dialog";

    private static final String TAG = LogTags.getTag(StubActivityDialogProvider.class);


    @Override
    public void handle(Bundle extras, Bundle result) {
        extras.getInt(VPID_KEY);
        ActivityInfo ai = extras.getParcelable(ACTIVITY_INFO_KEY);
        // Without an ActivityInfo nothing is written, so the result holds neither key.
        if (ai == null) {
            return;
        }
        try {
            // The three indices address positions within attributes obtained with wStyle, so they
            // must come from the same styleable.
            int[] wStyle = RN.G.styleable.Window.get();
            int translucentIndex = RN.G.styleable.Window_windowIsTranslucent.get();
            int floatingIndex = RN.G.styleable.Window_windowIsFloating.get();
            int showWallpaperIndex = RN.G.styleable.Window_windowShowWallpaper.get();


            // All three flags start false, so if neither lookup yields attributes, the activity is
            // reported as not dialog-like.
            boolean windowIsTranslucent = false;
            boolean windowIsFloating = false;
            boolean windowShowWallpaper = false;

            Logger.info(TAG, "fetchStubActivity using info from system (may cause some problem)");
            ThemeAttributeResolver.ResolvedTheme vResolved =
                    ThemeAttributeResolver.getInstance().resolve(ai.packageName, ai.theme, wStyle);
            // The resolver's result takes priority; the fallback runs only when it returns null or
            // carries no attributes.
            if (vResolved != null && vResolved.attributes != null) {
                windowShowWallpaper = vResolved.attributes.getBoolean(showWallpaperIndex, false);
                windowIsTranslucent = vResolved.attributes.getBoolean(translucentIndex, false);
                windowIsFloating = vResolved.attributes.getBoolean(floatingIndex, false);
            } else {
                Resources systemR = AppManager.getInstance().createResources(ai.packageName);
                if (systemR != null) {
                    // The style is read straight from ai.theme on a fresh theme, so an attribute
                    // that style does not set keeps its false default.
                    TypedArray systemA = systemR.newTheme().obtainStyledAttributes(ai.theme, wStyle);
                    if (systemA != null) {
                        windowShowWallpaper = systemA.getBoolean(showWallpaperIndex, false);
                        windowIsTranslucent = systemA.getBoolean(translucentIndex, false);
                        windowIsFloating = systemA.getBoolean(floatingIndex, false);
                    }
                }
            }
            result.putInt(RESULT_KEY, 0);
            // One flag is enough: a translucent window that is not floating and shows no wallpaper
            // still counts, since true || false || false gives true.
            result.putBoolean(LIKELY_DIALOG_KEY, windowShowWallpaper || windowIsTranslucent || windowIsFloating);
        } catch (Throwable e) {
            result.putInt(RESULT_KEY, -1);
            e.printStackTrace();
        }
    }
}
