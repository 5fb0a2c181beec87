// Stands in for iFlytek's SpeechError: why a speech synthesis ended early.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
