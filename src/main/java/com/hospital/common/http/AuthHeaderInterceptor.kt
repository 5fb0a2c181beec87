/*
 * Adds a JSON Accept header to every request, plus a Bearer token from LoginManager unless the
 * request already carries Authorization.
 */
package com.hospital.common.http

import com.hospital.common.common.LoginManager
import okhttp3.Interceptor
import okhttp3.Response

internal object AuthHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request();
        val containsKey = request.headers().toMultimap().containsKey("Authorization")
        // addHeader appends rather than replaces, so any Accept header already on the request
        // stays alongside this one.
        val builder = request.newBuilder().addHeader("Accept", "application/json")
        // Keep an explicitly set Authorization header, otherwise use the login token
        if(!containsKey){
            builder.addHeader("Authorization", "Bearer "+LoginManager.api_token)
        }
        request = builder.build()
        return chain.proceed(request)
    }
}
