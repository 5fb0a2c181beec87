// Stands in for NERtc's NERtcRemoteVideoStreamType: the quality of a remote video stream.
package com.netease.lava.nertc.sdk.video;

public enum NERtcRemoteVideoStreamType {
    kNERtcRemoteVideoStreamTypeHigh
}
