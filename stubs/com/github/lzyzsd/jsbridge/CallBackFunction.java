// Stand-in for the JsBridge library (X5 variant): the answer channel of one call.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
