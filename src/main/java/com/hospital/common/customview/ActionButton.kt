package com.hospital.common.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** The action button of a consultation chat; its text and look come from the layout. */
class ActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)
