// Stand-in for the photo-vault gallery library's video item: records a video with the system
// camera into the gallery's storage.
package com.gaia.ngallery.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.app.hider.master.vault.dialer.R;
import com.gaia.ngallery.NGallery;
import com.seltatra.hider.app.info.AbstractAppItem;

public class VideoAppItem extends AbstractAppItem {
    public VideoAppItem(Context context) {
        super(context);
    }

    @Override
    protected int getNameRes() {
        return R.string.gallery_item_video;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.gallery_item_video;
    }

    @Override
    public void launch(Activity activity) {
        NGallery.open(activity, new Intent(MediaStore.ACTION_VIDEO_CAPTURE), ".mp4");
    }
}
