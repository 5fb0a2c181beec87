/*
 * Runs a one-to-one video call screen. It wires two NERtc video views, fills in callbacks for call
 * state, call start and the countdown, and sets up the hang-up, agree, camera-switch and zoom
 * buttons. chatData.type decides whether the call is placed at once or waits for the agree button.
 * Zoom binds FloatVideoWindowService and sends the task to the background, and onRestart undoes
 * that binding. When appType is 2, two extra buttons open PatientCaseListActivity for the other
 * party.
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
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.record.PatientCaseListActivity
import com.hospital.common.common.AppManager
import com.netease.lava.nertc.sdk.NERtcEx
import com.netease.lava.nertc.sdk.video.NERtcVideoView
import com.vise.log.ViseLog

class VideoActivity : AVBaseActivity() {

    /**
     * Set only after the service connection reports in. It is null before that and again after
     * onRestart unbinds.
     */
    private var floatService: FloatVideoWindowService? = null
    
    /**
     * Holds bindService's result, so onRestart unbinds only after a successful bind and only once.
     * Unbinding a connection that is not bound throws IllegalArgumentException.
     */
    private var isStartService: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        ImmersionBar.with(this).transparentBar().keyboardEnable(true).init()
        localRenderer = findViewById<NERtcVideoView>(R.id.localSurfaceViewRenderer)
        remoteRenderer = findViewById<NERtcVideoView>(R.id.remoteSurfaceViewRenderer)
        // On exit all three call buttons are disabled. On inCall the agree button is hidden,
        // camera switch is shown, and the case buttons appear only when appType is 2. Other states
        // change only the status text.
        stateChange = { stateStr: String, state: ChatState ->
            findViewById<TextView>(R.id.connectState).text = stateStr
            when (state) {
                ChatState.exit -> {
                    findViewById<TextView>(R.id.hungUp).isEnabled = false
                    findViewById<TextView>(R.id.agree).isEnabled = false
                    findViewById<TextView>(R.id.changeCamera).isEnabled = false
                }
                ChatState.inCall -> {
                    findViewById<TextView>(R.id.agree).visibility = View.GONE
                    findViewById<TextView>(R.id.changeCamera).visibility = View.VISIBLE
                    if (AppManager.appType == 2) {
                        findViewById<TextView>(R.id.medicalCase).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.medicalImage).visibility = View.VISIBLE
                    }
                }
                else -> {
                }
            }
        }
        if (AppManager.appType == 2) {
            findViewById<TextView>(R.id.medicalCase).setOnClickListener {
                Intent(this, PatientCaseListActivity::class.java).apply {
                    // The patient id is the second underscore-separated part of toAccId, so "x_42"
                    // gives 42. An id with no underscore or a non-numeric part throws when the
                    // button is clicked.
                    putExtra("patientId", chatData.toAccId.split("_")[1].toInt())
                    putExtra("type", 1)
                }.let { intent -> startActivity(intent) }
            }

            findViewById<TextView>(R.id.medicalImage).setOnClickListener {
                Intent(this, PatientCaseListActivity::class.java).apply {
                    putExtra("patientId", chatData.toAccId.split("_")[1].toInt())
                    putExtra("type", if ("doctor_jiangxi_" == "doctor_youyi_") 5 else 2)
                }.let { intent -> startActivity(intent) }
            }
        }

        // Reaches the floating window only while the service is bound. Before onServiceConnected,
        // or after onRestart, it does nothing.
        videoStart = { floatService?.show(it) }

        // From 60 seconds left downward, the status line shows the remaining seconds and replaces
        // any state text set by stateChange.
        chatTimeOut = { time, sec ->

            findViewById<TextView>(R.id.chatTime).text = time

            if (sec <= 60) {
                findViewById<TextView>(R.id.connectState).text = "剩余时长:${sec}秒"
            }

        }

        // For type 2 the agree button is shown, and receive() runs only after it is pressed and
        // permission is granted. Any other type starts call() straight away.
        if (chatData.type == 2) {

            findViewById<TextView>(R.id.hungUp).visibility = View.VISIBLE
            findViewById<TextView>(R.id.changeCamera).visibility = View.GONE
            findViewById<TextView>(R.id.agree).visibility = View.VISIBLE
        } else {

            findViewById<TextView>(R.id.hungUp).visibility = View.VISIBLE
            findViewById<TextView>(R.id.changeCamera).visibility = View.VISIBLE
            findViewById<TextView>(R.id.agree).visibility = View.GONE

            checkPermission { call() }
        }

        findViewById<TextView>(R.id.agree).setOnClickListener {
            checkPermission { receive() }
        }

        findViewById<TextView>(R.id.hungUp).setOnClickListener { handleHungUp() }

        findViewById<TextView>(R.id.changeCamera).setOnClickListener { NERtcEx.getInstance().switchCamera() }

        findViewById<ImageView>(R.id.zoom).setOnClickListener {
            // BIND_AUTO_CREATE creates the service if needed. The extras pass this activity's
            // class name and the remote uid.
            isStartService = bindService(Intent(this, FloatVideoWindowService::class.java).putExtra("screen", javaClass.name)
                .putExtra("uid", remoteUid), mVideoServiceConnection, Context.BIND_AUTO_CREATE)
            moveTaskToBack(true)
        }

    }



    private val mVideoServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast throws if the binder is not FloatVideoWindowService.MyBinder.
            floatService = (service as FloatVideoWindowService.MyBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onRestart() {
        super.onRestart()
        ViseLog.d("onRestart")
        // Unbinds, drops the reference so videoStart stops reaching the window, calls upToFront,
        // then clears the flag so a later restart skips all of this.
        if (isStartService) {
            unbindService(mVideoServiceConnection)
            floatService = null
            upToFront()
            isStartService = false
        }
    }

    override fun onDestroy() {
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }


}
