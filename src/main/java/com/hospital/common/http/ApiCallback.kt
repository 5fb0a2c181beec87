/*
 * Adapts an RxJava Observer to two lambdas: each emitted item goes to success, and each error is
 * logged and then passed to the optional error handler.
 */
package com.hospital.common.http

import com.hospital.common.common.AppManager
import com.hospital.common.util.ToastUtil
import com.vise.log.ViseLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class ApiCallback<T : Any>(private val success: (T) -> Unit, private val error: ((Throwable) -> Unit)? = null) : Observer<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(data: T) {
        success(data)
    }

    override fun onError(e: Throwable) {
        if (e is CustomException) {
            ViseLog.e("错误码:" + e.code + ",错误信息:" + e.msg)
            // Without an error handler the message is shown to the user directly
            if (error == null) {
                ToastUtil.showToast(AppManager.appContext, e.msg)
            }
        } else {
            ViseLog.e("错误信息:" + e.message)
        }
        // With no handler, errors other than CustomException are only logged and nothing is shown
        // to the user.
        error?.invoke(e)
    }

    override fun onComplete() {
    }
}
