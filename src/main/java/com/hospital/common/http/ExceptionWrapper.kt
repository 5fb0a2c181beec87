package com.hospital.common.http

import com.google.gson.JsonParseException
import java.io.IOException
import org.json.JSONException
import retrofit2.HttpException

/**
 * Turns network and parse failures into a CustomException with a code and a message for the user.
 */
object ExceptionWrapper {
    fun handleException(t: Throwable): Throwable = when (t) {
        is CustomException -> t
        is HttpException -> CustomException(t.code(), "网络错误", t)
        is JsonParseException, is JSONException -> CustomException(1001, "解析错误", t)
        is IOException -> CustomException(1002, "网络连接失败", t)
        else -> CustomException(1000, "未知错误", t)
    }
}
