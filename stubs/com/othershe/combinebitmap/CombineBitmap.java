// Stands in for the CombineBitmap library: loads the pictures at the given URLs (the placeholder where one fails)
// on a worker thread and combines them into one bitmap with the layout manager, handed over on the main thread.
package com.othershe.combinebitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.othershe.combinebitmap.layout.WechatLayoutManager;
import com.othershe.combinebitmap.listener.OnProgressListener;

import java.io.InputStream;
import java.net.URL;

public class CombineBitmap {
    public static Builder init(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private WechatLayoutManager layoutManager = new WechatLayoutManager();
        private int size, gap, gapColor, placeholder;
        private String[] urls = new String[0];
        private OnProgressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setLayoutManager(WechatLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            return this;
        }

        /**
         * The size is used as pixels here, while the library's setSize takes dp.
         */
        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        /**
         * The gap is used as pixels here, while the library's setGap takes dp.
         */
        public Builder setGap(int gap) {
            this.gap = gap;
            return this;
        }

        public Builder setGapColor(int gapColor) {
            this.gapColor = gapColor;
            return this;
        }

        public Builder setPlaceholder(int placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public Builder setUrls(String... urls) {
            this.urls = urls;
            return this;
        }

        public Builder setOnProgressListener(OnProgressListener listener) {
            this.listener = listener;
            return this;
        }

        public void build() {
            if (listener != null) listener.onStart();
            new Thread(() -> {
                Bitmap[] bitmaps = new Bitmap[urls.length];
                for (int i = 0; i < urls.length; i++) bitmaps[i] = load(urls[i]);
                Bitmap result = layoutManager.combineBitmap(size, gap, gapColor, bitmaps);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) listener.onComplete(result);
                });
            }).start();
        }

        private Bitmap load(String url) {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
                // a missing or broken picture takes the placeholder
            }
            return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), placeholder);
        }
    }
}
