// Stands in for the live-push SDK's lsLogUtil: its log levels.
package com.netease.LSMediaCapture;

public class lsLogUtil {
    public enum LogLevel {
        INFO
    }
}
