// Stands in for NetEase IM's Observer: a listener the in-memory IM cloud calls with each event.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
