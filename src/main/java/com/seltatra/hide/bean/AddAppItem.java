package com.seltatra.hide.bean;

import android.content.Context;

import com.app.hider.master.vault.dialer.R;

/**
 * The "+" cell that opens the picker of installed apps.
 */
public class AddAppItem extends AppListItem {
    public AddAppItem(Context context) {
        name = context.getString(R.string.add_app);
        icon = context.getResources().getDrawable(R.drawable.ic_add_app);
    }
}
