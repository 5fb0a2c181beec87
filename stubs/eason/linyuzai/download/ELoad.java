// Stands in for the ELoad downloader: builds download tasks that fetch a URL over okhttp into a file.
package eason.linyuzai.download;

import android.content.Context;

import java.io.File;

import eason.linyuzai.download.task.DownloadTask;
import okhttp3.OkHttpClient;

public class ELoad {
    private final OkHttpClient client = new OkHttpClient();

    public static class Builder {
        public Builder(Context context) {
        }

        public ELoad build() {
            return new ELoad();
        }
    }

    public TaskBuilder url(String url) {
        return new TaskBuilder(url);
    }

    public class TaskBuilder {
        private final String url;
        private String filepath;
        private String filename;
        private DownloadTask.DownloadListener listener;

        TaskBuilder(String url) {
            this.url = url;
        }

        public TaskBuilder filepath(String path) {
            filepath = path;
            return this;
        }

        public TaskBuilder filename(String name) {
            filename = name;
            return this;
        }

        public TaskBuilder downloadListener(DownloadTask.DownloadListener l) {
            listener = l;
            return this;
        }

        public DownloadTask create() {
            return new DownloadTask(client, url, new File(filepath, filename), listener);
        }
    }
}
