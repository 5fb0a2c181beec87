package com.hospital.common.other;

import com.netease.nimlib.sdk.RequestCallback;
import com.vise.log.ViseLog;

/**
 * An IM request callback that hands the result to success and only logs a failure, named by tag.
 * Java, so that success may be a lambda and still receive a null result (a Void request's).
 */
public class SimpleRequestCallback<T> implements RequestCallback<T> {
    public interface Success<T> {
        void invoke(T result);
    }

    private final String tag;
    private final Success<T> success;

    public SimpleRequestCallback(String tag, Success<T> success) {
        this.tag = tag;
        this.success = success;
    }

    @Override
    public void onSuccess(T param) {
        success.invoke(param);
    }

    @Override
    public void onFailed(int code) {
        ViseLog.e(tag + "失败,code:" + code);
    }

    @Override
    public void onException(Throwable exception) {
        ViseLog.e(tag + "异常:" + exception);
    }
}
