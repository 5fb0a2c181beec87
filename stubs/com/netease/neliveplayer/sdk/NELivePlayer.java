// Stands in for the live player SDK's NELivePlayer: decodes nothing; it plays its data source once prepared with a
// display, when told to autoplay.
package com.netease.neliveplayer.sdk;

import android.view.SurfaceHolder;

public class NELivePlayer {
    public static NELivePlayer create() {
        return new NELivePlayer();
    }

    private String dataSource;
    private SurfaceHolder display;
    private boolean autoplay, playing;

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
        playing = autoplay && dataSource != null && display != null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = false;
        display = null;
    }
}
