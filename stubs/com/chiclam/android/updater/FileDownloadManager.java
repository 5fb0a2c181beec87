// Stands in for the chiclam updater's FileDownloadManager: asks the system DownloadManager for a download's status.
package com.chiclam.android.updater;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

public class FileDownloadManager {
    private static final FileDownloadManager INSTANCE = new FileDownloadManager();

    public static FileDownloadManager get() {
        return INSTANCE;
    }

    /** The DownloadManager.STATUS_* of the download, or -1 when the system knows no such download. */
    public int getDownloadStatus(Context context, long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
            if (c != null && c.moveToFirst()) {
                return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        }
        return -1;
    }
}
