package com.seltatra.hide.bean;

import android.graphics.drawable.Drawable;

/**
 * Placeholder for a package the engine is still installing.
 */
public class PendingApp extends AppEntry {
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
