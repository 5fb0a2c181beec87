package com.hospital.common.entry

/** No field of the reply is read by the app. */
class ValidTime
