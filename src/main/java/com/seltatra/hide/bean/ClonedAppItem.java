package com.seltatra.hide.bean;

/**
 * An installed clone of a package under one engine user.
 */
public abstract class ClonedAppItem extends AppEntry {
    protected int userId;

    public int getUserId() {
        return userId;
    }
}
