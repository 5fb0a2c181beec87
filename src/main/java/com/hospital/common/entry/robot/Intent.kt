package com.hospital.common.entry.robot

/** One element of RobotResult.intents; no field is read by the app. */
class Intent
