// Stand-in for the photo-vault gallery library's gallery item: opens the system's photo and video
// picker.
package com.gaia.ngallery.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.app.hider.master.vault.dialer.R;
import com.gaia.ngallery.NGallery;
import com.seltatra.hider.app.info.AbstractAppItem;

/**
 * Opens the system picker for images and videos through NGallery.open, asking for no capture file.
 */
public class GalleryAppItem extends AbstractAppItem {
    public GalleryAppItem(Context context) {
        super(context);
    }

    @Override
    protected int getNameRes() {
        return R.string.gallery_item_gallery;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.gallery_item_gallery;
    }

    @Override
    public void launch(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        NGallery.open(activity, intent, null);
    }
}
