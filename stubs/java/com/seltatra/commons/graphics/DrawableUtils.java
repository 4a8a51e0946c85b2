// Stand-in for the maker's common library: drawable helpers.
package com.seltatra.commons.graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.seltatra.commons.utils.BitmapUtils;

public class DrawableUtils {
    public static Bitmap toBitmap(Drawable drawable) {
        return BitmapUtils.drawableToBitmap(drawable);
    }
}
