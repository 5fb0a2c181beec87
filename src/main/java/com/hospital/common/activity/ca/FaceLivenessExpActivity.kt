package com.hospital.common.activity.ca

import android.os.Bundle
import android.widget.TextView
import com.baidu.idl.face.platform.ui.FaceLivenessActivity
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.common.Msg

/**
 * The face capture CAManager.startFaceLive opens once the face SDK is set up: the SDK's liveness
 * screen under the app's toolbar. The captured face goes back to CAManager as Msg(28, base64 JPEG).
 */
class FaceLivenessExpActivity : FaceLivenessActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_liveness)
        findViewById<TextView>(R.id.toolbarTitle).text = "人脸识别"
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }
    }

    override fun onLivenessCompletion(faceImage: String) {
        RxBus.getDefault().post(Msg(Msg.MSG_GZ_CA_FACE_SUCCESS, faceImage))
        finish()
    }
}
