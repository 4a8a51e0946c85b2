package com.seltatra.hide.bean;

import android.graphics.drawable.Drawable;

/**
 * One cell of the home grid or of the fix-function row. Only installed or pending clones are
 * virtual apps; the grid's order applies to those alone.
 */
public abstract class AppListItem {
    public String name;
    // Transient: Gson, reading remote icon ads, cannot reflect into a Drawable; their JSON has no icon.
    public transient Drawable icon;

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isVirtualApp() {
        return false;
    }
}
