// Stands in for NetEase IM's InvocationFuture: the outcome of a request the in-memory IM cloud has already carried out.
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;

public class InvocationFuture<T> {
    private final int code;
    private final T result;

    private InvocationFuture(int code, T result) {
        this.code = code;
        this.result = result;
    }

    public static <T> InvocationFuture<T> ok(T result) {
        return new InvocationFuture<>(200, result);
    }

    public static <T> InvocationFuture<T> fail(int code) {
        return new InvocationFuture<>(code, null);
    }

    /** 200 on success, else the failure code. */
    public int getCode() {
        return code;
    }

    public T getResult() {
        return result;
    }

    /** Hands the outcome to the callback after the call returns, posted to the main looper as the SDK answers. */
    public void setCallback(RequestCallback<T> callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (code == 200) callback.onSuccess(result);
            else callback.onFailed(code);
        });
    }
}
