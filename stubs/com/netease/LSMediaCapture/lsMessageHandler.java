// Stands in for the live-push SDK's lsMessageHandler: where the capture reports its messages.
package com.netease.LSMediaCapture;

public interface lsMessageHandler {
    void handleMessage(int what, Object obj);
}
