package com.hospital.common.entry.robot

/** The robot question body; the app never builds one. */
class Question
