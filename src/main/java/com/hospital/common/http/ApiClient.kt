/*
 * Builds one shared Retrofit instance when the object is first accessed. Every request passes
 * through the auth-header interceptor and then the response interceptor. The client uses 30-second
 * timeouts, Gson conversion and RxJava2 call adapters against the app's base URL.
 */
package com.hospital.common.http

import com.hospital.common.common.AppManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private val okHttpClient: OkHttpClient

    val retrofit: Retrofit

    init {
        okHttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(AuthHeaderInterceptor)
                .addInterceptor(ResponseDataInterceptor)
                .build()
        retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(AppManager.BASE_INTERFACE_URL)
                .client(okHttpClient)
                .build()
    }

}
