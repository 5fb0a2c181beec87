// Stands in for the voice recorder library's PathUtil: the app's folder for recorded voice files.
package com.ilike.voicerecorder.utils

import android.content.Context
import java.io.File

class PathUtil private constructor() {
    var voicePath: File? = null
        private set

    /** Makes <files>/a/b, where the recorder then writes. */
    fun createDirs(a: String, b: String, context: Context) {
        voicePath = File(context.filesDir, "$a/$b").apply { mkdirs() }
    }

    companion object {
        private val instance = PathUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
