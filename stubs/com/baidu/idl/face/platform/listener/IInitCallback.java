// Stand-in for the Baidu face SDK's initialisation listener.
package com.baidu.idl.face.platform.listener;

public interface IInitCallback {
    void initSuccess();

    void initFailure(int code, String message);
}
