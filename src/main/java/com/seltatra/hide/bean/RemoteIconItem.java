package com.seltatra.hide.bean;

/**
 * An icon ad from the remote config ("main_board_icon_ads", read with Gson); its icon is loaded
 * from iconUrl.
 */
public class RemoteIconItem extends AppListItem {
    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }
}
