/*
 * Base activity that locks portrait orientation and finishes itself whenever a Msg whose what is
 * MSG_EXIT is posted on RxBus under the "base" tag.
 */
package com.hospital.common.common

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.blankj.rxbus.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers

abstract class BaseActivity : AppCompatActivity() {
    //region 生命周期
    override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation is set before super.onCreate, ahead of the window being built.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        // 监听关闭Activity的消息
        RxBus.getDefault().subscribe(this, "base", AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(data: Msg?) {
                if (data?.what == Msg.MSG_EXIT) {
                    finish()
                }
            }
        })
    }

    override fun onDestroy() {
        // Removes every RxBus subscription keyed on this activity, including the exit listener, so
        // the bus keeps no reference to a destroyed activity.
        RxBus.getDefault().unregister(this)
        super.onDestroy()
    }
    //endregion
}
