/*
 * Base fragment that keeps its created view in contentView and unregisters the fragment from RxBus
 * when it is destroyed.
 */
package com.hospital.common.common

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.blankj.rxbus.RxBus

abstract class BaseFragment : Fragment() {
    /** Fragment View */
    lateinit var contentView: View
        protected set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // contentView is lateinit, so reading it before onViewCreated throws.
        contentView = view
    }

    override fun onDestroy() {
        RxBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
