/*
 * Drives the screen of a voice call through hooks inherited from AVBaseActivity. onCreate assigns
 * the stateChange and chatTimeOut callbacks, which update the state text, the timer and the
 * buttons, and copy each text to the floating window when one is bound. chatData.type decides the
 * role: type 2 shows the answer button and waits, and any other value starts calling once
 * permissions are granted. Tapping zoom binds FloatVideoWindowService and moves the task to the
 * back. onRestart then unbinds it and brings the screen forward again, and isStartService records
 * whether a binding is open.
 */
package com.hospital.common.activity.chat

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.lava.nertc.sdk.NERtcEx

class AudioActivity : AVBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)

        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .transparentBar()
            .keyboardEnable(true)
            .init()

        // Room CallBack
        stateChange = { stateStr, state ->
            findViewById<TextView>(R.id.connectState).text = stateStr
            floatService?.show(stateStr)

            if (state == AVBaseActivity.ChatState.exit) {
                // After the call exits, all three buttons are disabled so none of them can act on
                // the ended call.
                findViewById<TextView>(R.id.hungUp).isEnabled = false
                findViewById<TextView>(R.id.agree).isEnabled = false
                findViewById<TextView>(R.id.handsFree).isEnabled = false
            } else if (state == AVBaseActivity.ChatState.inCall) {
                // Reaching inCall swaps the callee's answer button for the speaker toggle.
                findViewById<TextView>(R.id.agree).visibility = View.GONE
                findViewById<TextView>(R.id.handsFree).visibility = View.VISIBLE

                // The case and image shortcuts appear only once connected and only when appType is
                // 2, the same condition that wires their listeners below.
                if (AppManager.appType == 2) {
                    findViewById<TextView>(R.id.medicalCase).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.medicalImage).visibility = View.VISIBLE
                }
            }
        }

        if (AppManager.appType == 2) {
            findViewById<TextView>(R.id.medicalCase).setOnClickListener {
                val intent = Intent(this, PatientCaseListActivity::class.java)
                // The patient id is the second underscore-separated part of toAccId, converted to
                // Int; for example, x_42 gives 42.
                intent.putExtra("patientId", chatData.toAccId.split("_")[1].toInt())
                intent.putExtra("type", 1)
                startActivity(intent)
            }
            findViewById<TextView>(R.id.medicalImage).setOnClickListener {
                val intent = Intent(this, PatientCaseListActivity::class.java)
                intent.putExtra("patientId", chatData.toAccId.split("_")[1].toInt())
                intent.putExtra("type", if ("doctor_jiangxi_" == "doctor_youyi_") 5 else 2)
                startActivity(intent)
            }
        }

        // Receives the formatted elapsed time and the seconds remaining, and copies the elapsed
        // text to the floating window when it is bound.
        chatTimeOut = { duringTime, remainSecond ->
            findViewById<TextView>(R.id.chatTime).text = duringTime
            floatService?.show(duringTime)

            // For the last 60 seconds the state text becomes a countdown, e.g. remainSecond = 45
            // shows 45 seconds left.
            if (remainSecond <= 60) {
                findViewById<TextView>(R.id.connectState).text = "剩余时长:${remainSecond}秒"
            }
        }

        // UI Binding
        if (chatData.type == 2) {
            // 被邀请人
            findViewById<TextView>(R.id.hungUp).visibility = View.VISIBLE
            // The callee starts with hang-up and answer, and the speaker toggle stays hidden until
            // stateChange reports inCall.
            findViewById<TextView>(R.id.agree).visibility = View.VISIBLE
            findViewById<TextView>(R.id.handsFree).visibility = View.GONE
        } else {
            // 邀请人
            findViewById<TextView>(R.id.hungUp).visibility = View.VISIBLE
            // The caller has no answer button and gets the speaker toggle at once.
            findViewById<TextView>(R.id.agree).visibility = View.GONE
            findViewById<TextView>(R.id.handsFree).visibility = View.VISIBLE

            // 开始呼叫
            checkPermission {
                // call runs only inside the permission callback, so dialing waits until
                // permissions are granted.
                call()
            }
        }

        // Looks up the peer's profile by account id; when the result has no entry for toAccId, the
        // safe calls pass a null avatar and name.
        AppManager.getUserInfoList(listOf(chatData.toAccId)) {
            Glide.with(this).load(it[chatData.toAccId]?.avatar).placeholder(R.drawable.ic_head_image_p_44).into(findViewById<RoundedImageView>(R.id.doctorHeadImage))

            findViewById<TextView>(R.id.doctorName).text = it[chatData.toAccId]?.name
        }

        // UI Listener
        findViewById<TextView>(R.id.hungUp).setOnClickListener {
            handleHungUp()
        }
        findViewById<TextView>(R.id.agree).setOnClickListener {
            // Answering waits for permissions in the same way that dialing does.
            checkPermission {
                receive()
            }
        }
        findViewById<TextView>(R.id.handsFree).setOnClickListener {
            findViewById<TextView>(R.id.handsFree).isSelected = !findViewById<TextView>(R.id.handsFree).isSelected
            // Reads the current speakerphone state from NERtcEx rather than from the button, then
            // sets the opposite.
            NERtcEx.getInstance().setSpeakerphoneOn(!NERtcEx.getInstance().isSpeakerphoneOn)
        }
        findViewById<ImageView>(R.id.zoom).setOnClickListener { zoomIn() }
    }

    private fun zoomIn() {
        // The result of bindService is kept so that onRestart knows whether to unbind. The extras
        // pass this activity's class name and the current state text to the service.
        isStartService = bindService(Intent(this, FloatVideoWindowService::class.java).putExtra("screen", javaClass.name)
            .putExtra("text", findViewById<TextView>(R.id.connectState).text), mVideoServiceConnection, Context.BIND_AUTO_CREATE)
        // Moving the task back leaves the call running behind the floating window instead of
        // finishing the activity.
        moveTaskToBack(true)
    }

    private val mVideoServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // floatService stays null until this runs, which is why both callbacks use
            // floatService?.show.
            floatService = (service as FloatVideoWindowService.MyBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }
    private var floatService: FloatVideoWindowService? = null
    private var isStartService = false

    override fun onRestart() {
        super.onRestart()

        // Only an open binding is undone, and the flag is cleared so a later restart does not
        // unbind a second time.
        if (isStartService) {
            unbindService(mVideoServiceConnection)
            upToFront()
            isStartService = false
        }
    }

    override fun onDestroy() {
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
