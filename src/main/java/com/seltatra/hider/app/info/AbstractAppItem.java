/*
 * Resolves the name and icon once, in the constructor, from resource ids the subclass supplies.
 * Those id methods run before subclass fields are set. The getters then return the cached values.
 */
package com.seltatra.hider.app.info;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class AbstractAppItem implements AppItem {
    private String name;
    private Drawable icon;

    public AbstractAppItem(Context context) {
        name = context.getString(getNameRes());
        icon = context.getResources().getDrawable(getIconRes());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    protected abstract int getNameRes();

    protected abstract int getIconRes();
}
