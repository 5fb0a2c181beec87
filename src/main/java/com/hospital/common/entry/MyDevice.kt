package com.hospital.common.entry

/** A saved device, stored as JSON by MyDeviceUtils and keyed by id. */
data class MyDevice(val id: Int)
