/*
 * Lets the user rename a team chat on the NIM SDK: the toolbar's right-hand text becomes the save
 * action, which sends the typed name as the team's Name field and closes the screen through the
 * request callback. An RxBus subscription also closes the screen when a re-login message arrives,
 * and the immersion bar set up in onCreate is torn down in onDestroy.
 */
package com.hospital.common.activity

import android.os.Bundle

import com.blankj.rxbus.RxBus
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.Msg
import com.hospital.common.other.SimpleRequestCallback
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_edit.*

class EditActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        toolbarBack.setOnClickListener {
            finish()
        }
        // Delivered on the main thread so finish() runs on the UI thread; any Msg other than
        // MSG_RELOGIN is ignored.
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg?) {
                if (msg!!.what == Msg.MSG_RELOGIN)
                    finish()

            }

        })
        ImmersionBar.with(this).navigationBarColor(R.color.colorWhite).keyboardEnable(true).init()
        toolbarSubtitle.text = "保存"
        toolbarTitle.text = "编辑群聊名称"
        toolbarSubtitle.setOnClickListener {
            // isNullOrEmpty only rejects zero-length text, so a name of only spaces passes and is
            // sent as typed.
            if (inputText.text.isNullOrEmpty()) {
                ToastUtil.showToast(this,"名称不能为空")
                return@setOnClickListener
            }
            // The team id comes from the "teamId" intent extra set by the caller; the lambda given
            // to SimpleRequestCallback closes the screen.
            NIMClient.getService(TeamService::class.java)
                    .updateTeam(intent.getStringExtra("teamId"), TeamFieldEnum.Name, inputText.text.toString())
                    .setCallback(SimpleRequestCallback<Void>("修改群名称") {
                        finish()
                    })
        }
    }

    // Releases the immersion bar set up in onCreate before the activity is torn down.
    override fun onDestroy() {
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
