/*
 * Keeps the session credentials in mutable in-memory fields and mirrors them to preferences
 * through SPUtils. Changing a field does not persist it until saveInfo runs, and loadInfo restores
 * the fields, for example at startup.
 */
package com.hospital.common.common

import android.content.Context

import com.hospital.common.util.SPUtils

object LoginManager {
    var  api_token = ""
    var  api_id = 0
    var  yx_account = ""
    var  yx_token = ""
    var  h_id = 0
    fun saveInfo(context: Context) {
        SPUtils.putBase(context, "yx_account", yx_account)
        SPUtils.putBase(context, "yx_token", yx_token)
        SPUtils.putBase(context, "api_token", api_token)
        SPUtils.putBase(context, "api_id", api_id)
        SPUtils.putBase(context, "h_id", h_id)
    }

    /**
     * Resets each field and then persists the blanks, so a later loadInfo also comes back empty.
     */
    fun clearInfo(context: Context) {
        api_token = ""
        api_id = 0
        yx_account = ""
        yx_token = ""
        h_id = 0
        saveInfo(context)
    }

    fun loadInfo(context: Context) {
        // Missing keys fall back to "" and 0, the same values clearInfo writes. A cleared session
        // and a never-saved one therefore load identically.
        yx_account = SPUtils.getString(context, "yx_account") ?: ""
        yx_token = SPUtils.getString(context, "yx_token") ?: ""
        api_token = SPUtils.getString(context, "api_token") ?: ""
        api_id = SPUtils.getInt(context, "api_id", 0)
        h_id = SPUtils.getInt(context, "h_id", 0)
    }
}
