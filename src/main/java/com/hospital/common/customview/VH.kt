/*
 * Holds one inflated row view as v for the page adapter's binders.
 */
package com.hospital.common.customview

import android.support.v7.widget.RecyclerView
import android.view.View

data class VH(val v: View) : RecyclerView.ViewHolder(v)
