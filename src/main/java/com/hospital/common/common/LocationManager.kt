/*
 * Requests one high-accuracy AMap location fix and passes it to the callback as a JSON string with
 * province, city, district, latitude and longitude. Each call builds its own client, and the
 * listener stops and destroys that client when the result arrives.
 */
package com.hospital.common.common

import android.content.Context

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.vise.log.ViseLog

import org.json.JSONObject

object LocationManager {
    fun getLocation(context: Context,callback: (location: String) -> Unit) {
        val client: AMapLocationClient = AMapLocationClient(context)
        client.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation?) {
                // Stops and destroys the client after the first fix; each call makes its own.
                client.stopLocation()
                client.onDestroy()
                ViseLog.d(location)
                val json = JSONObject()
                // A null location throws NullPointerException here, so the callback is never
                // invoked.
                json.put("province_name", location!!.province)
                json.put("city_name", location.city)
                json.put("district_name", location.district)
                json.put("latitude", location.latitude)
                json.put("longitude", location.longitude)
                callback.invoke(json.toString())
            }

        })
        val option: AMapLocationClientOption = AMapLocationClientOption()
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        option.interval = 1000
        // Once-location mode makes the client deliver a single result, which matches the teardown
        // done in the listener.
        option.isOnceLocation = true
        client.setLocationOption(option)
        client.startLocation()
    }
}
