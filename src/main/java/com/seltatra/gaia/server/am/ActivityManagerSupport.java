package com.seltatra.gaia.server.am;

import android.content.Context;

/**
 * Joins the activity starter to the "activity" service once that is up.
 */
public class ActivityManagerSupport {

    public static void init(Context context) {
        BroadcastDispatcher dispatcher = BroadcastDispatcher.get();
        dispatcher.starter = new ActivityStarter(dispatcher);
    }
}
