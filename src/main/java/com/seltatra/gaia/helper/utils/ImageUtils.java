package com.seltatra.gaia.helper.utils;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** The bitmap scaled to percent of its width and height (at least 1 pixel each). */
    public static Bitmap shrink(Bitmap bitmap, int percent) {
        int w = Math.max(1, bitmap.getWidth() * percent / 100);
        int h = Math.max(1, bitmap.getHeight() * percent / 100);
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
