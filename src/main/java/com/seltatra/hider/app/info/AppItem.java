package com.seltatra.hider.app.info;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * Interface for each app item
 */
public interface AppItem {
    Drawable getIcon();

    String getName();

    /**
     * Starts the item, using the given activity as its host.
     */
    void launch(Activity activity);
}
