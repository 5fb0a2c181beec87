/*
 * Keeps a list of devices through SPUtils as a string set of Gson JSON under "deviceList", plus an
 * int counter under "deviceId". Reads decode every entry; deleteDevice and saveDevice rewrite the
 * whole set, matching entries by id.
 */
package com.hospital.common.util

import android.app.Activity
import com.google.gson.Gson
import com.hospital.common.entry.MyDevice

object MyDeviceUtils {

    fun getDeviceMap(activity: Activity): Map<Int, MyDevice> {
        // A sorted map, so callers get devices in ascending id order; when ids repeat, the later
        // entry wins.
        val deviceMap = sortedMapOf<Int, MyDevice>()
        val deviceSet = SPUtils.getStringSet(activity, "deviceList")
        val gson = Gson()
        deviceSet?.forEach {
            val device = gson.fromJson(it, MyDevice::class.java)
            deviceMap[device.id] = device
        }
        return deviceMap
    }

    fun getLastDeviceId(activity: Activity): Int {
        // Returns 0 when no device was ever saved.
        return SPUtils.getInt(activity, "deviceId", 0)
    }

    fun deleteDevice(activity: Activity, device: MyDevice){
        val newSet = LinkedHashSet<String>()
        val deviceSet = SPUtils.getStringSet(activity, "deviceList")
        val gson = Gson()
        deviceSet?.forEach {
            val deviceInfo = gson.fromJson(it, MyDevice::class.java)
            // Keeps the original JSON string, so deleting an absent id rewrites the same set.
            if (deviceInfo.id != device.id){
                newSet.add(it)
            }
        }
        SPUtils.putStringSet(activity, "deviceList", newSet)
    }

    fun saveDevice(activity: Activity, device: MyDevice) {
        val newSet = LinkedHashSet<MyDevice>()
        val deviceSet = SPUtils.getStringSet(activity, "deviceList")
        val gson = Gson()
        var isDuplicate = false
        deviceSet?.forEach {
            val deviceInfo = gson.fromJson(it, MyDevice::class.java)
            if (deviceInfo.id != device.id){
                newSet.add(deviceInfo)
            } else {
                isDuplicate = true
            }
        }
        // The counter grows only for new ids. For example, counter 3 and new id 7 gives 4, and
        // saving id 7 again leaves 4; the counter never assigns device.id.
        if (!isDuplicate){
            val maxId = SPUtils.getInt(activity, "deviceId")
            SPUtils.putBase(activity, "deviceId", maxId + 1)
        }
        // A new or replaced device is appended after the others.
        newSet.add(device)
        SPUtils.putStringSet(activity, "deviceList", newSet.map { gson.toJson(it) }.toSet())
    }
}
