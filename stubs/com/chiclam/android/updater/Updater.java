// Stands in for the chiclam updater: hands the file to the system DownloadManager and keeps its download id.
package com.chiclam.android.updater;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.chiclam.android.util.UpdaterUtils;

public class Updater {
    private static final Updater INSTANCE = new Updater();
    private boolean showLog;

    public static Updater get() {
        return INSTANCE;
    }

    public Updater showLog(boolean show) {
        showLog = show;
        return this;
    }

    /**
     * Each call enqueues a new download; the chiclam Updater first checks the saved id's status
     * and installs an already finished download instead.
     */
    public void download(UpdaterConfig config) {
        Uri uri = Uri.parse(config.fileUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(config.title)
                .setDescription(config.description)
                .setAllowedNetworkTypes(config.allowedNetworkTypes)
                .setDestinationInExternalFilesDir(config.context, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        if (config.canMediaScanner) request.allowScanningByMediaScanner();
        DownloadManager dm = (DownloadManager) config.context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(request);
        UpdaterUtils.saveDownloadId(config.context, id);
        if (showLog) Log.d("Updater", "download " + id + ": " + config.fileUrl);
    }
}
