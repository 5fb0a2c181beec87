// Stands in for the chiclam updater's UpdaterConfig: what to download and how the system shows it.
package com.chiclam.android.updater;

import android.content.Context;

public class UpdaterConfig {
    final Context context;
    String title;
    String description;
    String fileUrl;
    boolean canMediaScanner;
    int allowedNetworkTypes;

    UpdaterConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public static class Builder {
        private final UpdaterConfig config;

        public Builder(Context context) {
            config = new UpdaterConfig(context);
        }

        public Builder setTitle(String title) {
            config.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            config.description = description;
            return this;
        }

        public Builder setFileUrl(String url) {
            config.fileUrl = url;
            return this;
        }

        public Builder setCanMediaScanner(boolean can) {
            config.canMediaScanner = can;
            return this;
        }

        public Builder setAllowedNetworkTypes(int types) {
            config.allowedNetworkTypes = types;
            return this;
        }

        public UpdaterConfig build() {
            return config;
        }
    }
}
