/*
 * Builds a settings screen for choosing which server entry the app talks to and for debug
 * switches. Each entry of AppManager.BASE_URL_LIST becomes a radio button, plus one custom choice
 * whose web and interface URLs are typed in and saved to SPUtils. The selected id is written to
 * AppManager.versionType and persisted under "VersionType". A test button opens a multi-party AV
 * chat with fixed data, an RxBus subscription logs auth results until onDestroy unregisters it,
 * and a checkable sendButton mirrors AppManager.isToAgent.
 */
package com.hospital.common.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.RadioButton

import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.activity.chat.MultiAVChatActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.entry.TeamChatData
import com.hospital.common.util.SPUtils
import com.hospital.common.util.ToastUtil
import com.vise.log.ViseLog

import kotlinx.android.synthetic.main.activity_test.*

class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        // Each button's id is its list index, so a checked id maps straight back to an index into
        // BASE_URL_LIST; for example, the third entry gets id 2.
        AppManager.BASE_URL_LIST.forEachIndexed { index, s ->
            val rbVersion = RadioButton(this)
            rbVersion.id = index
            rbVersion.text=s.url+"\n"+s.interfaceUrl
            rgVersion.addView(rbVersion)
        }
        // Id 99 marks the custom choice and must stay clear of list indexes, so the list must hold
        // fewer than 100 entries.
        val rbVersion = RadioButton(this)
        rbVersion.id = 99
        rbVersion.text = "自定义"
        rgVersion.addView(rbVersion)

        // Prefills the custom fields from stored values, or with empty text when nothing has been
        // saved yet.
        webUrl.setText(SPUtils.getString(this, "webUrl") ?: "")
        interfaceUrl.setText(SPUtils.getString(this, "interfaceUrl") ?: "")
        // Only the custom id 99 shows the URL fields and save button; any list entry hides them.
        rgVersion.setOnCheckedChangeListener { group, checkedId ->
            AppManager.versionType = checkedId
            if (checkedId == 99) {
                webLayout.visibility = View.VISIBLE
                interfaceLayout.visibility = View.VISIBLE
                saveUrl.visibility = View.VISIBLE
            } else {
                webLayout.visibility = View.GONE
                interfaceLayout.visibility = View.GONE
                saveUrl.visibility = View.GONE
            }
            SPUtils.putBase(this, "VersionType", checkedId)
        }
        // The listener is registered first, so restoring the saved choice runs through it and sets
        // field visibility to match.
        rgVersion.check(AppManager.versionType)
        saveUrl.setOnClickListener {
            // Values are trimmed before storing, then read back and logged so the saved result can
            // be checked.
            SPUtils.putBase(this, "webUrl", webUrl.text.toString().trim())
            SPUtils.putBase(this, "interfaceUrl", interfaceUrl.text.toString().trim())
            ViseLog.d(SPUtils.getString(this, "webUrl") ?: "")
            ViseLog.d(SPUtils.getString(this, "interfaceUrl") ?: "")
            ToastUtil.showToast(this, "保存成功")
        }
        testButton.setOnClickListener {
            // Sponsor flag and account list depend on appType: with appType 2 the current user is
            // the sponsor and the only listed account, otherwise the list is empty.
            MultiAVChatActivity.start(
                    this, TeamChatData(
                    patient_accid = "sampleaccount_1_0000000000000",
                    chat_type = 3,
                    is_sponsor = AppManager.appType == 2,
                    isPatientJoin = true,
                    chat_id = "3",
                    account_list = if (AppManager.appType == 2) listOf(LoginManager.yx_account) else emptyList()
            )
            )
        }
        // Only MSG_AUTH_RESULT is handled, by logging its payload; other messages are ignored.
        RxBus.getDefault().subscribe(this, object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg?) {
                when (msg!!.what) {
                    // 27: auth result
                    Msg.MSG_AUTH_RESULT -> {
                        ViseLog.d("MSG_AUTH_RESULT->${msg.obj}")
                    }
                }
            }

        })
        // The initial state is set before the listener is attached, so loading it does not write
        // back to AppManager.
        sendButton.isChecked = AppManager.isToAgent
        sendButton.setOnCheckedChangeListener { buttonView, isChecked ->
            AppManager.isToAgent = isChecked
        }
    }

    override fun onDestroy() {
        // Drops this activity's RxBus subscription so its callback no longer receives events once
        // the screen is gone.
        RxBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
