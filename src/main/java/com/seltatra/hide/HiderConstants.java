/*
 * Collects app-wide constants: message and tag strings, on/off switches, a helper package name,
 * numeric limits, and the ordered item classes the photo vault lists. Every field is public static
 * final, so it is read without creating an instance.
 */
package com.seltatra.hide;

import com.gaia.ngallery.items.CameraAppItem;
import com.gaia.ngallery.items.GalleryAppItem;
import com.gaia.ngallery.items.VideoAppItem;
import com.seltatra.hider.app.info.AppItem;

import java.util.Arrays;
import java.util.List;

public class HiderConstants {


    public static final String FIRST_LAUNCH_MESSAGE = "First launch new Version";
    public static final String ADD_APP_GUIDE_MESSAGE = "Should show add app guide";

    public static  final int LAUNCH_THRESHOLD = 5;

    public static final boolean GUIDE_ENABLED = true;

    /**
     * A tag string, not a switch; PROTECT_ENABLED below is the switch.
     */
    public static final String NOT_NEED_PROTECT_TAG = "tag_launcher_not_need_protect";
    public static final  boolean PROTECT_ENABLED = true;
    public static final  String HELPER_APP_PACKAGE = "com.app.hider.master.vault.dialer.helper64";
    public static final String PERMISSION_DIALOG_TAG = "request_permission_dialog";
    public static final int TIMEOUT_MILLIS = 6000;
    /**
     * Both group fields hold short key strings rather than addresses.
     */
    public static final String FACEBOOK_GROUP_URL = "url_facebook_group";
    public static final String WHATSAPP_GROUP_URL = "url_whatsapp_group";
    public static final int DEFAULT_LIMIT = 24;
    /** The items the photo vault lists, in order: picker, camera, video. */
    public static final List<Class<? extends AppItem>> galleryList = Arrays.asList(GalleryAppItem.class, CameraAppItem.class, VideoAppItem.class);
}
