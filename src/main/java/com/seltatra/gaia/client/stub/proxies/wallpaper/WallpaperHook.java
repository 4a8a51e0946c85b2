package com.seltatra.gaia.client.stub.proxies.wallpaper;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The wallpaper service: the wallpaper is read and set as the host, for the host's user.
 */
public class WallpaperHook extends SystemServiceHook {

    public WallpaperHook() {
        super("wallpaper", "android.app.IWallpaperManager");
        add(Rules.user("getWallpaper", 4), Rules.user("getWallpaperInfo", -1), Rules.user("getWallpaperColors", 1),
                Rules.user("getWallpaperIdForUser", 1), Rules.user("getWallpaperInfoWithFlags", -1));
        host("setWallpaper", "setWallpaperComponentChecked", "isWallpaperSupported", "isSetWallpaperAllowed",
                "setDimensionHints", "setDisplayPadding", "clearWallpaper");
    }
}
