package com.seltatra.hide.bean;

/**
 * A clone in the grid, installed or still being installed, named by its package.
 */
public abstract class AppEntry extends AppListItem {
    protected String packageName;

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isVirtualApp() {
        return true;
    }
}
