/*
 * Configures the gallery library and builds the action items for its gallery, camera and video
 * entries. showGallery builds a GalleryConfig with capture on, a hidden folder on external
 * storage, the activity tracker, a bug reporter, a provider authority and the item list from
 * HiderConstants. It then passes that config with the VaultManager singleton to NGallery.setup.
 * createGalleryItems pairs each app item with a handler that logs a named event through
 * InstallTracker.
 */
package com.seltatra.hider.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.seltatra.hide.HiderConstants;
import com.gaia.ngallery.GalleryConfig;
import com.gaia.ngallery.NGallery;
import com.gaia.ngallery.items.CameraAppItem;
import com.gaia.ngallery.items.GalleryAppItem;
import com.gaia.ngallery.items.VideoAppItem;
import com.seltatra.hide.tracking.InstallTracker;
import com.seltatra.hide.bean.ActionItem;
import com.seltatra.hider.vault.VaultManager;
import com.seltatra.tracker.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

public class GalleryHelper {

    public static void showGallery(Context context) {
        // build config
        String mGalleryName = Environment.getExternalStorageDirectory().getPath() + "/.vaultDialerGallery";
        final GalleryConfig pictureConfig = GalleryConfig.newBuilder(context)
                .setCaptureEnabled(true) // allow capture
                .setStoragePath(mGalleryName) // picture path
                .setTracker(ActivityTracker::track) // track
                .setBugReporter(BugReportHelper.getBugReporter(context))
                .setProviderAuthority("com.seltatra.hide.gallery") // provider
                .setItemList(HiderConstants.galleryList)
                .setDebugMode(false)
                .build();

        NGallery.setup(context, pictureConfig, VaultManager.getInstance());
    }

    /**
     * Each call returns a new list in the order gallery, camera, video.
     */
    public static List<ActionItem> createGalleryItems(Context context) {
        List<ActionItem> items = new ArrayList<>();
        // add photo item
        items.add(new ActionItem(new GalleryAppItem(context), GalleryHelper::startGallery));
        items.add(new ActionItem(new CameraAppItem(context), GalleryHelper::takePhoto));
        items.add(new ActionItem(new VideoAppItem(context), GalleryHelper::recordVideo));
        return items;
    }

    /**
     * Logs the start_gallery event against the given activity.
     */
    private static void startGallery(Activity view, View v) {
        InstallTracker.getInstance().logEvent(view, "start_gallery");
    }

    private static void takePhoto(Activity view, View v) {
        InstallTracker.getInstance().logEvent(view, "take_photo");
    }

    private static void recordVideo(Activity view, View v) {
        InstallTracker.getInstance().logEvent(view, "record_video");
    }
}
