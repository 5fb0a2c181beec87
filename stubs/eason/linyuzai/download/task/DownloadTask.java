// Stands in for ELoad's DownloadTask: downloads the URL over okhttp on a worker thread into the target
// file and reports the length, the bytes read so far and completion to its listener.
package eason.linyuzai.download.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask {
    public interface DownloadListener {
        void onDownloadComplete(DownloadTask task);

        void onDownloadContentLengthRead(DownloadTask task, long contentLength);

        void onDownloadBytesRead(DownloadTask task, long bytesLength);
    }

    private final Call call;
    private final File file;
    private DownloadListener listener;

    public DownloadTask(OkHttpClient client, String url, File file, DownloadListener listener) {
        this.call = client.newCall(new Request.Builder().url(url).build());
        this.file = file;
        this.listener = listener;
    }

    public void start() {
        new Thread(this::run, "eload").start();
    }

    private void run() {
        File part = new File(file.getPath() + ".part");
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) throw new java.io.IOException("HTTP " + response.code());
            file.getParentFile().mkdirs();
            DownloadListener l = listener;
            if (l != null) l.onDownloadContentLengthRead(this, response.body().contentLength());
            long read = 0;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    if ((l = listener) != null) l.onDownloadBytesRead(this, read);
                }
            }
            if (!part.renameTo(file)) throw new java.io.IOException("cannot write " + file);
            if ((l = listener) != null) l.onDownloadComplete(this);
        } catch (Exception e) {
            part.delete();
        }
    }

    /** Releases the task: its listener hears nothing more. */
    public void recycle() {
        listener = null;
        call.cancel();
    }
}
