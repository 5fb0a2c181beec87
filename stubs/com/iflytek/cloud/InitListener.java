// Stands in for iFlytek's InitListener: the synthesizer's start-up callback type (the app passes none).
package com.iflytek.cloud;

public interface InitListener {
}
