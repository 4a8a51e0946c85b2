package com.seltatra.gaia.client.stub.proxies.download;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The download service, where a platform registers one under Context.DOWNLOAD_SERVICE: downloads
 * are made and queried as the host.
 */
public class DownloadHook extends SystemServiceHook {

    public DownloadHook() {
        super("download", "android.app.IDownloadManager");
        host("enqueue", "query", "remove", "restartDownload");
    }
}
