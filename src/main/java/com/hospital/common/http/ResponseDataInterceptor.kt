/*
 * Reads each response body as UTF-8 JSON, logs it, and rewrites it according to its code field.
 * Failed responses carry no data, and successful ones always carry data.
 */
package com.hospital.common.http

import com.vise.log.ViseLog
import java.nio.charset.Charset
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import org.json.JSONObject

internal object ResponseDataInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var response: Response = chain.proceed(chain.request())
        var responseBody: ResponseBody? = response.body();
        var source: BufferedSource? = responseBody?.source();
        // Buffers the whole body and reads a clone, so a response returned unchanged still has an
        // unread body.
        source?.request(Long.MAX_VALUE);
        var buffer: Buffer? = source?.buffer();
        val result: String? = buffer?.clone()?.readString(Charset.forName("UTF-8"));
        ViseLog.d(result)
        val jsonObject = JSONObject(result)
        // optInt yields 0 when code is missing or not numeric, and that is treated as a failure.
        val code = jsonObject.optInt("code");
        // Failed responses lose their "data"; successful ones always get one
        if(code != 200){
            if(jsonObject.has("data")){
                jsonObject.remove("data")
            }
            response = response.newBuilder().body(ResponseBody.create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString())).build()
        }else if (!jsonObject.has("data")){
            // For example, {"code":200} becomes {"code":200,"data":0}.
            jsonObject.put("data",0)
            response = response.newBuilder().body(ResponseBody.create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString())).build()
        }
        return response
    }
}
