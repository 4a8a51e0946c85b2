package com.seltatra.hide.bean;

import android.app.Activity;
import android.view.View;

import com.seltatra.hider.app.info.AppItem;

/**
 * A fix-function button: a built-in item (gallery, camera, video) and the action run when it is
 * tapped, before the item itself is launched.
 */
public class ActionItem extends AppListItem {
    private final AppItem item;
    private final Action action;

    public ActionItem(AppItem item, Action action) {
        this.item = item;
        this.action = action;
        name = item.getName();
        icon = item.getIcon();
    }

    public void perform(Activity activity, View view) {
        action.run(activity, view);
        item.launch(activity);
    }

    public interface Action {
        void run(Activity activity, View view);
    }
}
