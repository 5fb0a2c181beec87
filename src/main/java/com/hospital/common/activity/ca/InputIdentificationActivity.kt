/*
 * Runs a multi-step identity form whose mode comes from the integer "type" extra, which onCreate
 * reads once to set labels, visible fields and the click handler. Type 1 checks an ID number and a
 * phone, calls Api.registerCA, then restarts this same activity as type 2 with the returned
 * auth_code and qr_code. Type 2 compares the typed code with auth_code and hands qr_code to
 * SignetCoreApi registration. Type 3 registers through Api.registerYWXCA, and type 4 goes through
 * CertManager and waits for an RxBus auth result. Type 4 alone also needs onNewIntent, onResume
 * and onDestroy to forward to CertManager and drop the subscription.
 */
package com.hospital.common.activity.ca

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import cn.org.bjca.signet.component.core.activity.SignetCoreApi
import cn.org.bjca.signet.component.core.bean.results.RegisterResult
import cn.org.bjca.signet.component.core.callback.RegisterCallBack
import cn.org.bjca.signet.component.core.enums.RegisterType
import com.blankj.rxbus.RxBus
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.CertManager
import com.hospital.common.common.Msg
import com.hospital.common.http.Api
import com.hospital.common.util.ToastUtil
import com.hospital.common.util.ValidatorUtils
import com.vise.log.ViseLog

class InputIdentificationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_identification)
        ImmersionBar.with(this)
                .navigationBarColor(R.color.colorTheme)
                .keyboardEnable(true)
                .init()
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }
        // A missing or unknown type defaults to 0, which matches no branch, so only the back
        // button gets a handler.
        when (intent.getIntExtra("type", 0)) {
            1 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "注册CA证书"
                findViewById<TextView>(R.id.tip).text = "请输入身份信息"
                findViewById<TextView>(R.id.codeTip).text = "身份证"
                val phone = intent.getStringExtra("phone") ?: ""
                // A missing phone extra becomes an empty string and fails checkMobile, so the
                // phone field is shown; a valid passed number hides it.
                if (ValidatorUtils.checkMobile(phone)) {
                    findViewById<LinearLayout>(R.id.phoneLayout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.phoneLayout).visibility = View.VISIBLE
                }
                findViewById<Button>(R.id.next).setOnClickListener {
                    if (!ValidatorUtils.checkIdCard(findViewById<EditText>(R.id.code).text.toString())) {
                        ToastUtil.showToast(this, "身份证号码格式不正确")
                        return@setOnClickListener
                    }
                    var phoneNumber = phone
                    // The field's visibility also decides whether the typed number replaces the
                    // passed one.
                    if (findViewById<LinearLayout>(R.id.phoneLayout).visibility == View.VISIBLE) {
                        if (!ValidatorUtils.checkMobile(findViewById<EditText>(R.id.phone).text.toString())) {
                            ToastUtil.showToast(this, "手机号格式不正确")
                            return@setOnClickListener
                        }
                        phoneNumber = findViewById<EditText>(R.id.phone).text.toString()
                    }
                    // A missing name extra is sent as an empty string. The callback result
                    // supplies AUTH_CODE and QR_CODE for the type 2 step.
                    Api.registerCA(intent.getStringExtra("name") ?: "", findViewById<EditText>(R.id.code).text.toString(), phoneNumber) {
                        val intent = Intent(this, InputIdentificationActivity::class.java)
                        intent.putExtra("type", 2)
                        intent.putExtra("auth_code", it.AUTH_CODE)
                        intent.putExtra("qr_code", it.QR_CODE)
                        startActivity(intent)
                        // Finishing here removes this step from the back stack.
                        finish()
                    }
                }
            }
            2 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "激活码"
                findViewById<TextView>(R.id.tip).text = "请输入注册激活码"
                findViewById<TextView>(R.id.codeTip).text = "激活码"
                findViewById<LinearLayout>(R.id.phoneLayout).visibility = View.GONE
                findViewById<Button>(R.id.next).setOnClickListener {
                    // These extras are the ones put in the intent started by the type 1 callback.
                    val code = intent.getStringExtra("auth_code") ?: ""
                    val qrCode = intent.getStringExtra("qr_code") ?: ""
                    // The typed text is compared exactly and is not trimmed, so a trailing space
                    // makes it a mismatch.
                    if (findViewById<EditText>(R.id.code).text.toString() != code) {
                        ToastUtil.showToast(this, "激活码输入有误")
                        return@setOnClickListener
                    }
                    SignetCoreApi.useCoreFunc(object : RegisterCallBack(this, qrCode, RegisterType.COORDINATE) {
                        override fun onRegisterResult(registerResult: RegisterResult?) {
                            ViseLog.d(registerResult)
                            // Only errCode "0" or "0x00000000" counts as success. Any other code,
                            // or a null result, is only logged.
                            when (registerResult?.errCode) {
                                "0", "0x00000000" -> {
                                    RxBus.getDefault().post(Msg(Msg.MSG_STAMP_CA_SUCCESS))
                                    ToastUtil.showToast(this@InputIdentificationActivity, "注册CA证书成功")
                                }
                            }
                        }

                    })
                    // finish() runs as soon as useCoreFunc returns, without waiting for
                    // onRegisterResult.
                    finish()
                }
            }
            3 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "注册CA证书"
                findViewById<TextView>(R.id.tip).text = "请输入身份信息"
                findViewById<TextView>(R.id.codeTip).text = "身份证"
                findViewById<Button>(R.id.next).text = "注册"
                findViewById<LinearLayout>(R.id.qualLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.next).setOnClickListener {
                    // The ID is trimmed here, whereas type 1 checks and sends it untrimmed.
                    val id = findViewById<EditText>(R.id.code).text.toString().trim()
                    if (!ValidatorUtils.checkIdCard(id)) {
                        ToastUtil.showToast(this, "身份证号码格式不正确")
                        return@setOnClickListener
                    }
                    val qua = findViewById<EditText>(R.id.qualCode).text.toString().trim()
                    if (qua.isEmpty()) {
                        ToastUtil.showToast(this, "资格证号不能为空")
                        return@setOnClickListener
                    }
                    // On success the same MSG_STAMP_CA_SUCCESS event as type 2 is posted, and then
                    // the screen closes.
                    Api.registerYWXCA(id, qua, "YS") {
                        RxBus.getDefault().post(Msg(Msg.MSG_STAMP_CA_SUCCESS))
                        finish()
                    }
                }
            }
            4 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "注册CA证书"
                findViewById<TextView>(R.id.tip).text = "请输入身份信息"
                findViewById<TextView>(R.id.codeTip).text = "身份证"
                findViewById<Button>(R.id.next).text = "注册"
                // The subscription is keyed on this activity, and onDestroy unregisters it only
                // for type 4, the only branch that subscribes.
                RxBus.getDefault().subscribe(this, object : RxBus.Callback<Msg>() {
                    override fun onEvent(msg: Msg) {
                        if (msg.what == Msg.MSG_AUTH_RESULT) {
                            // msg.obj must be an Int for this cast. A value of 1 opens
                            // StampActivity with the trimmed ID, and any other value shows the
                            // failure toast.
                            if (msg.obj as Int == 1) {
                                val intent = Intent(this@InputIdentificationActivity, StampActivity::class.java)
                                intent.putExtra("id_card", findViewById<EditText>(R.id.code).text.toString().trim())
                                startActivity(intent)
                                finish()
                            } else {
                                ToastUtil.showToast(this@InputIdentificationActivity, "身份认证失败")
                            }
                        }
                    }
                })
                findViewById<Button>(R.id.next).setOnClickListener {
                    if (!ValidatorUtils.checkIdCard(findViewById<EditText>(R.id.code).text.toString().trim())) {
                        ToastUtil.showToast(this, "身份证号码格式不正确")
                        return@setOnClickListener
                    }
                    Api.getHId({
                        // If "h_id" is absent, Kotlin's toString on null stores the text "null".
                        CertManager.setHId((it as Map<*, *>)["h_id"].toString())
                        // The name extra goes through unchanged and may be null.
                        CertManager.cert(this, intent.getStringExtra("name"), findViewById<EditText>(R.id.code).text.toString().trim())
                    })
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent() still returns the launch intent, because setIntent is never called, so the
        // mode check uses the original type and only the new intent goes to CertManager.
        if (getIntent().getIntExtra("type", 0) == 4) {
            CertManager.onNewIntent(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards the resume only in type 4, matching the CertManager.cert flow started from that
        // branch.
        if (getIntent().getIntExtra("type", 0) == 4) {
            CertManager.onResume()
        }
    }

    override fun onDestroy() {
        ImmersionBar.with(this).destroy()
        // This condition must stay in step with the type 4 subscribe in onCreate.
        if (getIntent().getIntExtra("type", 0) == 4) {
            RxBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }
}
