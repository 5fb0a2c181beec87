// Stands in for the live player SDK's NELivePlayer: decodes nothing; it plays its data source once prepared with a
// display, when told to autoplay; like a media player, it refuses to be prepared a second time.
package com.netease.neliveplayer.sdk;

import android.view.SurfaceHolder;

public class NELivePlayer {
    public static NELivePlayer create() {
        return new NELivePlayer();
    }

    private String dataSource;
    private SurfaceHolder display;
    private boolean autoplay, prepared, playing;

    public String getDataSource() {
        return dataSource;
    }

    public boolean setDataSource(String path) {
        dataSource = path;
        return path != null;
    }

    public void setHardwareDecoder(boolean hardware) {
    }

    public void setShouldAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setVolume(float volume) {
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void prepareAsync() {
        if (prepared) throw new IllegalStateException("prepareAsync on a prepared player");
        prepared = true;
        playing = autoplay && dataSource != null && display != null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = prepared = false;
        display = null;
    }
}
